/*
 * Checks Engine's ten-pin scoring without bowling, by writing its private fields through Emulator
 * reflection. newGame starts a frozen first level and takes the scene's Engine. roll then marks n
 * standing pins as landed and back-dates the last hit, so that one 0.05 s frame settles each roll.
 * The other helpers read rolls, frameScores, gameOver and the banner fields back. Pending bonuses
 * show as -10 in frameScores, and the unused roll slots show as -10 in rolls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The score sheet: rolls settled by Engine.update with a chosen number of fallen pins. */
public class ScoreSheetTest {

    /**
     * Set only by newGame, so each test calls newGame before any helper, or the helpers read from
     * null.
     */
    private Engine e;

    private void newGame() throws Exception {
        Emulator.startFrozen().startLevelOne();
        // Allows up to 200 frames of 0.05 s for the scene to reach play and expose its stage; if
        // it never does, the test fails here instead of on a null engine.
        assertTrue(Emulator.frames(200, 0.05f, () -> GameScene.gameState == GameScene.SCENE_PLAYING
                && Emulator.get(Emulator.currentScene(), "stage") != null));
        e = (Engine) Emulator.get(Emulator.currentScene(), "stage");
    }

    /** Lays down n standing pins as a flight ends, and lets the settle step run a second after the last hit. */
    private void roll(int... counts) throws Exception {
        for (int n : counts) {
            Projectile[] pins = (Projectile[]) Emulator.get(e, "pins");
            // Takes standing pins in array order, skipping hidden and finished ones. If there are
            // fewer standing pins than n, n stays positive and the check below fails.
            for (int i = 0; i < pins.length && n > 0; i++) {
                if (!pins[i].isHidden() && !pins[i].isFinished()) {
                    Emulator.set(pins[i], "landed", Boolean.TRUE);
                    n--;
                }
            }
            assertEquals("pins left standing", 0, n);
            Emulator.set(e, "pinsHit", Boolean.TRUE);
            // Puts the last hit 1.5 s in the past, past the one-second wait, so the next frame
            // settles the roll.
            Emulator.set(e, "lastHitTime", Long.valueOf(System.currentTimeMillis() - 1500));
            Emulator.frame(0.05f);
        }
    }

    private int[] rolls() throws Exception {
        return (int[]) Emulator.get(e, "rolls");
    }

    private int frameScore(int frame) throws Exception {
        return ((int[]) Emulator.get(e, "frameScores"))[frame];
    }

    private boolean over() throws Exception {
        return ((Boolean) Emulator.get(e, "gameOver")).booleanValue();
    }

    private int banner() throws Exception {
        // Packs two fields into one number, markType*10 + consecutiveStrikes; for example 23 is
        // mark type 2 with a streak of three, and 10 is mark type 1 with no streak.
        return ((Integer) Emulator.get(e, "markType")).intValue() * 10
                + ((Integer) Emulator.get(e, "consecutiveStrikes")).intValue();
    }

    @Test
    public void perfectGameScores300WithStrikeDoubleAndTurkeyBanners() throws Exception {
        newGame();
        roll(10);
        assertEquals("strike banner", 21, banner());
        assertEquals("a strike ends the frame", 1, ((Integer) Emulator.get(e, "frameNumber")).intValue());
        roll(10);
        assertEquals("double banner", 22, banner());
        roll(10);
        assertEquals("turkey banner", 23, banner());
        roll(10, 10, 10, 10, 10, 10, 10, 10);
        assertFalse("the tenth-frame strike earns a ball", over());
        roll(10);
        assertTrue(over());
        assertEquals(300, e.computeScore());
        assertEquals(300, frameScore(9));
        assertEquals(12, e.getStrikeCount());
        assertEquals(0, e.getSpareCount());
        // The second slot of a frame that opens with a strike is never rolled and reads -10.
        assertEquals(-10, rolls()[1]);
    }

