/*
 * Plays one audio source for the page through the player scheme. play prepares a Player for a
 * path, URL or android.resource URI and starts it at the current volume, balance and speed;
 * the player's listeners report the end as player eof then stop, and an error as player error.
 * stop ends playback early and reports stop. release frees the player.
 */
package app.bridge;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.webkit.JavascriptInterface;

import app.media.Player;

public final class PlayerChannel extends BridgeModule implements MessageChannel {

	private final Player player = new Player();

	public PlayerChannel(final BridgeHost host) {
		super(host);
		// Full volume, centred, normal speed until the page changes them.
		player.volume = 1.0f;
		player.balance = 0.0f;
		player.speed = 1.0f;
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
		applyVolume();
		if (player.speed != 1.0f)
			applySpeed();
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

	/** 0 is silent and 1 full volume. */
	@JavascriptInterface
	public synchronized void setVolume(final float volume) {
		player.volume = volume;
		applyVolume();
	}

	/** -1 is left only, 0 centred and 1 right only. */
	@JavascriptInterface
	public synchronized void setBalance(final float balance) {
		player.balance = balance;
		applyVolume();
	}

	/** Playback rate; 1 is normal speed. */
	@JavascriptInterface
	public synchronized void setSpeed(final float speed) {
		player.speed = speed;
		applySpeed();
	}

	/** The balance lowers the opposite side's volume. */
	private void applyVolume() {
		final MediaPlayer mediaPlayer = player.mediaPlayer;
		if (mediaPlayer == null)
			return;
		final float left = player.volume * Math.min(1.0f, 1.0f - player.balance);
		final float right = player.volume * Math.min(1.0f, 1.0f + player.balance);
		mediaPlayer.setVolume(left, right);
	}

	private void applySpeed() {
		final MediaPlayer mediaPlayer = player.mediaPlayer;
		if (mediaPlayer != null)
			mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(player.speed));
	}

	@Override
	public synchronized void release() {
		player.release();
	}
}
