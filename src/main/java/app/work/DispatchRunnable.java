/*
 * Runs one of many unrelated deferred actions, chosen by the integer kind fixed at construction.
 * Each action reads its two operands from the untyped fields first and second and casts them to
 * whatever that action expects. Callers post an instance to an executor, a handler or a view, and
 * run() switches on kind to perform a single step. The steps cover activity tracking and
 * recreation, API client connection and sign-in, task completion and chaining, swipe settling,
 * fragment transitions, document export, Bluetooth LE scanning and reading a discovery reply from
 * a socket. Kind 17 and addDiscoveredDevice share the DeviceFinder held in first.
 */
package app.work;

import android.app.Application;
import android.app.job.JobParameters;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.SpecialEffectsController;

import api.ClientEntry;
import api.ClientHandle;
import api.Closer;
import api.SignInResultHolder;

import app.webview.ActivityContext;
import app.webview.FileChooserTask;

import bridge.BoundChannel;
import bridge.DeviceFinder;
import bridge.FoundListener;
import bridge.ScanRequest;

import client.Client;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.material.behavior.SwipeDismissBehavior;

import common.AccountAccessor;
import common.AccountAccessorProxy;
import common.AccountResponse;
import common.Checks;
import common.ScanSession;
import common.ServiceConstants;

import component.Collector;
import component.Deferred;
import component.Pending;
import component.State;

import connection.ConnectionStatus;

import discovery.SocketConnection;

import drag.DragHelper;

import errors.TaskException;

import font.FontCallback;

import function.Sink;

import lazy.LazyValue;

import loader.Loader;

import ref.CleanupRef;

import signin.SignInResponse;

