/*
 * Plays games in a frozen emulator to check the music. A FIRE (-5) press starts from the menu, and
 * the press is repeated every tenth frame until the scene reports play. Playback is then read
 * through SoundManager's player field down to the Player's MIDI sequencer. The tests run in name
 * order, and the first sets the played count itself and sets it back to 0 for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Runs in name order: the player kind is chosen once, by the first game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    @Test
    public void aPlayerKindAboveTwoStillPlaysTheTheme() throws Exception {
        // Set before startFrozen, so the first game is made with this count.
        GameSettings.setTimesPlayed(3);
        BowlingCanvas canvas = Emulator.startFrozen();
        press(canvas, -5);
        final int[] n = {0};
        assertTrue(Emulator.frames(400, 0.05f, () -> {
            if (++n[0] % 10 == 0) {
                press(DR.m_pCanvas, -5);
            }
            return GameScene.gameState == GameScene.SCENE_PLAYING;
        }));
        waitFor(true); // the theme plays
        canvas.returnToMenu();
        GameSettings.setTimesPlayed(0);
    }

    @Test
    public void theThemeLoopsInAGameHoldsOnPauseAndStopsInTheMenu() throws Exception {
        BowlingCanvas canvas = Emulator.startFrozen();
        press(canvas, -5);
        assertTrue(Emulator.frames(400, 0.05f, new Emulator.Condition() {
            int n;

            public boolean holds() {
                if (++n % 10 == 0) {
                    press(DR.m_pCanvas, -5);
                }
                return GameScene.gameState == GameScene.SCENE_PLAYING;
            }
        }));
        waitFor(true);
        // The id of the current sound, which must still be the same after the pause below.
        assertEquals(100, SoundPlayer.currentSound());
        Thread.sleep(800); // the theme is shorter than this: it loops
        assertTrue(playing());

        // Key -6 pauses; the theme must stop while keeping its sound id.
        press(canvas, -6); // pause into the menu: held, not dropped
        waitFor(false);
        assertTrue(Emulator.activeScene() instanceof GameOverLayer);
        assertEquals(100, SoundPlayer.currentSound());
        press(canvas, -5); // resume
        waitFor(true);

        canvas.returnToMenu();
        // Back in the menu there is no current sound and SoundManager's player holds no Player.
        assertEquals(-1, SoundPlayer.currentSound());
        assertEquals(null, Emulator.get(Emulator.get(SoundManager.class, "player"), "player"));
        // Checked again after a delay, so a late restart of the theme would also fail.
        Thread.sleep(300);
        assertEquals(-1, SoundPlayer.currentSound());
    }

    @Test
    public void anAbsentOrUnplayableFileIsRefused() {
        SoundPlayer player = new SoundPlayer();
        assertFalse(player.play("/sounds/acc_8k.amr", 0));
        assertFalse(player.play("/levels/sp00.map", 0));
        // A refused play leaves no current sound.
        assertEquals(-1, SoundPlayer.currentSound());
    }

    private static void press(BowlingCanvas canvas, int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Whether the MIDI sequencer under the emulator's player runs. */
    private static boolean playing() throws Exception {
        Object sound = Emulator.get(SoundManager.class, "player");
        Player p = sound == null ? null : (Player) Emulator.get(sound, "player");
        // A missing SoundManager player or Player counts as not playing.
        return p != null && ((Sequencer) Emulator.get(p, "sequencer")).isRunning();
    }

    private static void waitFor(boolean running) throws Exception {
        // Polls every 50 ms for up to 60 tries, about 3 s, then asserts once more so a timeout
        // reports the final state.
        for (int i = 0; i < 60 && playing() != running; i++) {
            Thread.sleep(50);
        }
        assertEquals(running, playing());
    }
}
