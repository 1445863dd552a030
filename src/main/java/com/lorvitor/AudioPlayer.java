/*
 * Creates realized AMR players from input streams and starts them, printing player events and
 * failures to the console.
 */
package com.lorvitor;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class AudioPlayer implements PlayerListener {

    public final void playerUpdate(final Player player, final String event, final Object data) {
        System.out.println("playerUpdate " + event);
    }

    /**
     * Returns a realized Player, or the string "Cannot create" if creating or realizing throws; a
     * player that was created but failed to realize is closed first.
     */
    public static Object createPlayer(final InputStream stream) {
        Player player = null;
        try {
            (player = Manager.createPlayer(stream, "audio/amr")).realize();
        } catch (final Exception e) {
            e.printStackTrace();
            if (player != null) {
                player.close();
            }
            return "Cannot create";
        }
        return player;
    }

    public static void play(final Object soundRef, final boolean isMulti) {
        System.out.println("Play: " + soundRef);
        try {
            final Player player;
            // Null is skipped; any other non-Player value makes the cast throw, which the catch
            // prints like a start failure.
            if ((player = (Player) soundRef) != null) {
                player.start();
            }
        } catch (final Exception ex) {
            System.out.println("SPlayer: " + ex);
        }
    }
}
