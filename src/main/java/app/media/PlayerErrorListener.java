/*
 * On a MediaPlayer error, releases the player and reports an error message for the loaded source.
 * The message is only sent when a source was set and a callback worker exists.
 */
package app.media;

import android.media.MediaPlayer;

import app.bridge.MessageChannel;
import app.bridge.PlayerChannel;
import app.bridge.Worker;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final Player player;

    public PlayerErrorListener(Player player) {
        this.player = player;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Player player = this.player;
        // source is captured before release, which stops and frees the MediaPlayer and clears
        // playing but leaves source itself set.
        String source = player.source;
        player.release();
        MessageChannel channel;
        if (source != null) {
            Worker worker = player.callback;
            if (worker != null) {
                channel = (PlayerChannel) worker.target;
                channel.queueMessage("player\ferror\f".concat(source));
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and no eof or stop messages follow.
        return true;
    }
}
