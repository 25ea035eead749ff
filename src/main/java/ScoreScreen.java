import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScoreScreen extends GameMode
{
    protected int x;
    private int selectedIndex;
    private static Image continueImage;

    /**
     * This constructor sets screenType 93; the canvas constructor sets screenId 39. Both turn
     * Kart.assistEnabled off.
     */
    public ScoreScreen() {
        this.x = 0;
        this.selectedIndex = 0;
        this.screenType = 93;
        Kart.assistEnabled = false;
    }

    /**
     * Loaded lazily. A failure leaves it null, so the next call tries again.
     */
    public static Image getContinueImage() {
        if (ScoreScreen.continueImage == null) {
            try {
                ScoreScreen.continueImage = Image.createImage(ResourceLoader.getResource("/images/continue.png"));
            }
            catch (Exception ex) {}
        }
        return ScoreScreen.continueImage;
    }

    public ScoreScreen(final BowlingCanvas bowlingCanvas) {
        super(bowlingCanvas);
        this.x = 0;
        this.selectedIndex = 0;
        this.screenId = 39;
        Kart.assistEnabled = false;
    }

    @Override
    public void reset() throws IOException {
        this.textIndex = 2;
        this.exitAllowed = false;
        this.levelNumber = 1;
        if (this.levelNumber > 0) {
            this.refreshNeeded = true;
        }
        this.phase = 2;
        this.refreshNeeded = true;
        // 120000 ms. isBelowLimit compares elapsed time to this, and drawDialog shows it as 120.
        this.timeLimit = 120000;
        this.cursor = 0;
        this.x = 0;
        this.result = 0;
    }

    @Override
    protected final void buildBackground() {
        // Slot 0 is an empty image, followed by one slot per menu item.
        this.backBuffer = new ImageStrip(this.canvas.getWidth(), this.canvas.getHeight());
        this.backBuffer.append((Image)null);
        for (int i = 0; i < this.getCount(); ++i) {
            this.backBuffer.append(this.menu.getItem(i));
        }
        this.backBuffer.finish((byte)0);
    }

    /**
     * The dialog is 228 px wide and as tall as the image plus 19, with a minimum of 115. An 80 px
     * image gives 99, raised to 115. It is centred in the clip, and the 2 px black shadow is drawn
     * first.
     */
    public final void drawDialog(final Graphics graphics, final Image image) {
        int i = 14 + image.getHeight() + 5;
        if (i < 115) {
            i = 115;
        }
        final int n = (graphics.getClipWidth() - 228) / 2;
        final int n2 = (graphics.getClipHeight() - i) / 2;
        graphics.setColor(0);
        graphics.fillRect(n + 2, n2 + 2, 228, i);
        // 0xDDDDDD body, then a 0x444444 title bar 20 px tall.
        graphics.setColor(14540253);
        graphics.fillRect(n, n2, 228, i);
        graphics.setColor(4473924);
        graphics.fillRect(n, n2, 228, 20);
        final int n3 = n2 + 3;
        final byte[] text = Device.getText(this.screenType);
        ((Font2) null).draw(graphics, text, n + 228 - ((Font2) null).width(text) - 5, n3 - 1);
        graphics.drawImage(image, n + 228 - image.getWidth() - 3 - 5, n3 + 25, 20);
        final int n4 = n3 + 21;
        final int n5 = n + 10;
        final byte[] text2 = Device.getText(58);
        final int width = ((Font2) null).width(text2);
        final int n6 = ((Font2) null).width(ScoreScreen.valueText) + 1;
        ((Font2) null).draw(graphics, text2, n5, n4);
        ((Font2) null).draw(graphics, ScoreScreen.valueText, n5 + width + 10, n4);
        ((Font2) null).draw(graphics, Device.getText(59), n5 + width + n6 + 10, n4);
        final int n7 = n4 + (((Font2) null).getHeight() + 5);
        ((Font2) null).draw(graphics, Device.getText(57), n5, n7);
        ((Font2) null).draw(graphics, this.levelNumber, n5 + width + 10, n7);
        final int n8 = n7 + (((Font2) null).getHeight() + 5);
        ((Font2) null).draw(graphics, Device.getText(165), n5, n8);
        ((Font2) null).draw(graphics, Device.getText(76 + this.textIndex), n5 + width + 10, n8);
        final int n9 = n8 + (((Font2) null).getHeight() + 5);
        ((Font2) null).draw(graphics, Device.getText(94), n5, n9);
        final int n10 = 3 + ((Font2) null).width(this.timeLimit / 1000);
        ((Font2) null).draw(graphics, this.timeLimit / 1000, n5 + width + 10, n9);
        ((Font2) null).draw(graphics, Device.getText(195), n5 + width + n10 + 10, n9);
    }

    public final void paintScore(final Graphics graphics) {
        if (ScoreScreen.continueImage == null) {
            try {
                ScoreScreen.continueImage = Image.createImage(ResourceLoader.getResource("/images/continue.png"));
            }
            catch (Exception ex) {}
        }
        // The score is centred; BEST is placed relative to the right edge of the score text.
        Device.textFont.draw(graphics, this.score + "", (Device.width - Device.textFont.width(this.score + "")) / 2, (Device.height - Device.textFont.getHeight()) / 2);
        // Needs continueImage to be non-null. It sits 20 px in from the bottom-right corner.
        graphics.drawImage(ScoreScreen.continueImage, Device.width - ScoreScreen.continueImage.getWidth() - 20, Device.height - ScoreScreen.continueImage.getHeight() - 20, 20);
        if (this.newBest) {
            Device.labelFont.draw(graphics, "BEST", (Device.width + Device.textFont.width(this.score + "")) / 2 - 20, (Device.height + Device.textFont.getHeight()) / 2 - 40);
        }
    }

    @Override
    public final boolean isBelowLimit() {
        return this.getElapsed() <= this.timeLimit;
    }

    @Override
    public final int getLayer() {
        return 0;
    }

    @Override
    public final int getItemType(final int n) {
        return 0;
    }

    @Override
    public final void update(final float n) {
        super.update(n);
        this.onUpdate();
    }

    protected void onUpdate() {
    }

    @Override
    public final void handleKey(final int n) {
        // In states 26 and 27, keys cycle among three choices and -5 confirms.
        if (this.state == 26 || this.state == 27) {
            if (Device.getKeyAction(n) == -5) {
                if (this.selectedIndex == 0) {
                    this.canvas.startSession();
                }
                else if (this.selectedIndex == 1) {
                    this.canvas.restartLevel();
                }
                else if (this.selectedIndex == 2) {
                    this.canvas.returnToMenu();
                }
            }
            else if (Device.getKeyAction(n) == -1 || Device.getKeyAction(n) == -3) {
                // Adding 3 keeps the value non-negative: from 0 it wraps to 2.
                this.selectedIndex = (this.selectedIndex + 3 - 1) % 3;
            }
            else if (Device.getKeyAction(n) == -2 || Device.getKeyAction(n) == -4) {
                this.selectedIndex = (this.selectedIndex + 1) % 3;
            }
            return;
        }
        super.handleKey(n);
    }

    @Override
    public final void handlePointer(final int n, final int n2) {
        // In state 22, any touch acts as key -203.
        if (this.state == 22) {
            this.handleKey(-203);
            return;
        }
        // With the modal open, only the bottom-right third of the screen stores the score and
        // returns to the menu.
        if (this.state >= 26 && this.modalOpen) {
            if (n > 2 * Device.width / 3 && n2 > 2 * Device.height / 3) {
                this.result = this.score;
                this.canvas.returnToMenu();
            }
            return;
        }
        if (this.state != 24) {
            if (super.onPointer(n, n2)) {
                return;
            }
        }
        else if (GameSettings.getActiveSide() == 0) {
            if (n > Device.width - 80 && n2 < 80) {
                this.triggerAction(-202);
                return;
            }
        }
        else if (n > Device.width - 70 && n2 > Device.height - 70) {
            this.triggerAction(-202);
            return;
        }
        // Only state 24 passes the touch on to the menu.
        if (this.state != 24 || this.menu == null) {
            return;
        }
        this.menu.onPointerTouch(n, n2);
    }

    @Override
    public final boolean isPausable() {
        // Pausable only up to state 21 and while not locked.
        return this.state <= 21 && !this.locked;
    }
}
