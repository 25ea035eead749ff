import javax.microedition.lcdui.Graphics;

/**
 * A selectable line of text in the game font, one line high plus padding. It is drawn at
 * its left (x) and top (y) inside the parent's origin; a selected item gets a white highlight.
 */
public class TextItem extends Widget {
    private static final int PADDING = 4;

    protected String text = "";
    private String fitted = "";

    public TextItem(Widget parent, int x, int y, int width, Font2 font) {
        super(parent, x, y, width, Font2.getHeight() + 2 * PADDING);
    }

    public int getPadding() {
        return PADDING;
    }

    public int getItemHeight() {
        return getHeight();
    }

    public void setLeft(int left) {
        x = left;
    }

    /** Cuts the text to fit maxW with its padding and returns the width it then uses. */
    protected int fitWidth(int maxW) {
        fitted = text;
        while (fitted.length() > 0 && Font2.stringWidth(fitted) + 2 * PADDING > maxW) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        return Font2.stringWidth(fitted) + 2 * PADDING;
    }

    public int getContentWidth() {
        return fitWidth(width);
    }

    protected void paintBackground(Graphics g, int x, int y) {
        if (selected) {
            g.setColor(0xFFFFFF);
            g.fillRect(x + this.x, y + this.y, width, height);
        }
    }

    public void paint(Graphics g, int x, int y) {
        paintBackground(g, x, y);
        paint(g, x, y, width);
    }

    /** Draws the text at the item's left and top, within w. */
    public void paint(Graphics g, int x, int y, int w) {
        fitWidth(w);
        Font2.drawString(g, fitted, x + this.x + PADDING, y + this.y + (height - Font2.getHeight()) / 2);
    }
}