    @Test
    public void allSparesWithTheTenthFrameFillBallOnAFreshRack() throws Exception {
        newGame();
        for (int f = 0; f < 10; f++) {
            roll(5, 5);
            assertEquals("spare banner", 10, banner());
        }
        assertFalse("a tenth-frame spare earns the fill ball", over());
        roll(5);
        assertTrue(over());
        // Every frame is 5+5 plus a 5 bonus, 15 each, so the running totals are 15 after frame
        // one, 135 after frame nine and 150 in all.
        assertEquals(150, e.computeScore());
        assertEquals(15, frameScore(0));
        assertEquals(135, frameScore(8));
        assertEquals(10, e.getSpareCount());
        assertEquals(0, e.getStrikeCount());
    }

    @Test
    public void openFramesAndAnOpenTenthEndingAfterTwoGutterBallsDrawnAsDashes() throws Exception {
        newGame();
        roll(3, 4);
        int standing = 0;
        // After 3 and 4, seven pins are down, so three flags stay false.
        for (boolean down : (boolean[]) Emulator.get(e, "pinKnocked")) {
            standing += down ? 0 : 1;
        }
        assertEquals("pins the banner shows standing", 3, standing);
        for (int f = 1; f < 9; f++) {
            roll(3, 4);
        }
        roll(0);
        assertFalse(over());
        roll(0);
        assertTrue("an open tenth ends after two rolls", over());
        // Index 20 is the tenth frame's third slot, unused after an open frame.
        assertEquals(-10, rolls()[20]);
        // Nine frames of 3+4 make 63, and the two gutter balls add nothing.
        assertEquals(63, e.computeScore());
        assertEquals(7, frameScore(0));
        assertEquals(63, frameScore(9));
        assertEquals(0, e.getSpareCount() + e.getStrikeCount());
        // The strip keeps the tenth box on screen at its right end; its cells start 1, 22 and 43 px in.
        Image strip = (Image) Emulator.get(e, "tutorialImage");
        // The left edge of the tenth box: the strip's width minus the box image's width, plus 2.
        int box = Device.width - ((Image) Emulator.get(Engine.class, "frameBoxImage")).getWidth() + 2;
        assertTrue("dash in the first cell", ink(strip, box + 1));
        assertTrue("dash in the second cell", ink(strip, box + 22));
        assertFalse("no third roll", ink(strip, box + 43));
    }

    @Test
    public void aTenOnTheRackLeftByATenthFrameStrikeIsASpare() throws Exception {
        newGame();
        for (int f = 0; f < 9; f++) {
            roll(0, 0);
        }
        // A strike, then a 0, then a 10 on the same rack counts as a spare, for 10+0+10 = 20.
        roll(10, 0, 10);
        assertTrue(over());
        assertEquals(20, e.computeScore());
        assertEquals("spare banner", 10, banner());
        assertEquals(1, e.getStrikeCount());
        assertEquals(1, e.getSpareCount());
    }

    private static boolean ink(Image img, int x) {
        int[] px = new int[18 * 20];
        // Samples an 18×20 block at y 35, starting at x.
        img.getRGB(px, 0, 18, x, 35, 18, 20);
        for (int i = 0; i < px.length; i++) {
            // Counts a pixel as ink when bit 7 of each RGB channel is clear, meaning every channel
            // is below 128.
            if ((px[i] & 0x808080) == 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bonusesStayUnknownUntilTheirRollsAreMade() throws Exception {
        newGame();
        roll(10, 3);
        assertArrayEquals(new int[] {10, -10, 3}, java.util.Arrays.copyOf(rolls(), 3));
        // The strike's bonus still lacks its second roll. After the 4 it becomes 10+3+4 = 17, and
        // frame two adds 3+4 for 24.
        assertEquals("a strike waits for two rolls", -10, frameScore(0));
        roll(4);
        assertEquals(17, frameScore(0));
        assertEquals(24, frameScore(1));
        roll(6, 4);
        assertEquals("a spare waits for one roll", -10, frameScore(2));
        roll(0);
        // The 6/4 spare takes the 0 as its bonus: 24+10+0 = 34.
        assertEquals(34, frameScore(2));
        assertEquals(1, e.getStrikeCount());
        assertEquals(1, e.getSpareCount());
    }
}
