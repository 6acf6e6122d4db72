/*
 * Plays one audio source for the page through the player scheme. play prepares a Player for a
 * path, URL or android.resource URI and starts it; the player's listeners report the end as
 * player eof then stop, and an error as player error. stop ends playback early and reports
 * stop. release frees the player.
 */
package app.bridge;

import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;

import app.media.Player;

public final class PlayerChannel extends BridgeModule implements MessageChannel {

	private final Player player = new Player();

	public PlayerChannel(final BridgeHost host) {
		super(host);
	}

	@Override
	public String scheme() { return "player"; }

	/**
	 * Replaces any current playback with src. Returns false, with nothing playing, when src is
	 * null or cannot be prepared.
	 */
	@JavascriptInterface
	public synchronized boolean play(final String src) {
		player.release();
		if (src == null)
			return false;
		player.context = getContext();
		// The listeners reach this module as the callback worker's target.
		player.callback = new Worker(0, this);
		player.source = src;
		if (!player.prepare())
			return false;
		player.mediaPlayer.start();
		player.playing = true;
		return true;
	}

	/** Stops and frees the player; a source that was still playing is reported as stopped. */
	@JavascriptInterface
	public synchronized void stop() {
		final MediaPlayer mediaPlayer = player.mediaPlayer;
		if (mediaPlayer == null)
			return;
		// After completion the listener has already sent stop.
		final boolean wasPlaying = mediaPlayer.isPlaying();
		player.release();
		if (wasPlaying)
			queueMessage("player\fstop\f" + player.source);
	}

	@Override
	public synchronized void release() {
		player.release();
	}
}
