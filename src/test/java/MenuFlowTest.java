/*
 * Runs the menu flows against one MIDlet that lives for the whole class. The cases run in name
 * order, and each one takes over the scene the case before it left: b needs the game that a
 * restarted, c needs b's rolls, d expects c to leave the game paused, and e exits the MIDlet. The
 * helpers send input straight to the canvas and step the frozen game loop in fixed 50 ms frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The menu flows in one MIDlet, in name order: tutorial, pause/resume, restart, store link, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFlowTest {

    /**
     * Set by the first two cases and then shared by all the later ones.
     */
    private static BowlingCanvas canvas;

    private static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    private static void key(int code) throws Exception {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        Thread.sleep(40); // the menu drops a repeat of the same key within 30 ms
    }

    private static void run(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            Emulator.frame(0.05f);
        }
    }

    /**
     * Checks the condition before each frame, so it runs no frames if the game is already playing,
     * and at most 50 frames otherwise.
     */
    private static Engine playing() throws Exception {
        assertTrue(Emulator.frames(50, 0.05f, new Emulator.Condition() {
            public boolean holds() {
                return GameScene.gameState == GameScene.SCENE_PLAYING;
            }
        }));
        assertSame(Emulator.currentScene(), Emulator.activeScene());
        return (Engine) Emulator.get(Emulator.currentScene(), "stage");
    }

    /** Rolls one ball ('q' held briefly) until it settles; answers the rolls played so far. */
    private static int roll(final Engine e) throws Exception {
        // A roll is recorded once this count rises.
        final int before = rollsPlayed(e);
        canvas.keyPressed('q');
        run(10);
        canvas.keyReleased('q');
        // Each check also sleeps 2 ms, so 3000 frames allow at least 6 s of real time for a roll
        // to settle.
        assertTrue(Emulator.frames(3000, 0.05f, new Emulator.Condition() {
            public boolean holds() throws Exception {
                Thread.sleep(2); // a roll settles 1 s of real time after the last hit
                return rollsPlayed(e) > before;
            }
        }));
        return rollsPlayed(e);
    }

    private static int rollsPlayed(Engine e) throws Exception {
        // Frame 1, second roll (rollInFrame 1) gives 2 * 1 + 1 = 3, which is the index of the next
        // slot in the rolls array; a new game gives 0.
        return 2 * ((Integer) Emulator.get(e, "frameNumber")) + (Integer) Emulator.get(e, "rollInFrame");
    }

    private static float elapsed(Engine e) throws Exception {
        return (Float) Emulator.get(e, "elapsed");
    }

    /** A stored sideways side: the menu is drawn into a turned buffer, which each frame copies to the screen. */
    @Test
    public void a0_aSidewaysMenuReachesTheScreen() throws Exception {
        // With side 1, the centre pixel must lose the marker colour on every frame, not only on
        // the first one, which shows that each frame copies the turned buffer to the screen.
        canvas = Emulator.startFrozen();
        Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        Image screen = (Image) f.get(canvas);
        int[] px = new int[1];
        GameSettings.setSide(1);
        try {
            for (int i = 0; i < 2; i++) {
                Graphics g = screen.getGraphics();
                g.setColor(0x123456);
                g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
                Emulator.frame(0.05f);
                screen.getRGB(px, 0, 1, screen.getWidth() / 2, screen.getHeight() / 2, 1, 1);
                assertTrue("frame " + i + " reached the screen", (px[0] & 0xFFFFFF) != 0x123456);
            }
        } finally {
            // Restored so that the later cases draw and take taps unturned.
            GameSettings.setSide(0);
        }
    }

    @Test
    public void a_firstTapLeadsToTutorialInNextGameAndATapDismissesItForGood() throws Exception {
        canvas = Emulator.startFrozen();
        assertFalse(GameSettings.getFirstRunDone());
        tap(5, 5); // a menu corner that does nothing else
        // Clearing the flag in memory and then reloading shows that the tap stored it.
        Emulator.set(GameSettings.class, "firstRunDone", Boolean.FALSE);
        GameSettings.load();
        assertTrue(GameSettings.getFirstRunDone()); // saved
        assertSame(Emulator.menuScene(), Emulator.activeScene());
        key(-5);
        Engine e = playing();
        assertTrue((Boolean) Emulator.get(e, "showingTutorial"));
        canvas.keyPressed('q');
        run(20);
        canvas.keyReleased('q');
        // The held 'q' must not start play while the tutorial is shown.
        assertEquals(0f, elapsed(e), 0f); // play is held
        tap(88, 150);
        assertFalse((Boolean) Emulator.get(e, "showingTutorial"));
        assertTrue(GameSettings.getRated());
        Emulator.set(GameSettings.class, "rated", Boolean.FALSE);
        GameSettings.load();
        assertTrue(GameSettings.getRated()); // saved
        Emulator.frame(0.05f);
        assertTrue(elapsed(e) > 0f);
        key(-6); // pause, then restart: the next game has no tutorial
        key(-6);
        assertFalse((Boolean) Emulator.get(playing(), "showingTutorial"));
    }

    @Test
    public void b_pauseThenResumeKeepsFramesAndScoreAndPlayGoesOn() throws Exception {
        Engine e = playing();
        int rolls = roll(e);
        int score = e.computeScore();
        // Cloned so that the comparison after the pause is against the values as they were, not
        // against the live array.
        int[] kept = (int[]) ((int[]) Emulator.get(e, "rolls")).clone();
        float t = elapsed(e);
        key(-6); // the left soft key's release pauses
        assertSame(Emulator.menuScene(), Emulator.activeScene());
        assertEquals(GameScene.SCENE_PAUSED, GameScene.gameState);
        run(5);
        key(-5);
        assertSame(e, playing());
        tap(170, 10); // the top-right corner pauses
        assertSame(Emulator.menuScene(), Emulator.activeScene());
        tap(88, 110); // the centre resumes
        assertSame(e, playing());
        assertEquals(rolls, rollsPlayed(e));
        assertEquals(score, e.computeScore());
        assertTrue(Arrays.equals(kept, (int[]) Emulator.get(e, "rolls")));
        // Compared with zero tolerance because no frame may advance play while it is paused.
        assertEquals(t, elapsed(e), 0f);
        assertTrue(roll(e) > rolls);
    }

    @Test
    public void c_restartBeginsAtFrameOne() throws Exception {
        Engine old = playing();
        assertTrue(rollsPlayed(old) > 0);
        key(-7); // the right soft key pauses too
        // The game is paused at this point, so the tap is on the menu.
        tap(5, 215); // bottom left restarts
        Engine e = playing();
        assertTrue(e != old);
        assertEquals(0, rollsPlayed(e));
        // A new Engine is expected, not the old one reset in place.
        assertEquals(0, e.computeScore());
        key(-6); // pause for the tests below
    }

    @Test
    public void d_storeLinkAsksThePlatform() throws Exception {
        // The platform request reaches the test as an emulator message whose text must end with
        // the store link; the loop polls for up to 2 s.
        final StringBuffer asked = new StringBuffer();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                asked.append(text);
            }
        });
        tap(170, 20); // the top quarter of the right column
        for (int i = 0; i < 100 && asked.length() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(asked.toString().endsWith(GameSettings.moregameAds));
        assertSame(Emulator.menuScene(), Emulator.activeScene());
    }

    @Test
    public void e_exitSavesAndDestroysTheMidlet() throws Exception {
        // Setting 299 in memory, zeroing it after the exit and reloading it shows that the exit
        // path saved the settings.
        GameSettings.bestScore = 299;
        key(-7); // exit
        Thread game = (Thread) Emulator.get(canvas, "gameThread");
        // The exit must end the game thread within 10 s and mark the MIDlet destroyed.
        game.join(10000);
        assertFalse(game.isAlive());
        assertTrue((Boolean) Emulator.get(DR.self, "destroyed"));
        GameSettings.bestScore = 0;
        GameSettings.load();
        assertEquals(299, GameSettings.bestScore);
    }
}
