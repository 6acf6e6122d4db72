/*
 * On a MediaRecorder error callback, stops and releases the recorder, then sends a message for the
 * output path through the callback's RecorderChannel. The what codes 800 and 801 are reported as a
 * stop, and any other value as an error.
 */
package app.media;

import android.media.MediaRecorder;

import app.bridge.RecorderChannel;

public final class RecorderErrorListener implements MediaRecorder.OnErrorListener {
    public final Recorder recorder;

    public RecorderErrorListener(Recorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onError(MediaRecorder mediaRecorder, int what, int extra) {
        Recorder recorder = this.recorder;
        recorder.stopAndRelease();
        if (what == 800 || what == 801) {
            String path = recorder.outputPath;
            // Nothing is sent without an output path or a callback, though the recorder has
            // already been released.
            if (path == null || recorder.callback == null) {
                return;
            }
            ((RecorderChannel) recorder.callback.target).queueMessage("recorder\fstop\f" + path);
            return;
        }
        String path = recorder.outputPath;
        if (path == null || recorder.callback == null) {
            return;
        }
        ((RecorderChannel) recorder.callback.target).queueMessage("recorder\ferror\f" + path);
    }
}
