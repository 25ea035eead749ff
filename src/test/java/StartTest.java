/*
 * Starts the MIDlet for real, unfrozen, while capturing both standard output and standard error.
 * After half a second, the game thread must still run and the menu, a GameOverLayer, must be the
 * active scene. Both streams are restored in the finally block. Any captured text containing
 * "Exception" then fails the test, with that text as the message.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StartTest {

    @Test
    public void startingTheMidletReachesTheMenu() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            BowlingCanvas canvas = Emulator.start();
            assertNotNull(DR.self);
            Thread gameThread = (Thread) Emulator.get(canvas, "gameThread");
            Thread.sleep(500);
            assertTrue(gameThread.isAlive());
            assertTrue(Emulator.menuScene() instanceof GameOverLayer);
            assertSame(Emulator.menuScene(), Emulator.activeScene());
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Checked after the streams are restored, so the failure message prints normally.
        assertFalse(printed.toString(), printed.toString().contains("Exception"));
    }
}
