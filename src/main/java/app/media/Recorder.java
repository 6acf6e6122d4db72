/*
 * Holds one MediaRecorder with its output path, start time, recording flag and callback.
 * stopAndRelease stops, resets and releases the recorder and drops the reference, leaving the
 * other fields unchanged.
 */
package app.media;

import android.media.MediaRecorder;

import app.bridge.Worker;

public final class Recorder {
    public MediaRecorder mediaRecorder;
    public Worker callback;
    public boolean recording;
    public String outputPath;
    public long startTime;

    public final void stopAndRelease() {
        MediaRecorder mediaRecorder = this.mediaRecorder;
        if (mediaRecorder != null) {
            mediaRecorder.stop();
            this.mediaRecorder.reset();
            this.mediaRecorder.release();
            this.mediaRecorder = null;
        }
    }
}
