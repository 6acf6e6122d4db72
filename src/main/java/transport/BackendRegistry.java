/*
 * Creates transport backends on demand by name and caches each one, so later lookups return the
 * same instance. A CCT factory provider resolves the name to a factory. The factory builds the
 * backend from the context and the two clocks held in the creation config, plus the requested
 * name.
 */
package transport;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

import config.BackendCreationConfig;

import provider.CctFactoryProvider;

import time.Clock;

import java.util.HashMap;

public final class BackendRegistry {
    /**
     * Cache keyed by backend name, read and written only inside the synchronized block in
     * getBackend.
     */
    public final HashMap backends;
    public final CctFactoryProvider cctFactory;
    public final BackendCreationConfig creationConfig;

    public BackendRegistry(Context context, BackendCreationConfig backendCreationConfig) {
        this.cctFactory = new CctFactoryProvider(context);
        this.creationConfig = backendCreationConfig;
        this.backends = new HashMap();
    }

    public final TransportBackend getBackend(String name) {
        // Locking the registry makes the check, create and put steps one unit, so two threads
        // asking for the same new name cannot both create a backend.
        synchronized (this) {
            HashMap backends = this.backends;
            if (backends.containsKey(name)) {
                return (TransportBackend) backends.get(name);
            }
            CctBackendFactory factory = this.cctFactory.getFactory(name);
            if (factory == null) {
                // A name with no factory is not cached, so each later call repeats the factory
                // lookup and returns null again.
                return null;
            }
            BackendCreationConfig backendCreationConfig = this.creationConfig;
            Context context = (Context) backendCreationConfig.context;
            Clock wallClock = (Clock) backendCreationConfig.primaryClock;
            Clock uptimeClock = (Clock) backendCreationConfig.secondaryClock;
            // Whatever the factory returns is cached under the name, so create runs at most once
            // per name.
            TransportBackend transportBackend = factory.create(new BackendCreationContext(context, wallClock, uptimeClock, name));
            backends.put(name, transportBackend);
            return transportBackend;
        }
    }
}
