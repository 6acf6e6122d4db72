/*
 * Stand-in for the data-transport library's CCT backend factory: only the member this app calls.
 * create makes a new CCT backend with the default encoding and read timeout.
 */
package com.google.android.datatransport.cct;

import cct.CctTransportBackend;

import transport.BackendCreationContext;
import transport.TransportBackend;

public class CctBackendFactory {
	public TransportBackend create(BackendCreationContext creationContext) {
		return new CctTransportBackend();
	}
}
