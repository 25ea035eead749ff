/*
 * A GameScene for a timed session. loadLevelData fixes mode 2, stage 1 and a 120 s limit.
 * buildView creates a GameView with one player per item. drawDialog draws a centred box with
 * title, cursor, stage, mode and limit rows, and drawSummary shows the final score, the continue
 * image and a BEST marker. handleKey runs a three-entry menu in states 26 and 27, and
 * handlePointer maps touches by gameState onto keys, canvas calls or stage touches. update calls
 * super.update, then the onUpdate hook that subclasses may override.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScoreScreen extends GameScene
{
    protected int x;
    private int selectedIndex;
    /**
     * continueImage is shared and loaded lazily by both getContinueImage and drawSummary. A failed
     * load leaves it null, and the next call tries again.
     */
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
        // loadStage was just set to 1, so this test is true here.
        if (GameScene.loadStage > 0) {
            this.showProgress = true;
        }
        this.phase = 2;
        this.showProgress = true;
        // 120000 ms. isFirstInOrder compares elapsed time to this, and drawDialog shows it as 120.
        this.limit = 120000;
        GameScene.cursorIndex = 0;
        this.x = 0;
        // elapsed is reset here; handlePointer later sets it to finalScore before returning to the
        // menu.
        GameScene.elapsed = 0;
    }

    @Override
    protected final void buildView() {
        this.view = new GameView(this.canvas.getWidth(), this.canvas.getHeight());
        this.view.setBackground((Image)null);
        // Cars are taken from stage by item index, so stage must be set before buildView runs.
        for (int i = 0; i < this.getItemCount(); ++i) {
            this.view.addPlayer(this.stage.getCar(i));
        }
        this.view.setMode((byte)0);
    }

    public final void drawDialog(final Graphics graphics, final Image image) {
        // The box height is the image height plus 19, with a minimum of 115. A 60 px image gives
        // 115; a 120 px image gives 139.
        int boxHeight = 14 + image.getHeight() + 5;
        if (boxHeight < 115) {
            boxHeight = 115;
        }
        // The 228-wide box is centred, so a 240 clip width gives boxX 6. A black shadow offset by
        // 2, 2 is drawn first, then the grey box, then a dark 20 px title bar.
        final int boxX = (graphics.getClipWidth() - 228) / 2;
        final int boxY = (graphics.getClipHeight() - boxHeight) / 2;
        graphics.setColor(0);
        graphics.fillRect(boxX + 2, boxY + 2, 228, boxHeight);
        graphics.setColor(14540253);
        graphics.fillRect(boxX, boxY, 228, boxHeight);
        graphics.setColor(4473924);
        graphics.fillRect(boxX, boxY, 228, 20);
        final int titleY = boxY + 3;
        final byte[] title = Device.getText(this.titleId);
        // The title is right-aligned 5 px inside the box; the image is right-aligned 8 px inside,
        // 25 px below the title row.
        Font2.draw(graphics, title, boxX + 228 - Font2.width(title) - 5, titleY - 1);
        graphics.drawImage(image, boxX + 228 - image.getWidth() - 3 - 5, titleY + 25, Graphics.TOP | Graphics.LEFT);
        final int cursorRowY = titleY + 21;
        final int textX = boxX + 10;
        final byte[] label = Device.getText(58);
        final int labelWidth = Font2.width(label);
        // Every value column starts at labelWidth + 10, measured from text 58 only. Rows are
        // spaced by the font height plus 5.
        final int cursorWidth = Font2.width(ScoreScreen.bitCursor) + 1;
        Font2.draw(graphics, label, textX, cursorRowY);
        Font2.draw(graphics, ScoreScreen.bitCursor, textX + labelWidth + 10, cursorRowY);
        Font2.draw(graphics, Device.getText(59), textX + labelWidth + cursorWidth + 10, cursorRowY);
        final int stageRowY = cursorRowY + (Font2.getHeight() + 5);
        Font2.draw(graphics, Device.getText(57), textX, stageRowY);
        Font2.draw(graphics, GameScene.loadStage, textX + labelWidth + 10, stageRowY);
        final int modeRowY = stageRowY + (Font2.getHeight() + 5);
        Font2.draw(graphics, Device.getText(165), textX, modeRowY);
        // The mode name is text 76 + mode, so mode 2 shows text 78.
        Font2.draw(graphics, Device.getText(76 + GameScene.mode), textX + labelWidth + 10, modeRowY);
        final int limitRowY = modeRowY + (Font2.getHeight() + 5);
        Font2.draw(graphics, Device.getText(94), textX, limitRowY);
        // The limit is shown in seconds, 120000 / 1000 = 120, followed by text 195 after a 3 px
        // gap.
        final int limitWidth = 3 + Font2.width(this.limit / 1000);
        Font2.draw(graphics, this.limit / 1000, textX + labelWidth + 10, limitRowY);
        Font2.draw(graphics, Device.getText(195), textX + labelWidth + limitWidth + 10, limitRowY);
    }

    public final void drawSummary(final Graphics graphics) {
        if (ScoreScreen.continueImage == null) {
            try {
                ScoreScreen.continueImage = Image.createImage(ResourceLoader.open("/images/continue.png"));
            }
            catch (Exception ex) {}
        }
        Device.textFont.draw(graphics, this.finalScore + "", (Device.width - Device.textFont.width(this.finalScore + "")) / 2, (Device.height - Device.textFont.getHeight()) / 2);
        graphics.drawImage(ScoreScreen.continueImage, Device.width - ScoreScreen.continueImage.getWidth() - 20, Device.height - ScoreScreen.continueImage.getHeight() - 20, Graphics.TOP | Graphics.LEFT);
        if (this.newRecord) {
            // BEST is placed 20 px left of the score's right edge and 40 px above the score's
            // bottom.
            Device.labelFont.draw(graphics, "BEST", (Device.width + Device.textFont.width(this.finalScore + "")) / 2 - 20, (Device.height + Device.textFont.getHeight()) / 2 - 40);
        }
    }

    @Override
    public final boolean isFirstInOrder() {
        // With limit 120000, a progress of 120 or less passes, and 121 fails.
        return this.getProgress() * 1000 <= this.limit;
    }

    @Override
    public final int getDefaultIndex() {
        return 0;
    }

    @Override
    public final int getScoreAt(final int storage) {
        return 0;
    }

    @Override
    public final void update(final float delta) {
        super.update(delta);
        this.onUpdate();
    }

    protected void onUpdate() {
    }

    @Override
    public final void handleKey(final int n) {
        // In states 26 and 27, keys are handled here and never reach super.handleKey.
        if (GameScene.gameState == 26 || GameScene.gameState == 27) {
            // Action -5 triggers the selected entry: 0 starts a session, 1 restarts the level, and
            // 2 returns to the menu.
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
                // Adding 3 before subtracting keeps the index non-negative, so moving up from 0
                // wraps to 2.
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
        // In state 22 any touch becomes key -203.
        if (GameScene.gameState == 22) {
            this.handleKey(-203);
            return;
        }
        if (GameScene.gameState >= 26 && this.inputAccepted) {
            // Only the bottom-right third of the screen acts; on 240x320 that means x over 160 and
            // y over 213.
            if (n > 2 * Device.width / 3 && n2 > 2 * Device.height / 3) {
                GameScene.elapsed = this.finalScore;
                this.canvas.returnToMenu();
            }
            return;
        }
        // States other than 24 offer the touch to super.isPointerHandled; if it is not handled,
        // the check below returns because the state is not 24.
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
        if (GameScene.gameState != 24 || this.stage == null) {
            return;
        }
        this.stage.handleTouchUp(n, n2);
    }

    @Override
    public final boolean isPausable() {
        // The scene can be paused only up to state 21, and only while no quit is requested.
        return GameScene.gameState <= 21 && !this.quitRequested;
    }
}