import tasks.CancelListener;
import tasks.CompleteListener;
import tasks.Continuation;
import tasks.FailureListener;
import tasks.ImmediateExecutor;
import tasks.ListenerQueue;
import tasks.ResultListener;
import tasks.TaskExecutors;
import tasks.TaskFailure;
import tasks.TaskHolder;
import tasks.TaskResult;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DispatchRunnable implements Runnable
{
	// Selects which action run() performs.
	public final int kind;

	/**
	 * Primary operand, whose type depends on kind; kind 17 clears it after use so the finished
	 * runnable holds no reference.
	 */
	public Object first;

	/**
	 * Secondary operand, typed by kind like first and also cleared by kind 17.
	 */
	public Object second;

	/**
	 * Creates a kind-17 socket reader; first must be set to a DeviceFinder and second to a
	 * connected Socket before run() is called.
	 */
	public DispatchRunnable()
	{
		kind = 17;
	}

	/**
	 * Kind 19: stores the LazyValue from second as the state of the Deferred in first, and
	 * detaches its pending entry while holding the deferred's lock. The UNSET check happens before
	 * the lock is taken. A deferred whose state is already set throws IllegalStateException.
	 */
	private void deliverOnce()
	{
		final Deferred deferred = (Deferred) first;
		LazyValue value = (LazyValue) second;
		
		if ((deferred.state != State.UNSET)) {
			throw new IllegalStateException("provide() can be called only once.");
		}
		
		Pending pending;
		synchronized (deferred) {
			pending = deferred.pending;
			deferred.pending = null;
			deferred.state = value;
		}
		
		// Dereferences the detached entry, so a deferred with no pending entry throws
		// NullPointerException here.
		pending.getClass();
	}
	
	/**
	 * Appends the device map to the finder's list unless an entry with the same RWCDeviceUIDKey
	 * string is already there. The scan and the append share the vector's lock, so two readers
	 * reporting the same uid add it only once.
	 */
	public void addDiscoveredDevice(HashMap device) {
		String uid = device.get("RWCDeviceUIDKey").toString();
		synchronized (((DeviceFinder) this.first).devices) {
			for (int i = 0; i < ((DeviceFinder) this.first).devices.size(); i++) {
				if (uid.equals(((DeviceFinder) this.first).devices.elementAt(i).get("RWCDeviceUIDKey").toString()))
					return; 
			} 
			((DeviceFinder) this.first).devices.addElement(device);
		} 
		// Runs outside the lock and is reached only for a newly added device, because a duplicate
		// returns inside the loop.
		FoundListener listener = ((DeviceFinder) this.first).listener;
		if (listener != null) {
			JSONObject object = new JSONObject(device);
			// The message is "rwc", "found" and the JSON form of the map, joined by form-feed
			// characters.
			listener.channel.queueMessage("rwc\ffound\f" + object.toString());
		}
	}
	
	@Override // java.lang.Runnable
	public final void run()
	{
		switch (kind)
		{
		// Kind 0 records second as the watcher's current activity.
		case 0:
			((ActivityWatcher) first).currentActivity = second;
			return;
		// Kind 1 detaches the watcher in first from the Application's lifecycle callbacks.
		case 1:
			((Application) second)
					.unregisterActivityLifecycleCallbacks((ActivityWatcher) first);
			return;
		// Kind 2 stops an activity by reflection, using the three-argument method that carries a
		// reason string when it was found and the two-argument legacy method otherwise.
		case 2:
			try {
				Object token = first;
				Object activityThread = second;
				Method method = Recreator.stopWithReason;
				if (method != null) {
					method.invoke(activityThread, token, Boolean.FALSE, "AppCompat recreation");
				} else {
					Recreator.stopLegacy.invoke(activityThread, token, Boolean.FALSE);
				}
			} catch (RuntimeException runtimeException) {
				// Only an exact RuntimeException whose message starts with "Unable to stop"
				// propagates. Subclasses and other messages are dropped without logging, and any
				// other Throwable, such as a reflection error, is logged.
				if ((runtimeException.getClass() == RuntimeException.class)
						&& (runtimeException.getMessage() != null)
						&& (runtimeException.getMessage().startsWith("Unable to stop"))) {
					throw runtimeException;
				}
			} catch (Throwable throwable) {
				Log.e("ActivityRecreator", "Exception while invoking performStopActivity", throwable);
			}
			return;
		// Kind 3 applies a connection result to the client entry registered under the handle's
		// key; if that entry is gone, nothing happens.
		case 3: {
			ConnectionStatus connectionResult = (ConnectionStatus) first;
			ClientHandle clientHandle = (ClientHandle) second;
			Client client = clientHandle.client;
			ClientEntry clientEntry = clientHandle.owner.clients.get(clientHandle.key);
			if (clientEntry != null) {
				// A non-zero code is a failure and is passed straight to the entry.
				if (connectionResult.code != 0) {
					clientEntry.onResult(connectionResult, null);
				} else {
					// Marks the handle ready. A connected client then authenticates with the
					// accessor and scopes that kind 4 stored, if there are any. A client that is
					// not connected connects without an accessor, using its own scopes.
					clientHandle.ready = true;
					if (client.isConnected()) {
						if (clientHandle.ready) {
							AccountAccessor accountAccessor = clientHandle.accessor;
							if (accountAccessor != null)
								client.connect(accountAccessor, clientHandle.scopes);
						}
					} else {
						try {
							client.connect(null, client.getScopes());
						} catch (SecurityException securityException) {
							Log.e("GoogleApiManager", "Failed to get service from broker. ", securityException);
							client.disconnect("Failed to get service from broker.");
							clientEntry.onResult(new ConnectionStatus(10), null);
						}
					}
				}
			}
			return;
		}
		// Kind 4 finishes sign-in; a zero status code means the sign-in itself succeeded.
		case 4: {
			SignInResultHolder signInResultHolder = (SignInResultHolder) second;
			SignInResponse signInResponse = (SignInResponse) first;
			ConnectionStatus connectionResult = signInResponse.status;
			if (connectionResult.code == 0) {
				AccountResponse accountResponse = signInResponse.account;
				Checks.checkNotNull(accountResponse);
				ConnectionStatus accountStatus = accountResponse.status;
				// A failed account resolution is reported on the handle, and the latch is released
				// early, just as the final release does on the other paths.
				if (accountStatus.code != 0) {
					Log.wtf("SignInCoordinator",
							"Sign-in succeeded with resolve account failure: ".concat(String.valueOf(accountStatus)),
							new Exception());
					signInResultHolder.handle.reportFailure(accountStatus);
					signInResultHolder.latch.release();
					return;
				}
				ClientHandle clientHandle = signInResultHolder.handle;
				IBinder iBinder = accountResponse.binder;
				AccountAccessor accountAccessor;
				if (iBinder == null) {
					accountAccessor = null;
				} else {
					// queryLocalInterface returns the object directly when the binder lives in
					// this process; otherwise calls go through a proxy with the same descriptor.
					IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
					if (iInterface instanceof AccountAccessor) {
						accountAccessor = (AccountAccessor) iInterface;
					} else {
						accountAccessor = new AccountAccessorProxy(iBinder, "com.google.android.gms.common.internal.IAccountAccessor", ServiceConstants.BINDER_FLAG);
					}
				}
				Set scopes = signInResultHolder.scopes;
				clientHandle.getClass();
				// Both accessor and scopes are stored on the handle, and the client connects now
				// only if kind 3 has already marked it ready. Otherwise kind 3 connects later, so
				// the two signals may arrive in either order.
				if ((accountAccessor != null) && (scopes != null)) {
					clientHandle.accessor = accountAccessor;
					clientHandle.scopes = scopes;
					if (clientHandle.ready) {
						clientHandle.client.connect(accountAccessor, scopes);
					}
				} else {
					Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
					// A missing binder or missing scopes is reported as status 4.
					clientHandle.reportFailure(new ConnectionStatus(4));
				}
			} else {
				signInResultHolder.handle.reportFailure(connectionResult);
			}
			signInResultHolder.latch.release();
			return;
		}
		// Kind 5 hands the loaded Typeface to the loader's font callback, but only while a
		// callback is attached.
		case 5: {
			Loader loader = (Loader) first;
			Typeface typeface = (Typeface) second;
			FontCallback fontCallback = (FontCallback) loader.callback;
			if (fontCallback != null) {
				fontCallback.onFontLoaded(typeface);
			}
			return;
		}
		// Kind 6 passes second to the Sink in first.
		case 6:
			((Sink) first).accept(second);
			return;
		// Kind 7 drains the reference queue. It blocks in remove() until a reference is enqueued
		// and loops until the set is empty.
		case 7: {
			ReferenceQueue referenceQueue = (ReferenceQueue) first;
			Set set = (Set) second;
			while (!set.isEmpty()) {
				try {
					CleanupRef cleanupRef = (CleanupRef) referenceQueue.remove();
					// A reference that the registry no longer holds has already been handled and
					// is skipped.
					if (!cleanupRef.registry.remove(cleanupRef)) {
						continue;
					}
					cleanupRef.clear();
					cleanupRef.owner.getClass();
				} catch (InterruptedException interruptedException) {}
			}
			return;
		}
		// Kind 8 runs the callable and completes the holder's result. A TaskException is stored as
		// it is, and any other Exception is wrapped in one first.
		case 8: {
			Callable callable = (Callable) first;
			TaskResult taskResult = ((TaskHolder) second).result;
			Object value;
			try {
				value = callable.call();
			} catch (TaskException taskException) {
				taskResult.setException(taskException);
				return;
			} catch (Exception exception) {
				taskResult.setException(new TaskException(exception));
				return;
			}
			taskResult.setResult(value);
			return;
		}
		// Kinds 9, 10 and 11 call the continuation's listener while holding its source as a lock,
		// so these deliveries for one source never overlap.
		case 9: {
			Continuation continuation = (Continuation) second;
			synchronized (continuation.source) {
				((CompleteListener) continuation.listener).onComplete((TaskResult) first);
			}
			return;
		}
		case 10: {
			Continuation continuation = (Continuation) second;
			synchronized (continuation.source) {
				FailureListener failureListener = (FailureListener) continuation.listener;
				Exception exception = ((TaskResult) first).getException();
				// The failure path requires the finished task to carry a non-null exception.
				Checks.checkNotNull(exception);
				failureListener.onFailure(exception);
			}
			return;
		}
		case 11: {
			Continuation continuation = (Continuation) second;
			synchronized (continuation.source) {
				((ResultListener) continuation.listener).onResult(((TaskResult) first).getResult());
			}
			return;
		}
		// Kind 12 chains tasks: the loader's then() turns the finished result into the next task.
		// Its failures are mapped as follows: a TaskFailure is unwrapped to its cause when that
		// cause is an Exception, a cancellation calls onCanceled, and any other exception calls
		// onFailure.
		case 12: {
			Continuation continuation = (Continuation) second;
			TaskResult next;
			try {
				next = ((Loader) continuation.source).then(((TaskResult) first).getResult());
			} catch (TaskFailure taskFailure) {
				if (taskFailure.getCause() instanceof Exception) {
					continuation.onFailure((Exception) taskFailure.getCause());
					return;
				}
				continuation.onFailure(taskFailure);
				return;
			} catch (CancellationException cancellationException) {
				continuation.onCanceled();
				return;
			} catch (Exception exception) {
				continuation.onFailure(exception);
				return;
			}
			// The continuation registers itself as result, failure and cancel listener of the next
			// task on the immediate executor. Each add is followed by notifyListeners, so the
			// continuation receives whichever outcome the next task reaches.
			ListenerQueue listeners = next.listeners;
			ImmediateExecutor executor = TaskExecutors.immediate;
			listeners.add(new Continuation(executor, (ResultListener) continuation));
			next.notifyListeners();
			listeners.add(new Continuation(executor, (FailureListener) continuation));
			next.notifyListeners();
			listeners.add(new Continuation(executor, (CancelListener) continuation));
			next.notifyListeners();
			return;
		}
		// Kind 13 reposts this same runnable on the view's next animation frame while the drag
		// helper keeps settling. It stops once settling ends or the helper is null.
		case 13: {
			SwipeDismissBehavior swipeDismissBehavior = (SwipeDismissBehavior) second;
			DragHelper dragHelper = swipeDismissBehavior.viewDragHelper;
			if ((dragHelper != null) && (dragHelper.continueSettling())) {
				View view = (View) first;
				view.postOnAnimation(this);
				return;
			}
			return;
		}
		case 14: {
			ArrayList pendingOperations = (ArrayList) first;
			SpecialEffectsController.Operation pendingFragmentOp = (SpecialEffectsController.Operation) second;
			// The operation runs only while it is still in the pending list, and it is removed
			// first, so a second post of the same pair does nothing.
			if (pendingOperations.contains(pendingFragmentOp)) {
				pendingOperations.remove(pendingFragmentOp);
				Closer.finishTransition(pendingFragmentOp.fragment.view, pendingFragmentOp.finalState);
				return;
			}
			return;
		}
		// Kind 15 writes the chooser's files to the location that the returned intent names, then
		// sends "export" with that URI string on the "app" bridge channel.
		case 15: {
			FileChooserTask fileChooserTask = ((ActivityContext) second).fileChooser;
			Intent intent = (Intent) first;
			File[] files = (File[]) fileChooserTask.payload;
			ActivityContext activityContext = fileChooserTask.activity;
			if (fileChooserTask.allowMultiple) {
				Uri data = intent.getData();
				// The intent carries a tree URI; converting it to the document URI of its root is
				// what the child listing and createDocument below take.
				Uri treeRootUri = DocumentsContract.buildDocumentUriUsingTree(data, DocumentsContract.getTreeDocumentId(data));
				for (int fileIndex = 0; fileIndex < files.length; fileIndex++) {
					File file = files[fileIndex];
					String name = file.getName();
					ContentResolver contentResolver = activityContext.getContentResolver();
					// The listing is rebuilt for every file, so a document created for an earlier
					// file is seen when a later file is matched.
					Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
							treeRootUri,
							DocumentsContract.getDocumentId(treeRootUri)
					);
					ArrayList<Uri> childUriList = new ArrayList<>();
					Cursor cursor = null;
					try {
						// Only document ids are fetched. A failed query is logged and leaves the
						// list partial or empty, so the file is then created as a new document.
						cursor = contentResolver.query(childrenUri, new String[]{"document_id"}, null, null, null);
						while (cursor.moveToNext())
							childUriList.add(DocumentsContract.buildDocumentUriUsingTree(treeRootUri, cursor.getString(0)));
					} catch (Exception exception) {
						Log.w("DocumentFile", "Failed query: " + exception);
					} finally {
						if (cursor != null) {
							try {
								Closer.close(cursor);
							} catch (RuntimeException runtimeException) {
								throw runtimeException;
							} catch (Exception exception) {}
						}
					}
					Uri[] childUris = childUriList.toArray(new Uri[childUriList.size()]);
					int childCount = childUris.length;
					Route[] children = new Route[childCount];
					for (int i = 0; i < childUris.length; i++)
						children[i] = new Route(activityContext, childUris[i], 13, false);
					Route route = null;
					// Children are matched by exact, case-sensitive display name, and the first
					// match wins. For example, a file a.txt meets a child named a.txt and
					// overwrites it instead of creating a duplicate.
					for (int childIndex = 0; childIndex < childCount; childIndex++) {
						Route child = children[childIndex];
						Context context = (Context) child.context;
						Uri childUri = (Uri) child.uri;
						ContentResolver nameResolver = context.getContentResolver();
						Cursor nameCursor = null;
						String displayName = null;
						try {
							nameCursor = nameResolver.query(childUri, new String[]{"_display_name"}, null, null, null);
							if (nameCursor.moveToFirst() && !nameCursor.isNull(0)) {
								displayName = nameCursor.getString(0);
							}
						} catch (Exception exception) {
							Log.w("DocumentFile", "Failed query: " + exception);
						} finally {
							if (nameCursor != null) {
								try {
									Closer.close(nameCursor);
								} catch (RuntimeException runtimeException) {
									throw runtimeException;
								} catch (Exception exception) {}
							}
						}
						if (name.equals(displayName)) {
							route = child;
							break;
						}
					}
					if (route == null) {
						// The MIME type for the new document is taken from the file's FileProvider
						// URI under the authority packageName plus ".provider".
						Uri fileUri = FileProvider.getUriForFile(activityContext, activityContext.getPackageName() + ".provider", file);
						String mimeType = activityContext.getContentResolver().getType(fileUri);
						Uri documentUri = null;
						try {
							documentUri = DocumentsContract.createDocument(activityContext.getContentResolver(), treeRootUri, mimeType, file.getName());
						} catch (Exception exception) {
							Log.w("DocumentFile", "Failed to create document: " + exception);
						}
						route = (documentUri != null) ? new Route(activityContext, documentUri, 13, false) : null;
					}
					// A file the folder refused to hold is skipped, like a failed copy.
					if (route != null)
						ActivityContext.copyToUri(activityContext, (Uri) route.uri, file);
				}
				((BoundChannel) activityContext.findPlugin("app")).send("export", data.toString());
			} else {
				// Without multiple selection, only the first file is copied, straight into the
				// returned document URI.
				Uri data = intent.getData();
				ActivityContext.copyToUri(activityContext, data, files[0]);
				((BoundChannel) activityContext.findPlugin("app")).send("export", data.toString());
			}
			return;
		}
		// Kind 16 starts a Bluetooth LE scan after checking permissions and the adapter state.
		// Each early return ends this run without scanning.
		case 16: {
			ScanRequest scanRequest = (ScanRequest) second;
			ActivityContext context = (ActivityContext) scanRequest.host;
			// From API 31 the scan permission is checked, and both scan and connect are requested.
			// Earlier versions need fine location instead. The permissions are requested with code
			// 257 and the enable request below uses 256; BossAppMainActivity restarts the scan on
			// a grant or RESULT_OK.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (context.checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
					context.requestPermissions(new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, 257);
					return;
				}
			} else if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
				context.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 257);
				return;
			}
			if (!scanRequest.adapter.isEnabled()) {
				Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
				context.startActivityForResult(intent, 256);
			} else {
				ScanSession session = scanRequest.session;
				// first holds a JSON array of UUID strings. The session's UUID list is cleared
				// before parsing, and any parse error abandons the scan with that list partly
				// filled.
				final String uuidJson = (String) first;
				final ScanRequest scanner = session.request;
				session.reset();
				ArrayList serviceUuids = session.serviceUuids;
				serviceUuids.clear();
				try {
					JSONArray jSONArray = new JSONArray(uuidJson);
					for (int i = 0; i < jSONArray.length(); i++) {
						serviceUuids.add(UUID.fromString(jSONArray.getString(i)));
					}
				} catch (Exception exception) {
					return;
				}
				ScanSettings.Builder builder = new ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
				builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
				builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
				ScanSettings scanSettings = builder.build();
				BluetoothAdapter adapter = scanner.adapter;
				if (adapter != null) {
					BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
					if (bluetoothLeScanner != null) {
						// The scan state becomes 1 only when both the adapter and its LE scanner
						// exist. The scan starts with an empty filter list, so the parsed UUIDs
						// are only kept in the session.
						scanner.scanState = 1;
						bluetoothLeScanner.startScan(new ArrayList(), scanSettings, session.callback);
					}
				}
			}
			return;
		}
		// Kind 17 makes one read of up to 84 bytes and parses it together with the sender's
		// address. A null map means the reply was not recognised, and no device is added.
		case 17:
			try {
				byte[] buffer = new byte[SocketConnection.REPLY_LENGTH];
				new DataInputStream(((Socket) second).getInputStream()).read(buffer);
				HashMap device = SocketConnection.parse(buffer,
						((Socket) second).getInetAddress().getHostAddress());
				if (device != null)
				{
					addDiscoveredDevice(device);
				}
				((Socket) second).close();
			} catch (IOException iOException) {
				try {
					((Socket) second).close();
				} catch (IOException closeException) {
				}
			}
			first = null;
			second = null;
			return;
		// Kind 18 tells JobScheduler the job is done, passing false so that it is not rescheduled.
		case 18: {
			JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) first;
			JobParameters jobParameters = (JobParameters) second;
			jobInfoSchedulerService.jobFinished(jobParameters, false);
			return;
		}
		case 19:
			deliverOnce();
			return;
		// Any other kind feeds the Collector in first under its lock. While its values list is
		// null, the LazyValue is queued in pending unresolved; once the list exists, the value is
		// resolved with get() and added.
		default: {
			Collector collector = (Collector) first;
			LazyValue value = (LazyValue) second;
			synchronized (collector) {
				if (collector.values == null) {
					collector.pending.add(value);
				} else {
					collector.values.add(value.get());
				}
			}
		}
		}
	}

	/**
	 * Takes first, kind, second in that order.
	 */
	public DispatchRunnable(Object first, int kind, Object second) {
		this.kind = kind;
		this.first = first;
		this.second = second;
	}

	/**
	 * Takes second before first; the boolean only selects this overload.
	 */
	public DispatchRunnable(Object second, Object first, int kind, boolean synthetic) {
		this.kind = kind;
		this.second = second;
		this.first = first;
	}

	/**
	 * Builds a kind-14 transition step; owner is not stored.
	 */
	public DispatchRunnable(SpecialEffectsController owner, ArrayList first, SpecialEffectsController.Operation second) {
		this.kind = 14;
		this.first = first;
		this.second = second;
	}

	/**
	 * Builds a kind-13 settle step, with the view as first and the behavior as second.
	 */
	public DispatchRunnable(SwipeDismissBehavior second, View first, boolean synthetic) {
		this.kind = 13;
		this.second = second;
		this.first = first;
	}
}
