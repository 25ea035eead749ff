import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game font. There is no font resource, so it draws with the platform's system font in
 * black. Every member is static: callers reach them through null casts and through Device's font
 * fields, which all stand for this one font. Text bytes carry one character per byte.
 */
public class Font2 {
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public Font2() {
    }

    public static void drawString(Graphics g, String s, int x, int y) {
        g.setColor(0x000000);
        g.setFont(FONT);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void draw(Graphics g, String s, int x, int y) {
        drawString(g, s, x, y);
    }

    public static void draw(Graphics g, byte[] text, int x, int y) {
        drawString(g, toString(text), x, y);
    }

    /** Draws n in decimal. */
    public static void draw(Graphics g, int n, int x, int y) {
        drawString(g, String.valueOf(n), x, y);
    }

    public static int stringWidth(String s) {
        return FONT.stringWidth(s);
    }

    public static int width(String s) {
        return FONT.stringWidth(s);
    }

    public static int width(byte[] text) {
        return FONT.stringWidth(toString(text));
    }

    public static int width(int n) {
        return FONT.stringWidth(String.valueOf(n));
    }

    public static int charWidth(char c) {
        return FONT.charWidth(c);
    }

    /** Line height. */
    public static int getHeight() {
        return FONT.getHeight();
    }

    /**
     * Word wrap into lines no wider than w, from (x, y) down. A '*' ends the line, so "**" leaves
     * an empty line between paragraphs.
     */
    public static void drawWrappedText(Graphics g, String s, int x, int y, int w) {
        String line = "";
        String word = "";
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : '*';
            if (c != ' ' && c != '*') {
                word += c;
                continue;
            }
            if (line.length() > 0 && stringWidth(line + " " + word) > w) {
                drawString(g, line, x, y);
                y += getHeight();
                line = "";
            }
            line = line.length() > 0 ? line + " " + word : word;
            word = "";
            if (c == '*') {
                if (i < s.length() || line.length() > 0) {
                    drawString(g, line, x, y);
                    y += getHeight();
                }
                line = "";
            }
        }
    }

    private static String toString(byte[] text) {
        char[] chars = new char[text.length];
        for (int i = 0; i < text.length; i++) {
            chars[i] = (char) (text[i] & 0xFF);
        }
        return new String(chars);
    }
}
