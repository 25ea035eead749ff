import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test fixture: hosts the real DR MIDlet in MicroEmulator, in-process and headless, as the emulator starts it.
 * Surefire forks a JVM per test class, so each class gets a fresh emulator with an in-memory record store.
 * freeze() holds the canvas's own game thread at a frame boundary, so that a test drives the scenes with fixed
 * time steps through frame(dt), which does what one pass of BowlingCanvas.run() does.
 */
public final class Emulator {

    private Emulator() {
    }

    /** Starts DR once and waits until its game thread runs. */
    public static synchronized BowlingCanvas start() throws Exception {
        if (DR.m_pCanvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DR"});
        }
        for (int i = 0; i < 200 && (DR.m_pCanvas == null || get(DR.m_pCanvas, "gameThread") == null); i++) {
            Thread.sleep(50);
        }
        return DR.m_pCanvas;
    }

    /** Starts DR and holds its game thread; the test then drives frames itself. */
    public static BowlingCanvas startFrozen() throws Exception {
        BowlingCanvas canvas = start();
        freeze();
        return canvas;
    }

    /** Holds the game thread in its paused sleep (the loop clears the flag at the end of each frame it runs). */
    public static void freeze() throws Exception {
        BowlingCanvas canvas = DR.m_pCanvas;
        for (int stable = 0; stable < 3; ) {
            if (Boolean.TRUE.equals(get(canvas, "paused"))) {
                stable++;
            } else {
                stable = 0;
                set(canvas, "paused", Boolean.TRUE);
            }
            Thread.sleep(40);
        }
    }

    /** One pass of the game loop with a fixed time step: update, advance, the message box, and the drawing. */
    public static void frame(float dt) throws Exception {
        BowlingCanvas canvas = DR.m_pCanvas;
        if (!Boolean.TRUE.equals(get(canvas, "paused"))) {
            freeze();
        }
        BaseScreen scene = activeScene();
        if (scene != null) {
            scene.update(dt);
            scene.advance();
        }
        ScreenManager.update(dt);
        call(canvas, "renderFrame");
    }

    /** Runs frames until the condition holds or the frames run out; answers whether it held. */
    public static boolean frames(int count, float dt, Condition until) throws Exception {
        for (int i = 0; i < count; i++) {
            if (until.holds()) {
                return true;
            }
            frame(dt);
        }
        return until.holds();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static BaseScreen activeScene() throws Exception {
        return (BaseScreen) get(DR.m_pCanvas, "activeScene");
    }

    public static BaseScreen menuScene() throws Exception {
        return (BaseScreen) get(DR.m_pCanvas, "menuScene");
    }

    public static GameScene currentScene() throws Exception {
        return (GameScene) get(DR.m_pCanvas, "currentScene");
    }

    public static Object get(Object target, String name) throws Exception {
        Field f = field(target instanceof Class ? (Class) target : target.getClass(), name);
        return f.get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target instanceof Class ? (Class) target : target.getClass(), name);
        f.set(target instanceof Class ? null : target, value);
    }

    public static Object call(Object target, String name) throws Exception {
        Class c = target.getClass();
        while (c != null) {
            try {
                Method m = c.getDeclaredMethod(name, new Class[0]);
                m.setAccessible(true);
                return m.invoke(target, new Object[0]);
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
