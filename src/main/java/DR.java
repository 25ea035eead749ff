import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It loads the settings, creates the canvas, makes it current and starts the game.
 */
public final class DR extends MIDlet {
    public static DR self = null;
    // Set at class init: GameSettings.load() may save(), which draws from it.
    public static final Random rand = new Random();
    public static BowlingCanvas m_pCanvas = null;

    public DR() {
    }

    protected void startApp() {
        // Resumed: show the running canvas again.
        if (m_pCanvas != null) {
            Display.getDisplay(this).setCurrent(m_pCanvas);
            return;
        }
        self = this;
        GameSettings.load();
        m_pCanvas = new BowlingCanvas();
        // Current before startGame, so the canvas has its real size.
        Display.getDisplay(this).setCurrent(m_pCanvas);
        m_pCanvas.startGame();
    }

    /**
     * The canvas gets hideNotify, which pauses a running game into the menu.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (m_pCanvas != null) {
            m_pCanvas.shutdown();
        }
    }

    public static void die() {
        self.notifyDestroyed();
    }
}
