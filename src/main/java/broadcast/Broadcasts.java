/*
 * Broadcasts inside the app, without the system: receivers registered here get only the intents
 * sent through the same instance, delivered on the main looper to each receiver with a matching
 * filter that is still registered then. There is one instance per application.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Broadcasts {
	private static Broadcasts instance = null;

	public final Context context;
	public final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The filters of each registered receiver, in the order they were registered; also the lock
	 * for every access.
	 */
	private final LinkedHashMap<BroadcastReceiver, ArrayList<IntentFilter>> receivers = new LinkedHashMap<>();

	private Broadcasts(Context context) {
		this.context = context;
	}

	/**
	 * The instance of the context's application.
	 */
	public static synchronized Broadcasts getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.context != application)
			instance = new Broadcasts(application);
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (receivers) {
			ArrayList<IntentFilter> filters = receivers.get(receiver);
			if (filters == null)
				receivers.put(receiver, filters = new ArrayList<>());
			filters.add(filter);
		}
	}

	/**
	 * Removes every registration of the receiver; intents not yet delivered to it are dropped.
	 */
	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (receivers) {
			receivers.remove(receiver);
		}
	}

	/**
	 * Posts the intent to every receiver with a filter that matches it; it may be called from
	 * any thread.
	 */
	public void sendBroadcast(final Intent intent) {
		synchronized (receivers) {
			for (Map.Entry<BroadcastReceiver, ArrayList<IntentFilter>> entry : receivers.entrySet()) {
				for (IntentFilter filter : entry.getValue()) {
					if (filter.match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
							intent.getCategories(), "Broadcasts") >= 0) {
						final BroadcastReceiver receiver = entry.getKey();
						handler.post(new Runnable() {
							@Override
							public void run() {
								boolean registered;
								synchronized (receivers) {
									registered = receivers.containsKey(receiver);
								}
								if (registered)
									receiver.onReceive(context, intent);
							}
						});
						break;
					}
				}
			}
		}
	}
}
