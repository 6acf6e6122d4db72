/*
 * A holder of untyped slots shared by three unrelated roles, each filling only its own pair. The
 * device list's scanner holds its owner activity and the ScanResultCallback that the owner's LE
 * scanner starts and stops with. A document entry, as the export of DispatchRunnable kind 15
 * builds it, holds the context whose resolver queries it and its document uri. A remote MIDI route
 * holds the sink that receives complete messages and a weak reference to the connection whose
 * stream buffers assemble the partial ones.
 */
package app.work;

import android.content.Context;
import android.net.Uri;

import app.bridge.EventSink;

import java.lang.ref.WeakReference;

import quattro.Activity.BLEDeviceListActivity;
import webview.ScanResultCallback;

public final class Route {
	public Object owner;
	public Object callback;
	public Object context;
	public Object uri;
	public Object sink;
	public Object ownerRef;

	/**
	 * The scanner role: the callback is made once here and reported to the same activity.
	 */
	public Route(BLEDeviceListActivity activity) {
		owner = activity;
		callback = new ScanResultCallback(activity);
	}

	/**
	 * The document role. The int (13) and boolean (false) that the export passes only tell this
	 * role apart from the others; nothing reads them.
	 */
	public Route(Context context, Uri uri, int role, boolean unused) {
		this.context = context;
		this.uri = uri;
	}

	/**
	 * The MIDI route role; the owner is held weakly, so the route does not keep a closed
	 * connection alive.
	 */
	public Route(EventSink sink, Object owner) {
		this.sink = sink;
		this.ownerRef = new WeakReference<>(owner);
	}
}
