import javax.microedition.lcdui.Graphics;

/**
 * A modal message or question box over the scene. While active it takes the input. A message
 * shown while it is inactive is painted over the scene for a few seconds.
 */
public final class ScreenManager {
    private static final float MESSAGE_TIME = 3.0f;

    private static boolean active = false;
    private static boolean showing = false;
    private static boolean pending = false;
    private static boolean blocking = false;
    private static int id = 0;
    private static String text = null;
    private static float age = 0.0f;

    public static boolean isActive() {
        return active;
    }

    public static boolean isShowing() {
        return showing;
    }

    public static boolean hasPending() {
        return pending;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    public static void setBlocking(boolean value) {
        blocking = value;
    }

    public static void setMessage(String message) {
        text = message;
    }

    public static void openDialog(int dialogId) {
        id = dialogId;
        showing = true;
        age = 0.0f;
    }

    public static void showMessage(int messageId) {
        id = messageId;
        pending = true;
        showing = true;
        age = 0.0f;
    }

    /**
     * The 3D pass while active: the box has nothing to render there.
     */
    public static void processDialog() {
    }

    /**
     * A message over an inactive box is dropped after a few seconds.
     */
    public static void update(float dt) {
        if (pending && !active) {
            age += dt;
            if (age > MESSAGE_TIME) {
                pending = false;
                showing = false;
            }
        }
    }

    /**
     * Draws a centred box with the text, and the soft keys while the box is active.
     */
    public static void paint(Graphics g) {
        String message = text != null ? text : new String(Device.getText(id));
        int w = Device.screenWidth - 20;
        int h = Device.screenHeight / 3;
        int x = 10;
        int y = (Device.screenHeight - h) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0x000000);
        g.drawRect(x, y, w - 1, h - 1);
        Device.font.drawWrappedText(g, message, x + 5, y + 5, w - 10);
        if (active) {
            Theme.drawSoftKeys(g, 0, Device.height - 28);
        }
    }

    /**
     * Unless blocking, select or a soft key closes the box.
     */
    public static void handleKeyPress(int keyCode) {
        if (blocking) {
            return;
        }
        int action = Device.gameAction(keyCode);
        if (action == -5 || action == -6 || action == -7) {
            active = false;
            showing = false;
            pending = false;
        }
    }

    public static void handleKeyRelease(int keyCode) {
    }

    /**
     * A tap acts as select.
     */
    public static void handlePointer(int x, int y) {
        handleKeyPress(-5);
    }

    public static void reset() {
        active = false;
        showing = false;
        pending = false;
        blocking = false;
        id = 0;
        text = null;
        age = 0.0f;
    }

    public static void clearPending() {
        pending = false;
    }

    public static void clear() {
        text = null;
    }
}
