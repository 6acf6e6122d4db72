/*
 * Records from the microphone for the page through the recorder scheme. start records AAC in an
 * MPEG-4 file at a path inside the app's folders; stop finishes the file and reports recorder stop
 * (or recorder error when nothing usable was recorded). Errors during recording come from the
 * recorder's error listener as recorder stop or error. release frees the recorder without a message.
 */
package app.bridge;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import app.media.Recorder;
import app.media.RecorderErrorListener;

import java.io.IOException;

public final class RecorderChannel extends BridgeModule implements MessageChannel {

	private final Recorder recorder = new Recorder();

	public RecorderChannel(final BridgeHost host) {
		super(host);
	}

	@Override
	public String scheme() { return "recorder"; }

	/**
	 * Starts recording to path, first finishing any recording in progress. Returns false, with
	 * nothing recording, for a path outside the app's folders or when the recorder cannot start
	 * (no microphone permission, for example).
	 */
	@JavascriptInterface
	public synchronized boolean start(final String path) {
		if (recorder.mediaRecorder != null)
			stop();
		if (getWorker().isUnsafePath(path))
			return false;

		final MediaRecorder mediaRecorder = new MediaRecorder();
		recorder.mediaRecorder = mediaRecorder;
		// The error listener reaches this module as the callback worker's target.
		recorder.callback = new Worker(0, this);
		recorder.outputPath = path;
		mediaRecorder.setOnErrorListener(new RecorderErrorListener(recorder));
		try {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setOutputFile(path);
			mediaRecorder.prepare();
			mediaRecorder.start();
		}
		catch (IOException | RuntimeException e) {
			free();
			return false;
		}
		recorder.startTime = SystemClock.elapsedRealtime();
		recorder.recording = true;
		return true;
	}

	/** Finishes the file and reports it; does nothing when not recording. */
	@JavascriptInterface
	public synchronized void stop() {
		if (recorder.mediaRecorder == null)
			return;
		recorder.recording = false;
		boolean saved = true;
		try {
			recorder.stopAndRelease();
		}
		catch (RuntimeException e) {
			// MediaRecorder.stop throws when no valid audio was recorded.
			free();
			saved = false;
		}
		queueMessage((saved ? "recorder\fstop\f" : "recorder\ferror\f") + recorder.outputPath);
	}

	/** Resets and frees a recorder that cannot be stopped normally. */
	private void free() {
		final MediaRecorder mediaRecorder = recorder.mediaRecorder;
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			recorder.mediaRecorder = null;
		}
		recorder.recording = false;
	}

	@Override
	public synchronized void release() {
		if (recorder.mediaRecorder == null)
			return;
		try {
			recorder.stopAndRelease();
		}
		catch (RuntimeException e) {
			free();
		}
		recorder.recording = false;
	}
}
