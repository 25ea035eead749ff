import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScoreScreen extends GameScene
{
    protected int x;
    private int selectedIndex;
    private static Image continueImage;

    /**
     * This constructor sets titleId 93; the canvas constructor sets titleId 39. Both turn
     * Kart.assistEnabled off.
     */
    public ScoreScreen() {
        this.x = 0;
        this.selectedIndex = 0;
        this.titleId = 93;
        Kart.assistEnabled = false;
    }

    /**
     * Loaded lazily. A failure leaves it null, so the next call tries again.
     */
    public static Image getContinueImage() {
        if (ScoreScreen.continueImage == null) {
            try {
                ScoreScreen.continueImage = Image.createImage(ResourceLoader.open("/images/continue.png"));
            }
            catch (Exception ex) {}
        }
        return ScoreScreen.continueImage;
    }

    public ScoreScreen(final BowlingCanvas bowlingCanvas) {
        super(bowlingCanvas);
        this.x = 0;
        this.selectedIndex = 0;
        this.titleId = 39;
        Kart.assistEnabled = false;
    }

    @Override
    public void loadLevelData() throws IOException {
        GameScene.mode = 2;
        GameScene.hardMode = false;
        GameScene.loadStage = 1;
        if (GameScene.loadStage > 0) {
            this.showProgress = true;
        }
        this.phase = 2;
        this.showProgress = true;
        // 120000 ms. isFirstInOrder compares elapsed time to this, and drawDialog shows it as 120.
        this.limit = 120000;
        GameScene.cursorIndex = 0;
        this.x = 0;
        GameScene.elapsed = 0;
    }

    @Override
    protected final void buildView() {
        // Slot 0 is an empty image, followed by one slot per menu item.
        this.view = new GameView(this.canvas.getWidth(), this.canvas.getHeight());
        this.view.setBackground((Image)null);
        for (int i = 0; i < this.getItemCount(); ++i) {
            this.view.addPlayer(this.stage.getCar(i));
        }
        this.view.setMode((byte)0);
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
        final byte[] text = Device.getText(this.titleId);
        ((Font2) null).draw(graphics, text, n + 228 - ((Font2) null).width(text) - 5, n3 - 1);
        graphics.drawImage(image, n + 228 - image.getWidth() - 3 - 5, n3 + 25, 20);
        final int n4 = n3 + 21;
        final int n5 = n + 10;
        final byte[] text2 = Device.getText(58);
        final int width = ((Font2) null).width(text2);
        final int n6 = ((Font2) null).width(ScoreScreen.bitCursor) + 1;
        ((Font2) null).draw(graphics, text2, n5, n4);
        ((Font2) null).draw(graphics, ScoreScreen.bitCursor, n5 + width + 10, n4);
        ((Font2) null).draw(graphics, Device.getText(59), n5 + width + n6 + 10, n4);
        final int n7 = n4 + (((Font2) null).getHeight() + 5);
        ((Font2) null).draw(graphics, Device.getText(57), n5, n7);
        ((Font2) null).draw(graphics, GameScene.loadStage, n5 + width + 10, n7);
        final int n8 = n7 + (((Font2) null).getHeight() + 5);
        ((Font2) null).draw(graphics, Device.getText(165), n5, n8);
        ((Font2) null).draw(graphics, Device.getText(76 + GameScene.mode), n5 + width + 10, n8);
        final int n9 = n8 + (((Font2) null).getHeight() + 5);
        ((Font2) null).draw(graphics, Device.getText(94), n5, n9);
        final int n10 = 3 + ((Font2) null).width(this.limit / 1000);
        ((Font2) null).draw(graphics, this.limit / 1000, n5 + width + 10, n9);
        ((Font2) null).draw(graphics, Device.getText(195), n5 + width + n10 + 10, n9);
    }

    public final void drawSummary(final Graphics graphics) {
        if (ScoreScreen.continueImage == null) {
            try {
                ScoreScreen.continueImage = Image.createImage(ResourceLoader.open("/images/continue.png"));
            }
            catch (Exception ex) {}
        }
        // The score is centred; BEST is placed relative to the right edge of the score text.
        Device.textFont.draw(graphics, this.finalScore + "", (Device.width - Device.textFont.width(this.finalScore + "")) / 2, (Device.height - Device.textFont.getHeight()) / 2);
        // Needs continueImage to be non-null. It sits 20 px in from the bottom-right corner.
        graphics.drawImage(ScoreScreen.continueImage, Device.width - ScoreScreen.continueImage.getWidth() - 20, Device.height - ScoreScreen.continueImage.getHeight() - 20, 20);
        if (this.newRecord) {
            Device.labelFont.draw(graphics, "BEST", (Device.width + Device.textFont.width(this.finalScore + "")) / 2 - 20, (Device.height + Device.textFont.getHeight()) / 2 - 40);
        }
    }

    @Override
    public final boolean isFirstInOrder() {
        return this.getProgress() * 1000 <= this.limit;
    }

    @Override
    public final int getDefaultIndex() {
        return 0;
    }

    @Override
    public final int getScoreAt(final int n) {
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
        if (GameScene.gameState == 26 || GameScene.gameState == 27) {
            if (Device.gameAction(n) == -5) {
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
            else if (Device.gameAction(n) == -1 || Device.gameAction(n) == -3) {
                // Adding 3 keeps the value non-negative: from 0 it wraps to 2.
                this.selectedIndex = (this.selectedIndex + 3 - 1) % 3;
            }
            else if (Device.gameAction(n) == -2 || Device.gameAction(n) == -4) {
                this.selectedIndex = (this.selectedIndex + 1) % 3;
            }
            return;
        }
        super.handleKey(n);
    }

    @Override
    public final void handlePointer(final int n, final int n2) {
        // In state 22, any touch acts as key -203.
        if (GameScene.gameState == 22) {
            this.handleKey(-203);
            return;
        }
        // With the modal open, only the bottom-right third of the screen stores the score and
        // returns to the menu.
        if (GameScene.gameState >= 26 && this.inputAccepted) {
            if (n > 2 * Device.width / 3 && n2 > 2 * Device.height / 3) {
                GameScene.elapsed = this.finalScore;
                this.canvas.returnToMenu();
            }
            return;
        }
        if (GameScene.gameState != 24) {
            if (super.isPointerHandled(n, n2)) {
                return;
            }
        }
        else if (GameSettings.getActiveSide() == 0) {
            if (n > Device.width - 80 && n2 < 80) {
                this.handleKeyRelease(-202);
                return;
            }
        }
        else if (n > Device.width - 70 && n2 > Device.height - 70) {
            this.handleKeyRelease(-202);
            return;
        }
        // Only state 24 passes the touch on to the menu.
        if (GameScene.gameState != 24 || this.stage == null) {
            return;
        }
        this.stage.handleTouchUp(n, n2);
    }

    @Override
    public final boolean isPausable() {
        // Pausable only up to state 21 and while not locked.
        return GameScene.gameState <= 21 && !this.quitRequested;
    }
}
