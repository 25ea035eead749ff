/*
 * Draws a full-screen notice: a fill colour, word-wrapped text from GameSettings, and, when
 * GameSettings.theLoading is set, a CLOSE button in the bottom-right corner. The constructor loads
 * the button images once into static fields shared by every instance. getAction turns mode and
 * settings into an action code. The key and pointer hooks do nothing, and the pointer hooks report
 * that no touch was handled.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConfirmScreen extends MenuBase
{
    private static Image selectedImage = null;
    private static Image selectImage = null;
    private static Image voidImage = null;
    private int mode = 0;
    
    public ConfirmScreen(Widget menu) {
        super(null, 0, 0, 0, 0, 0, false);
        try {
            // The static images load only while selectImage is null. A failure is printed and
            // leaves them null, so the next construction tries again.
            if (ConfirmScreen.selectImage == null) {
                ConfirmScreen.selectImage = Image.createImage(ResourceLoader.open("/images/sel.png"));
                ConfirmScreen.voidImage = Image.createImage(ResourceLoader.open("/images/void.png"));
                // selectedImage refers to the same image as selectImage, so both branches in paint
                // draw the same picture.
                ConfirmScreen.selectedImage = ConfirmScreen.selectImage;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * While animating, progress rises by dt * animSpeed until it reaches getAnimTarget; afterwards
     * it falls by the same step and is clamped at 0. With animSpeed 2 and dt 0.1, each call moves
     * progress by 0.2.
     */
    public final void updateAnimation(final float dt) {
        if (this.animating) {
            this.animProgress += dt * this.animSpeed;
            if (this.animProgress >= this.getAnimTarget()) {
                this.animating = false;
            }
        }
        else if (this.animProgress > 0.0f) {
            this.animProgress -= dt * this.animSpeed;
            if (this.animProgress < 0.0f) {
                this.animProgress = 0.0f;
            }
        }
    }

    public final void paint(final Graphics g, final int x, final int y) {
        g.setColor(16770576);
        g.fillRect(0, 0, Device.width, Device.height);
        if (!GameSettings.theLoading) {
            // Normal text starts at y 5, and the error text starts lower, at 100.
            drawWrappedText(g, GameSettings.frontTxt, 5, g.getClipWidth());
        }
        else {
            drawWrappedText(g, GameSettings.frontAdsErrTxt, 90 + 10, g.getClipWidth());
        }
        if (GameSettings.theLoading) {
            if (this.mode == 0 || GameSettings.getFirstRunDone()) {
                // The button sits 5 px in from the bottom-right corner.
                g.drawImage(ConfirmScreen.selectImage, Device.width - ConfirmScreen.selectedImage.getWidth() - 5, Device.height - ConfirmScreen.selectedImage.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(ConfirmScreen.selectedImage, Device.width - ConfirmScreen.selectedImage.getWidth() - 5, Device.height - ConfirmScreen.selectedImage.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
            }
            // CLOSE is centred in an area the size of voidImage, anchored at the button's top-left
            // corner, with a net 5 px upward shift from the -7 and +2.
            Font2.draw(g, "CLOSE", Device.width - ConfirmScreen.selectedImage.getWidth() - 5 + (ConfirmScreen.voidImage.getWidth() - Font2.width("CLOSE")) / 2, Device.height - ConfirmScreen.selectedImage.getHeight() - 7 + (ConfirmScreen.voidImage.getHeight() - Font2.getHeight()) / 2 + 2);
        }
    }

    /**
     * In mode 0 the result is 2 while theLoading is set, otherwise -1. In any other mode the
     * result is 1 when the speed limit is at most 0, otherwise -1.
     */
    public final int getAction() {
        if (this.mode == 0) {
            if (GameSettings.theLoading) {
                return 2;
            }
        }
        else if (GameSettings.getSpeedLimit() <= 0.0f) {
            return 1;
        }
        return -1;
    }

    @Override
    public final void onEnter() {
    }

    @Override
    protected final void onResume() {
    }

    protected final void onPause() {
    }

    public final boolean isKeyEnabled(final int keyCode) {
        return true;
    }

    public final void onKeyPressed(final int keyCode) {
    }

    public final boolean onPointerTouch(final int x, final int y) {
        return false;
    }

    public final void onPointerRelease(final int x, final int y) {
    }

    public final boolean onPointerDrag(final int x, final int y) {
        return false;
    }

    /**
     * Greedy word wrap: s holds the current line and s2 the word being read. At each space, if
     * adding the word would pass clipWidth, s is drawn centred and cleared before the word is
     * appended. Each line advances by the font height from n. For "ab cd" on a narrow clip, the
     * space sets s to " ab"; at the end " ab cd" is too wide, so " ab" is drawn at n and " cd" at
     * n plus the font height.
     */
    private static void drawWrappedText(final Graphics graphics, final String str, final int n, final int clipWidth) {
        graphics.setColor(0);
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        int n2 = n;
        String s = "";
        String s2 = "";
        for (int i = 0; i < str.length(); ++i) {
            if (str.charAt(i) == ' ') {
                if (font.stringWidth(s + " " + s2) > clipWidth) {
                    graphics.drawString(s, (Device.width - font.stringWidth(s)) / 2, n2, Graphics.TOP | Graphics.LEFT);
                    n2 += font.getHeight();
                    s = "";
                }
                // Words are joined with a leading space, so each drawn line begins with one, and
                // repeated spaces add empty words. A word wider than clipWidth is still drawn
                // whole on its own line.
                s = s + " " + s2;
                s2 = "";
            }
            else {
                s2 += str.charAt(i);
            }
        }
        if (font.stringWidth(s + " " + s2) > clipWidth) {
            graphics.drawString(s, (Device.width - font.stringWidth(s)) / 2, n2, Graphics.TOP | Graphics.LEFT);
            n2 += font.getHeight();
            s = "";
        }
        final String str2 = s + " " + s2;
        graphics.drawString(str2, (Device.width - font.stringWidth(str2)) / 2, n2, Graphics.TOP | Graphics.LEFT);
    }
}
