/*
 * Drives the end-of-game screen in two passes: renderSprites draws the 3D background and button
 * sprites through the game's renderer, and paint draws 2D content on top, either the help page or
 * the statistics page. Key and pointer input change the shared flags helpVisible, gameOverVisible
 * and hasMore. These flags decide what both passes draw and which game action a press triggers.
 * hasMore is set by show and hide, and it chooses between resuming with a restart button and
 * starting over with a cup button. updateAnimation has to run each frame for the selected button
 * to pulse.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

public final class GameOverLayer extends BaseScreen {

    private BowlingCanvas game = null;
    private Sprite playButton = null;
    private Sprite exitButton = null;
    private Sprite restartButton = null;
    private Sprite cupSprite = null;
    private Sprite jollyBoxSprite = null;
    /**
     * One Transform serves every sprite in renderSprites and is reset with setIdentity before each
     * one, so no scale or offset carries from one button to the next.
     */
    private Transform transform = null;
    /**
     * animPhase grows without bound; pulseScale swings between 0.95 and 1.05 and is cubed for the
     * smaller buttons.
     */
    private float animPhase = 0;
    private float pulseScale = 0.0f;
    /**
     * Index of the pulsing button in renderSprites: 0 play, 1 exit, 2 restart or cup, 3 jollybox.
     */
    private int selectedIndex = 0;
    private boolean hasMore = false;
    /**
     * lastInputTime and lastKey together drop a repeated key that arrives within 30 ms.
     */
    private long lastInputTime = 0;
    private int lastKey = -1;
    private ConfirmScreen helpScreen = null;
    /**
     * helpVisible takes priority over gameOverVisible in paint and handleKey, but handlePointer
     * checks gameOverVisible first.
     */
    private boolean helpVisible = false;
    private boolean gameOverVisible = false;

    public GameOverLayer(BowlingCanvas gameCanvas) {
        this.game = gameCanvas;
        loadTextures();
    }

    public final void loadTextures() {
        Engine.ensureEffects();
        // Width picks the texture set: 240 gives "_m.png", 160 or less keeps "_l.png", and
        // anything over 400 gives "_h.png".
        String suffix = "_l.png";
        if (Device.screenWidth > 400) {
            suffix = "_h.png";
        } else if (Device.screenWidth > 160) {
            suffix = "_m.png";
        }
        // If one Sprite constructor throws, the sprites after it in this block stay null, but the
        // transform and help screen below are still created.
        try {
            playButton = new Sprite("/tex/play" + suffix);
            exitButton = new Sprite("/tex/exit" + suffix);
            restartButton = new Sprite("/tex/restart" + suffix);
            cupSprite = new Sprite("/tex/cup" + suffix);
            jollyBoxSprite = new Sprite("/tex/jollybox" + suffix);
        } catch (Exception e) {
            e.printStackTrace();
        }

        transform = new Transform();
        helpScreen = new ConfirmScreen(null);
    }

    public final void show() {
        setHasMore(true);
    }

    public final void hide() {
        setHasMore(false);
    }

    public final void updateAnimation(float elapsedTime) {
        // The phase advances 3 per unit of elapsed time while the play button is selected and 10
        // otherwise, so the smaller buttons pulse faster.
        animPhase += elapsedTime 
                * (selectedIndex == 0 ? 3.0f : 10.0f);
        // At animPhase π/2 this gives 1.05, which cubes to about 1.158 for the other buttons; at
        // the trough 0.95 cubes to about 0.857.
        pulseScale = 1.0f 
                + ((float) Math.sin(animPhase)) * 0.05f;
        Math.sin(animPhase * 2.457f);
    }

    public final void renderSprites() {
        game.getRenderer().setViewport(Device.screenWidth,
                Device.screenHeight);
        Engine.effects.renderFill(game.getRenderer());
        // The background fill is drawn even for the statistics page, and then the method stops so
        // paint can put the text over the fill.
        if (gameOverVisible) {
            return;
        }
        transform.setIdentity();
        // The base scale is 0.8 of a quarter of the shorter side, which is 48 on a 240x320 screen;
        // the play button gets no translation.
        float scale = (Device.screenWidth > Device.screenHeight ? Device.screenHeight / 4.0f : Device.screenWidth / 4.0f) * 0.8f;
        transform.postScale(scale * (selectedIndex == 0 ? pulseScale : 1.0f),
                scale * (selectedIndex == 0 ? pulseScale : 1.0f), 1.0f);
        playButton.draw(game.getRenderer(), transform);
        transform.setIdentity();
        scale = (Device.screenWidth > Device.screenHeight ? Device.screenHeight / 4.0f : Device.screenWidth / 4.0f) * 0.8f;
        // Exit uses 0.3 of the base, 14.4 on 240x320. Its offset of half the screen minus three
        // scales and plus 1.5 scales is (76.8, -138.4), towards the +x, -y corner. Its y scale is
        // halved, so it is twice as wide as tall.
        scale *= 0.3f;
        transform.postTranslate(Device.screenWidth / 2.0f
                        - scale * 2.0f * 1.5f,
                -Device.screenHeight / 2.0f + scale * 1.5f,
                0.0f);
        transform.postScale(scale * (selectedIndex == 1 ? pulseScale * pulseScale * pulseScale : 1.0f),
                (scale / 2.0f) * (selectedIndex == 1 ? pulseScale * pulseScale * pulseScale : 1.0f), 1.0f);
        exitButton.draw(game.getRenderer(),
                transform);
        // With hasMore the restart sprite uses 0.175 of the base, otherwise the cup uses 0.205.
        // Both sit three scales in from the -x, -y corner, for example restart at (-94.8, -134.8)
        // on 240x320.
        if (hasMore) {
            transform.setIdentity();
            scale = (Device.screenWidth > Device.screenHeight ?Device.screenHeight / 4.0f
                            :Device.screenWidth / 4.0f) * 0.8f * 0.175f;
            transform.postTranslate(-Device.screenWidth / 2.0f + scale * 2.0f * 1.5f,
                    -Device.screenHeight / 2.0f + scale * 2.0f * 1.5f,
                    0.0f);
            transform.postScale(scale * (selectedIndex == 2 ? pulseScale * pulseScale * pulseScale : 1.0f),
                    scale * (selectedIndex == 2 ? pulseScale * pulseScale * pulseScale : 1.0f),
                    1.0f);
            restartButton
                    .draw(game.getRenderer(), transform);
        } else { 
            transform.setIdentity();
            scale = (Device.screenWidth > Device.screenHeight ? Device.screenHeight / 4.0f
                            :Device.screenWidth / 4.0f) * 0.8f * 0.205f;
            transform.postTranslate(-Device.screenWidth / 2.0f + scale * 2.0f * 1.5f,
                    -Device.screenHeight / 2.0f + scale * 2.0f * 1.5f,
                    0.0f);
            transform.postScale(scale * (selectedIndex == 2 ? pulseScale * pulseScale * pulseScale : 1.0f),
                    scale * (selectedIndex == 2 ? pulseScale * pulseScale * pulseScale : 1.0f),
                    1.0f);
            cupSprite.draw(game.getRenderer(), transform);
        }
        // The jollybox uses 0.085 of the base, 4.08 on 240x320. The corner offset is negated,
        // giving (79.2, 143.68) in the +x, +y corner, and its x scale is four times its y scale.
        transform.setIdentity();
        scale = (Device.screenWidth > Device.screenHeight ? Device.screenHeight / 4.0f
                        :Device.screenWidth / 4.0f) * 0.8f * 0.085f;
        transform.postTranslate(
                -(-Device.screenWidth / 2.0f + scale * 8.0f + scale * 4.0f * 0.5f),
                -(-Device.screenHeight / 2.0f + scale * 2.0f + scale * 4.0f * 0.5f),
                0.0f);
        transform.postScale(scale * (selectedIndex == 3 ? pulseScale * pulseScale * pulseScale : 1.0f) * 4.0f,
                scale * (selectedIndex == 3 ? pulseScale * pulseScale * pulseScale : 1.0f),
                1.0f);
        jollyBoxSprite.draw(game.getRenderer(), transform);
    }

    /**
     * Rounds halves upward, so 87.5 gives 88 and 87.4 gives 87; paint uses it for the average
     * score.
     */
    private static int roundToInt(float input) {
        if (input - Math.floor(input) < 0.5) {
            return (int) Math.floor(input);
        } else return (int) Math.floor(input) + 1;
    }

    public final void paint(Graphics graphics) {
        // The help page replaces everything else this method would draw.
        if (helpVisible) {
            helpScreen.paint(graphics, 0, 0);
            return;
        }

        if (gameOverVisible) {
            // The continue image is anchored 20 pixels in from the bottom-right corner.
            graphics.drawImage(ScoreScreen.getContinueImage(),
                    Device.screenWidth - ScoreScreen.getContinueImage().getWidth() - 20,
                    Device.screenHeight - ScoreScreen.getContinueImage()
                    .getHeight() - 20, Graphics.TOP | Graphics.LEFT);
            int average = 0;
            // Zero games gives 0 instead of dividing by zero; otherwise, for example, 350 points
            // over 4 games is 87.5 and rounds to 88.
            average = GameSettings.gamesPlayed == 0 ? 0 : GameOverLayer.roundToInt((float) GameSettings.totalScore / GameSettings.gamesPlayed);

            // Screens wider than 400 get 65-pixel margins and "**" between sentences; narrower
            // ones get 5-pixel margins and a single space.
            if (Device.screenWidth > 400) {
                Device.font.drawWrappedText(
                        graphics,
                        "YOUR BEST SCORE IS " + GameSettings.bestScore + ".**YOU PLAYED " + GameSettings.gamesPlayed + " GAMES AND SCORED " + GameSettings.totalScore
                        + " POINTS, WHICH MEANS YOUR AVERAGE SCORE IS " + average + ".**YOU GOT " + GameSettings.strikeCount + " STRIKES AND " + GameSettings.spareCount + " SPARES.",
                        65,
                        65,
                        (Device.screenWidth - 130));
            }
            else {
                Device.font.drawWrappedText(
                        graphics,
                        "YOUR BEST SCORE IS " + GameSettings.bestScore + ". YOU PLAYED " + GameSettings.gamesPlayed + " GAMES AND SCORED " + GameSettings.totalScore
                        + " POINTS, WHICH MEANS YOUR AVERAGE SCORE IS " + average + ". YOU GOT " + GameSettings.strikeCount + " STRIKES AND " + GameSettings.spareCount + " SPARES.",
                        5,
                        5,
                        Device.screenWidth - 10);
            }
        }
    }

    public final void paintOverlay(Graphics graphics) {
    }

    protected final void onKeyReleased(int keyCode) {
    }

    protected final void handleKey(int keyValue) {
        // lastKey and lastInputTime are only updated after the help branch, so presses on the help
        // page do not restart this 30 ms window.
        if (keyValue == this.lastKey
                && (System.currentTimeMillis() - lastInputTime) < 30) {
            return;
        }
        // While help shows, action 2 from the help screen closes it. Otherwise only key 13, key 10
        // and game actions -7, -6 and -5 do anything, and every other key is swallowed.
        if (helpVisible) {
            if (helpScreen.getAction() == 2) {
                System.out.println("Close");
                helpVisible = false;
                return;
            }
            if (!(keyValue != 13 && keyValue != 10
                    && Device.gameAction(keyValue) != -7
                    && Device.gameAction(keyValue) != -6
                    && Device.gameAction(keyValue) != -5)) {
                // Reaching the inner test means the key is game action -6. It starts level one and
                // closes help only when the speed limit is zero or below. Keys 13 and 10 and game
                // actions -7 and -5 go to the else branch and open the store URL, leaving help
                // open.
                if (keyValue != 13 && keyValue != 10
                        && Device.gameAction(keyValue)
                        != -7 && Device.gameAction(keyValue)
                        != -5) {
                    if (Device.gameAction(keyValue) == -6
                            && GameSettings.getSpeedLimit() <= 0.0f) {
                        GameSettings.clearCachedImage();
                        this.game.startLevelOne();
                        helpVisible = false;
                        return;
                    }
                } else {
                    GameSettings.openStoreUrl();
                    return;
                }
            }
            return;
        }
        lastInputTime = System.currentTimeMillis();
        this.lastKey = keyValue;
        int action;
        // Up, left, down and right are ignored entirely.
        if ((action = Device.keyType(keyValue)) != Canvas.UP) {
            if (action != Canvas.LEFT) {
                if (action != Canvas.DOWN) {
                    if (action != Canvas.RIGHT) {
                        // Only key 13, key 10 and game actions -5, -7 and -6 act; any other key
                        // returns here.
                        if (keyValue != 13 && keyValue != 10
                                && Device.gameAction(keyValue)
                                != -5 && Device.gameAction(keyValue)
                                != -7 && Device.gameAction(keyValue)
                                != -6) {
                            return;
                        }
                        // On the statistics page any of these keys closes it and moves the
                        // selection back to the play button.
                        if (gameOverVisible) {
                            selectedIndex = 0;
                            gameOverVisible = false;
                        } else if (!(keyValue == 13 || keyValue == 10
                                || Device.gameAction(keyValue) == -5)) {
                            if (Device.gameAction(keyValue) == -7) {
                                this.game.shutdown();
                            } else if (Device.gameAction(keyValue) == -6) {
                                if (hasMore) {
                                    this.game.restartLevel();
                                } else {
                                    selectedIndex = 0;
                                    gameOverVisible = true;
                                }
                            }
                        } else if (hasMore) {
                            this.game.resumeGame();
                        } else {
                            this.game.startLevelOne();
                        }
                        return;
                    }
                }
            }
        }
    }

    private void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        // Without hasMore the selection falls back to the play button.
        if (!this.hasMore) selectedIndex = 0;
    }

    /**
     * The help page is the ConfirmScreen notice: the sponsor text, or the failure text with CLOSE
     * once an upload fails. Retry, a finished upload and the SMS prompt open it.
     */
    public final void showRetry() {
        helpVisible = true;
    }

    public final void onScoreUploaded() {
        helpVisible = true;
    }

    public final void showPrompt() {
        helpVisible = true;
    }

    public final void hidePrompt() {
        helpVisible = false;
    }

    public final void onSmsConfirmed() {
        helpVisible = false;
    }

    public final boolean isPointerHandled(int x, int y) {
        return false;
    }

    public final void handlePointer(int x, int y) {
        // On the statistics page a tap below the top third closes it. Taps in the top third only
        // move the selection to column 0, 1 or 2 and leave the page open.
        if (gameOverVisible) {
            if (y > Device.screenHeight / 3) {
                selectedIndex = 0;
                gameOverVisible = false;
            } else if (x < Device.screenWidth / 3) {
                selectedIndex = 0;
            } else if (x > (2 * Device.screenWidth) / 3) {
                selectedIndex = 2;
            } else {
                selectedIndex = 1;
            }
            return;
        }
        // Any tap while help shows only closes it.
        if (helpVisible) {
            helpVisible = false;
            return;
        }
        // In the right third, the bottom third shuts down and the top quarter opens the more-games
        // link, with any exception swallowed. The band between them falls through to the checks
        // below.
        if ((float) x > (float) (2 * Device.screenWidth) / 3.0f) {
            if ((float) y > (float) (2 * Device.screenHeight) / 3.0f) {
                this.game.shutdown();
                return;
            }
            if ((float) y < (float) Device.screenHeight / 4.0f) {
                try {
                    DR.self.platformRequest(GameSettings.moregameAds);
                } catch (Exception e) {
                }
                return;
            }
        }
        // The left third of the bottom third matches game action -6: restart when hasMore is set,
        // otherwise open the statistics page.
        if ((float) x < (float) Device.screenWidth / 3.0f
                && (float) y > (float) (2 * Device.screenHeight) / 3.0f) {
            if (hasMore) {
                this.game.restartLevel();
            } else {
                selectedIndex = 0;
                gameOverVisible = true;
            }
            return;
        }
        // The remaining taps act only inside a centred square whose side is the shorter screen
        // dimension. For 320x240 that is x between 40 and 280. For 240x320 it is y between 40 and
        // 280, which also catches the right-third middle band. Taps outside the square do nothing.
        if (Device.screenWidth > Device.screenHeight) {
            if (y > 0 && y < Device.screenHeight
                    && (float) x > (float) (Device.screenWidth - Device.screenHeight) / 2.0f
                    && (float) x < (float) (Device.screenWidth + Device.screenHeight) / 2.0f) {
                if (hasMore) {
                    this.game.resumeGame();
                } else {
                    this.game.startLevelOne();
                }
            }
        } else {
            if (x > 0 && x < Device.screenWidth
                    && (float) y > (float) (Device.screenHeight - Device.screenWidth) / 2.0f
                    && (float) y < (float) (Device.screenHeight + Device.screenWidth) / 2.0f) {
                if (hasMore) {
                    this.game.resumeGame();
                } else {
                    this.game.startLevelOne();
                }
            }
        }
    }

}
