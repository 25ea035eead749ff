import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Platform helper: screen sizes, fonts, key codes, texts and small drawing helpers.
 */
public final class Device {
    // The physical canvas size.
    public static int width = 0;
    public static int height = 0;
    // The logical drawing size, swapped while the menu is drawn sideways.
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    // The bitmap font; every field holds the one shared instance.
    public static Font2 font = null;
    public static Font2 labelFont = null;
    public static Font2 textFont = null;
    public static Font2 scoreFont = null;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static Integer textureUnits = null;
    public static float timeScale = 1.0f;
    public static float sideOffset = 0.8f;
    public static float pickupRadius = 1.0f;

    // SMS unlock per country (CZ, SK, PL): dialog text, SMS number, SMS keyword.
    public static String[][] smsTable = {
        { "", "", "" },
        { "", "", "" },
        { "", "", "" }
    };

    private static BowlingCanvas canvas = null;

    public static void init(BowlingCanvas c) {
        canvas = c;
        width = screenWidth = c.getWidth();
        height = screenHeight = c.getHeight();
        font = new Font2();
        labelFont = font;
        textFont = font;
        scoreFont = font;
        KeyMap.init();
    }

    public static void setSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * Returns the canonical key code: -6/-7 for the soft keys, -5 for select, -1..-4 for the
     * arrows, -8 clear and -11 back unchanged, and codes of 0 and above unchanged. Other negative
     * codes are taken by their game action.
     */
    public static int gameAction(int keyCode) {
        if (KeyMap.instance == null) {
            KeyMap.init();
        }
        int code = KeyMap.instance.map(keyCode);
        if (code >= -8 || code == -11) {
            return code;
        }
        switch (keyType(code)) {
            case Canvas.UP:
                return -1;
            case Canvas.DOWN:
                return -2;
            case Canvas.LEFT:
                return -3;
            case Canvas.RIGHT:
                return -4;
            case Canvas.FIRE:
                return -5;
        }
        return code;
    }

    /**
     * The canvas game action of the key, 0 for none.
     */
    public static int keyType(int keyCode) {
        try {
            return canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * True for the keypad keys typed by multi-tap: digits, '*', '#', 1003 and 1004.
     */
    public static boolean isControlKey(int keyCode) {
        return (keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#'
                || keyCode == 1003 || keyCode == 1004;
    }

    /**
     * The text of entry id. No text table is shipped, so every entry is empty.
     */
    public static byte[] getText(int id) {
        return new byte[0];
    }

    /**
     * A copy of src turned clockwise by 90, 180 or 270 degrees.
     */
    public static Image rotate(Image src, int degrees) {
        int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        if (degrees == 90) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
        } else if (degrees == 180) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        } else if (degrees == 270) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
        }
        return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(), transform);
    }

    /**
     * Fills the rectangle one line at a time, from c1 to c2: top to bottom when vertical,
     * otherwise left to right.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, boolean vertical) {
        int steps = vertical ? h : w;
        int last = steps > 1 ? steps - 1 : 1;
        int r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        for (int i = 0; i < steps; i++) {
            g.setColor(r1 + (r2 - r1) * i / last, g1 + (g2 - g1) * i / last, b1 + (b2 - b1) * i / last);
            if (vertical) {
                g.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

    /**
     * The start offset (xOffset along the lane, yOffset across it) turned by side quarter
     * turns: its component along the lane.
     */
    public static float laneX(int side, float xOffset, float yOffset) {
        switch (side & 3) {
            case 1:
                return -yOffset;
            case 2:
                return -xOffset;
            case 3:
                return yOffset;
        }
        return xOffset;
    }

    /**
     * The same offset's component across the lane.
     */
    public static float laneY(int side, float xOffset, float yOffset) {
        switch (side & 3) {
            case 1:
                return xOffset;
            case 2:
                return -yOffset;
            case 3:
                return -xOffset;
        }
        return yOffset;
    }

    /**
     * Sends the SMS body to number; true when it was sent. There is no messaging API on this
     * platform, so nothing is sent (unpaid).
     */
    public static boolean matchCode(String number, String body) {
        return false;
    }
}
