/*
 * When the MediaPlayer reaches the end, sends an eof message and then a stop message for the
 * player's current source. Both go through the PlayerChannel held by the player's callback worker,
 * with fields separated by form feeds.
 */
package app.media;

import android.media.MediaPlayer;

import app.bridge.PlayerChannel;
import app.bridge.Worker;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final Player player;

    public PlayerCompletionListener(Player player) {
        this.player = player;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        Player player = this.player;
        Worker worker = player.callback;
        // With no callback worker, completion is not reported at all.
        if (worker != null) {
            ((PlayerChannel) worker.target).queueMessage("player\feof\f" + player.source);
            ((PlayerChannel) player.callback.target).queueMessage("player\fstop\f" + player.source);
        }
    }
}
