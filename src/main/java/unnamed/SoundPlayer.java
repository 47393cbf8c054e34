package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds, each a javax.microedition.media Player known by an id (its index in a
 * Vector). A sound the device cannot play (an unknown format, a missing file, any failure while
 * the player is made) still gets an id; its slot holds null and it stays silent. Every call takes
 * any id: an unknown one (such as -1) is simply not playing, and no exception leaves this class.
 */
public class SoundPlayer {

    /** MIME types by the type number that loadSound takes. */
    private static final String[] TYPES = {
        "audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg", "audio/3gpp"
    };

    /**
     * Elements are only appended or set to null, never removed, so an index stays a sound's id for
     * good.
     */
    private final Vector players = new Vector();

    public SoundPlayer() {
    }

    /**
     * Makes a player for the stream, realized and prefetched, and reads the stream to its end.
     *
     * @param in the sound's data (null gives a silent sound)
     * @param type an index into the MIME table: 0 = MIDI, 1 = WAV, 2 = AMR, 3 = MP3, 4 = 3GPP
     * @return the sound's id
     */
    public int loadSound(InputStream in, int type) {
        Player player = null;
        // A null stream or an out-of-range type gives a silent slot without a player being made.
        if (in != null && type >= 0 && type < TYPES.length) {
            try {
                player = Manager.createPlayer(in, TYPES[type]);
                if (player != null) {
                    player.realize();
                    // Realizing and prefetching now keeps that loading work out of the first play.
                    player.prefetch();
                }
            } catch (Throwable e) {
                if (player != null) {
                    try {
                        player.close();
                    } catch (Throwable ignored) {
                        // the player is dropped either way
                    }
                }
                player = null;
            }
        }
        // The slot is added even for a silent sound, so ids follow the order of loadSound calls.
        players.addElement(player);
        return players.size() - 1;
    }

    /** The player of id, or null for an unknown id or a silent sound. */
    private Player get(int id) {
        if (id < 0 || id >= players.size()) {
            return null;
        }
        return (Player) players.elementAt(id);
    }

    /**
     * Plays the sound from its beginning, stopping it first if it plays.
     *
     * @param loop true to repeat it until stopped
     */
    public void play(int id, boolean loop) {
        Player player = get(id);
        if (player == null) {
            return;
        }
        // The player must not be started when its loop count is set, and stopping also lets the
        // rewind restart the sound.
        stop(id);
        try {
            // -1 repeats until stopped; 1 plays once.
            player.setLoopCount(loop ? -1 : 1);
            player.setMediaTime(0);
            player.start();
        } catch (Throwable e) {
            // a sound that fails to start stays silent
        }
    }

    /** True while the sound of id plays; false for an unknown id or a silent sound. */
    public boolean isPlaying(int id) {
        Player player = get(id);
        try {
            return player != null && player.getState() == Player.STARTED;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Stops the sound of id; it keeps its id and can play again. */
    public void stop(int id) {
        Player player = get(id);
        if (player == null) {
            return;
        }
        try {
            // Only a started player is stopped.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Throwable e) {
            // already stopped as far as the game is concerned
        }
    }

    /** Stops every sound. */
    public void stop() {
        for (int i = 0; i < players.size(); i++) {
            stop(i);
        }
    }

    /** Stops the sound of id and frees what the player holds; it keeps its id. */
    public void deallocate(int id) {
        Player player = get(id);
        if (player == null) {
            return;
        }
        try {
            // Stopping first leaves the player not started before it gives up its resources; a
            // later play can start it again.
            stop(id);
            player.deallocate();
        } catch (Throwable e) {
            // nothing more to free
        }
    }

    /**
     * Closes the sound of id and drops it: the id then stays silent. Ids are never reused, so the
     * ids of other sounds do not change.
     */
    public void close(int id) {
        Player player = get(id);
        if (player == null) {
            return;
        }
        // The slot is cleared before close, so the id is silent even when close fails.
        players.setElementAt(null, id);
        try {
            player.close();
        } catch (Throwable e) {
            // dropped either way
        }
    }
}
