import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar: its two labels and the shared soft-key set.
 */
public final class Theme {
    public static String leftLabel = "";
    public static String rightLabel = "";

    private static ButtonSet softKeys = null;

    public static ButtonSet getSoftKeys() {
        if (softKeys == null) {
            softKeys = new ButtonSet();
        }
        return softKeys;
    }

    /**
     * Draws a 28-pixel bar across the screen: the left label at the left, the right label
     * right-aligned.
     */
    public static void drawSoftKeys(Graphics g, int x, int y) {
        g.setColor(0xCCCCCC);
        g.fillRect(x, y, Device.width - x, 28);
        int ty = y + (28 - Device.labelFont.getHeight()) / 2;
        Device.labelFont.draw(g, leftLabel, x + 4, ty);
        Device.labelFont.draw(g, rightLabel, Device.width - Device.labelFont.width(rightLabel) - 4, ty);
    }
}
