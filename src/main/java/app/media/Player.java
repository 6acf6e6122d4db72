/*
 * Holds one MediaPlayer together with its source, callback and playback settings. prepare creates
 * a player for source, attaches completion and error listeners, and prepares it synchronously;
 * release tears it down. The listeners read source and callback and call release, so these fields
 * are shared with them.
 */
package app.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import app.bridge.Worker;

import java.io.IOException;

public final class Player {
    public MediaPlayer mediaPlayer;
    public Context context;
    public Worker callback;
    public String source;
    public float volume, balance, speed;
    public boolean playing = false;

    /**
     * source must be set before calling, because a null source throws at startsWith outside the
     * try. Returns true once the player is prepared.
     */
    public final boolean prepare() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        this.mediaPlayer = mediaPlayer;
        mediaPlayer.setOnCompletionListener(new PlayerCompletionListener(this));
        this.mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));
        this.mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
        String message = null;
        try {
            String source = this.source;
            // Resource URIs need the context to resolve; any other string is passed on as a path
            // or URL.
            if (source.startsWith("android.resource://")) {
                this.mediaPlayer.setDataSource(this.context, Uri.parse(source));
            } else {
                this.mediaPlayer.setDataSource(source);
            }
            this.mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            message = e.getLocalizedMessage();
        } catch (SecurityException e) {
            message = e.getLocalizedMessage();
        } catch (IllegalStateException e) {
            message = e.getLocalizedMessage();
        } catch (IOException e) {
            message = e.getLocalizedMessage();
        }

        if (message != null) {
            this.release();
            // On failure the player is released and source cleared, so the instance holds no
            // track, and false tells the caller nothing is playable.
            this.source = null;
            return false;
        }

        return true;
    }

    /**
     * With no player it only resets playing. The reference is nulled after teardown, so a second
     * call skips the MediaPlayer calls. A player that never prepared or hit an error refuses
     * stop; it is still reset and released.
     */
    public final void release() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
            }
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.playing = false;
    }
}
