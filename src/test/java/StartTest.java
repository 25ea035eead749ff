import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startingTheMidletReachesTheMenu() throws Exception {
        BowlingCanvas canvas = Emulator.start();
        assertNotNull(DR.self);
        Thread gameThread = (Thread) Emulator.get(canvas, "gameThread");
        assertTrue(gameThread.isAlive());
        Thread.sleep(300);
        assertTrue(Emulator.menuScene() instanceof GameOverLayer);
        assertSame(Emulator.menuScene(), Emulator.activeScene());
        assertTrue(gameThread.isAlive());
    }
}
