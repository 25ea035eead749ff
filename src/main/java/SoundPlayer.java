import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound at a time through MMAPI. SoundManager drives it from its worker thread, and
 * pause() also comes from the game thread, so every instance method is synchronized. A sound that
 * is absent or cannot be played makes play() answer false; nothing here throws at its caller.
 */
public class SoundPlayer {

    /** Id of the last sound started: 100 is the theme, -1 means none. */
    private static int current = -1;

    /** File bytes kept by load(), keyed by resource path. */
    private Hashtable sounds = new Hashtable();
    private Player player = null;
    private int level = 0;

    public SoundPlayer() {
    }

    /**
     * Keeps the bytes of a sound file so play() need not read it again. A missing file is skipped.
     */
    public synchronized void load(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        sounds.put(path, out.toByteArray());
    }

    /**
     * Stops the sound that plays and starts the one at path; the theme (id 100) loops. Answers true
     * only when playback started.
     */
    public synchronized boolean play(String path, int id) {
        close();
        try {
            byte[] data = (byte[]) sounds.get(path);
            InputStream in = data != null ? new ByteArrayInputStream(data) : getClass().getResourceAsStream(path);
            if (in == null) {
                return false;
            }
            Player p = Manager.createPlayer(in, path.endsWith(".mid") ? "audio/midi" : "audio/amr");
            if (p == null) {
                return false;
            }
            p.realize();
            p.prefetch();
            if (id == 100) {
                p.setLoopCount(-1);
            }
            player = p;
            setVolume();
            p.start();
            current = id;
            return true;
        } catch (Throwable t) {
            close();
            return false;
        }
    }

    /**
     * Takes the sound level from the settings and sets it on the sound that plays.
     */
    public synchronized void applyLevel() {
        level = GameSettings.getSoundLevel();
        setVolume();
    }

    public synchronized int getLevel() {
        return level;
    }

    /**
     * Stops playback; the level drops to 0 and no sound counts as current.
     */
    public synchronized void pause() {
        close();
        level = 0;
    }

    /**
     * Stops the sound that plays but keeps it, so resume() can start it again.
     */
    public synchronized void onHold() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable t) {
        }
    }

    public synchronized void resume() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Throwable t) {
        }
    }

    public static int currentSound() {
        return current;
    }

    /** Level 0 is silent, 1 half, 2 and above full volume. */
    private void setVolume() {
        try {
            VolumeControl vc = player != null ? (VolumeControl) player.getControl("VolumeControl") : null;
            if (vc != null) {
                vc.setLevel(Math.min(100, level * 50));
            }
        } catch (Throwable t) {
        }
    }

    private void close() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Throwable t) {
        }
        player = null;
        current = -1;
    }
}
