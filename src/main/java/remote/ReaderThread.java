/*
 * The watchdog of a remote device connection. While active it counts tenths of a second, and the
 * WorkerThread reading the connection sets count back to 0 after every complete frame. When 100
 * ticks (ten seconds) pass without a frame, it closes the worker's input stream, which closes the
 * socket and ends the worker's read as if the device had closed. The worker clears active when
 * its read loop ends, and the thread then ends.
 */
package remote;

import app.bridge.WorkerThread;

import java.io.Closeable;
import java.io.IOException;

public final class ReaderThread extends Thread {
	public static final int LIMIT = 100;
	public static final long TICK_MILLIS = 100;

	public final SocketConnection connection;
	public final WorkerThread worker;
	public volatile int count;
	public volatile boolean active = true;

	public ReaderThread(SocketConnection connection, WorkerThread worker) {
		this.connection = connection;
		this.worker = worker;
	}

	@Override
	public void run() {
		while (active) {
			try {
				Thread.sleep(TICK_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
			if (++count >= LIMIT && active) {
				try {
					((Closeable) worker.source).close();
				} catch (IOException e) {}
				return;
			}
		}
	}
}
