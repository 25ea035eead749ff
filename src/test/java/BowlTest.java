import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One MIDlet for the class, so the cases run in name order: the steered game first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BowlTest {
    private static BowlingCanvas canvas;
    private static int held;

    /** FIRE on the menu, then frames until the game scene plays. */
    private static Engine startGame() throws Exception {
        canvas = Emulator.startFrozen();
        int fire = canvas.getKeyCode(Canvas.FIRE);
        canvas.keyPressed(fire);
        canvas.keyReleased(fire);
        Emulator.freeze();
        assertTrue(Emulator.activeScene() instanceof ScoreScreen);
        assertTrue(Emulator.frames(100, 0.05f, new Emulator.Condition() {
            public boolean holds() {
                return GameScene.gameState == GameScene.SCENE_PLAYING;
            }
        }));
        return (Engine) Emulator.get(Emulator.currentScene(), "stage");
    }

    private static void hold(int action) {
        int key = action == 0 ? 0 : canvas.getKeyCode(action);
        if (key != held) {
            if (held != 0) canvas.keyReleased(held);
            if (key != 0) canvas.keyPressed(key);
            held = key;
        }
    }

    /**
     * Plays one roll with 50-ms steps, holding LEFT (toward +x) or RIGHT to aim the ball at x = aim,
     * until it is recorded; answers the pins it knocked down. The settling second is wall-clock time.
     */
    private static int roll(Engine engine, float aim) throws Exception {
        int[] rolls = (int[]) Emulator.get(engine, "rolls");
        int slot = 2 * ((Integer) Emulator.get(engine, "frameNumber")).intValue()
                + ((Integer) Emulator.get(engine, "rollInFrame")).intValue();
        for (int i = 0; i < 2000 && rolls[slot] == -10; i++) {
            Point ball = engine.getCar(0).getBody();
            float off = Math.max(-0.4f, Math.min(0.4f, (aim - ball.getX()) / 50)) - ball.getYaw();
            hold(off > 0.02f ? Canvas.LEFT : off < -0.02f ? Canvas.RIGHT : 0);
            Emulator.frame(0.05f);
            if (Boolean.TRUE.equals(Emulator.get(engine, "pinsHit"))) {
                Thread.sleep(50);
            }
        }
        hold(0);
        assertTrue("roll " + slot + " settles", rolls[slot] != -10);
        return rolls[slot];
    }

    @Test
    public void aSteeredGameFromTheMenuEndsAfterTheTenthFrame() throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        System.setErr(new PrintStream(log, true));
        try {
            Engine engine = startGame();
            // Steered off the rack (LEFT) the ball knocks nothing down; steered back onto it (RIGHT), it does.
            assertEquals(0, roll(engine, 16));
            assertTrue(roll(engine, 0) > 0);
            for (int n = 2; n < 21 && GameScene.gameState == GameScene.SCENE_PLAYING; n++) {
                roll(engine, 0);
            }
            int[] rolls = (int[]) Emulator.get(engine, "rolls");
            assertEquals(GameScene.SCENE_GAMEOVER, GameScene.gameState);
            assertTrue(rolls[18] >= 0 && rolls[19] >= 0);
            assertTrue(engine.computeScore() > 0);
            assertEquals(engine.computeScore(), Emulator.get(Emulator.currentScene(), "finalScore"));
        } finally {
            System.setOut(out);
            System.setErr(err);
            out.print(log);
        }
        assertFalse(log.toString(), log.toString().indexOf("Exception") >= 0);
    }

    @Test
    public void theLaneHeightUnderTheBallIsANumber() throws Exception {
        // The game the steered case played, or a new one when this case runs alone.
        Engine engine = GameScene.gameState == GameScene.SCENE_GAMEOVER
                ? (Engine) Emulator.get(Emulator.currentScene(), "stage") : startGame();
        Emulator.frame(0.05f);
        float height = engine.getCar(0).getTerrainY();
        assertFalse("lane height " + height, Float.isNaN(height) || Float.isInfinite(height));
    }
}
