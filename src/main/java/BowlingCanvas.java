/*
 * Runs the game's main canvas: startGame builds the renderer, frame timer and menu scene, then
 * starts a thread whose run loop ticks the timer, decays the static effect timers, updates the
 * active scene or the ScreenManager dialogs, and draws and flushes a frame. Two scene slots are
 * kept: menuScene, which is rebuilt as a GameOverLayer, and currentScene, the screen most recently
 * started. activeScene points at whichever of them gets updates, input and drawing. Each scene
 * switch first sets activeScene to null so the loop and input handlers skip it, builds and starts
 * the new scene, ticks the timer, and only then assigns activeScene. A flag-driven SMS code flow
 * and a score upload share the same dialog machinery, and in sideways orientation menu-side
 * screens are drawn through a rotated buffer with touch points remapped to match.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

public final class BowlingCanvas extends GameCanvas implements Runnable
{
    /**
     * The game loop repeats only while this is true; shutdown clears it, and the loop then exits
     * after its current pass.
     */
    private boolean     running = false;
    private Graphics2   renderer = null;
    private FrameTimer  frameTimer = null;
    private GameScene   currentScene = null;
    private BaseScreen  menuScene = null;
    /**
     * Receives updates, input and drawing. It is null during scene switches, and every use in the
     * loop and in the input handlers checks for that first.
     */
    private BaseScreen  activeScene = null;
    private Thread      gameThread = null;
    /**
     * While set between passes, run sleeps 2 s per pass and does nothing else; the scene switch
     * methods set it while a new scene is built and clear it afterwards.
     */
    private boolean     paused = false;
    private Graphics    graphics = null;
    /**
     * When true, scene switches keep the existing menu scene instead of releasing and rebuilding
     * it, and returnToMenu leaves activeScene null and does not update the best record.
     */
    private boolean     reloading = false;
    /**
     * Records the last mode started: 0 by startLevelOne and recreateScenes, 1 by startModeOne, 2
     * by startSecondMode, 3 by startShop. restartLevel branches on it.
     */
    private int         pendingSceneType = 0;
    /**
     * Shared counter; while it is above zero, scene and dialog drawing is suppressed and a
     * download icon is drawn in its place.
     */
    public static volatile int downloadsInProgress = 0;
    /**
     * keyPressed drops every key while this is set; the restart, reload, return and menu rebuild
     * methods hold it during their work.
     */
    private boolean     busy = false;
    public static String statusText = "";
    public static float hitFlashTimer = 0.0f;
    public static float shakeTimer = 0.0f;
    private boolean     ready = false;
    /**
     * SMS code flow state: awaitingReply captures keys and blocks touches, replyReceived asks the
     * loop to open a dialog on its next pass, and replyConfirmed marks the second stage after the
     * code matched.
     */
    private boolean     awaitingReply = false;
    private boolean     replyReceived = false;
    private boolean     replyConfirmed = false;
    private String      smsBody = null;
    private String      smsNumber = null;
    private String      smsToken = null;
    /**
     * Allocated with width and height swapped relative to the screen clip, so that rotating it by
     * 90 degrees fills the screen.
     */
    private Image       rotatedBuffer = null;
    /**
     * Set by pauseToMenu; in game state 25 with a nonzero side setting it switches the 3D pass to
     * render into offscreenBuffer.
     */
    private boolean     returnedToMenu = false;
    private Image       offscreenBuffer = null;
    /**
     * Guards renderFrame against re-entry, because redrawCanvas can draw outside the loop's own
     * timing.
     */
    private boolean     drawing = false;
    public static float bounceOffset = 0.0f;
    public static float scrollOffset = 0.0f;
    /**
     * resetShake starts a 5 second cycle; run then moves shakeOffsetY while the duration counts
     * down to zero.
     */
    private static float shakeDuration = 0.0f;
    private static float shakeOffsetY = -40.0f;
    private static Image downloadIcon = null;

    public BowlingCanvas()
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them for polling.
        super(false);
    }

    public final Graphics2 getRenderer()
    {
        return renderer;
    }

    public final Graphics getScreenGraphics()
    {
        return graphics;
    }

    /**
     * Restarts the shake cycle at full length from an offset of -40. The value of amount does not
     * affect the result.
     */
    public static void resetShake(int amount)
    {
        shakeDuration = 5.0f;
        shakeOffsetY = -40.0f;
    }

    private void renderFrame()
    {
        // A call that arrives while a frame is still being drawn returns without drawing anything.
        if (drawing)
            return;

        graphics.setClip(0, 0, getWidth(), getHeight());
        // The screen Graphics is kept here because the graphics field may be swapped for the
        // rotated buffer below; it is restored at the end of the method.
        Graphics screen = graphics;
        drawing = true;
        // The renderer is resized to the canvas on every frame, and again below if the device size
        // has changed.
        resizeScene(getWidth(), getHeight());

        // Sideways orientation: draw into a rotated off-screen buffer first
        if (GameSettings.getSide() % 2 == 1 && activeScene != currentScene)
        {
            // A new buffer is allocated only when the current one's width no longer matches the
            // clip height, i.e. after a size or orientation change.
            if (rotatedBuffer == null || rotatedBuffer.getWidth() != graphics.getClipHeight())
                rotatedBuffer = Image.createImage(graphics.getClipHeight(), graphics.getClipWidth());

            // From here on, everything drawn through the graphics field lands in the rotated
            // buffer instead of on the screen.
            graphics = rotatedBuffer.getGraphics();
        }

        // Device.width and Device.height follow the real canvas size, and other code uses them to
        // position soft keys and the download icon.
        if (getHeight() != Device.height || getWidth() != Device.width)
        {
            Device.height = getHeight();
            Device.width = getWidth();
            resizeScene(getWidth(), getHeight());
        }

        // The background is drawn only when no dialog is showing, no SMS reply is awaited and no
        // download is running.
        if (activeScene != null && (!ScreenManager.isActive() || !ScreenManager.isShowing()) && !awaitingReply && downloadsInProgress == 0)
            activeScene.drawBackground(graphics);

        // In game state 25 with a nonzero side setting, the 3D pass is skipped unless
        // returnedToMenu is set.
        if (GameScene.gameState != 25 || returnedToMenu || GameSettings.getSide() == 0)
        {
            try
            {
                // In that state the 3D pass renders into a screen-sized off-screen image, which is
                // later drawn rotated onto the current target.
                if (GameScene.gameState == 25 && returnedToMenu && GameSettings.getSide() != 0)
                {
                    if (offscreenBuffer == null)
                        offscreenBuffer = Image.createImage(graphics.getClipWidth(), graphics.getClipHeight());

                    renderer.render(offscreenBuffer.getGraphics());
                }
                else
                {
                    renderer.render(graphics);
                }

                // Only one sprite pass runs per frame: the game scene's in state 25 with a nonzero
                // side, the active scene's when it is the game scene, otherwise the menu's,
                // followed by any open dialog.
                if (GameScene.gameState == 25 && GameSettings.getSide() != 0 && downloadsInProgress == 0)
                    currentScene.renderSprites();
                else if (activeScene != null && activeScene == currentScene && downloadsInProgress == 0)
                    activeScene.renderSprites();
                else
                {
                    if (activeScene != null && downloadsInProgress == 0 && (!ScreenManager.isActive() || !ScreenManager.isShowing()))
                        activeScene.renderSprites();

                    if (ScreenManager.isActive() && downloadsInProgress == 0)
                        ScreenManager.processDialog();
                }
            }
            catch (Exception e)
            {
                logError(e);
            }
            finally
            {
                // endFrame runs even when rendering throws, so each started frame is closed before
                // the 2D overlays are painted.
                renderer.endFrame();
            }
        }

        // Transform 6 is Sprite.TRANS_ROT270, which rotates the off-screen 3D image by 270 degrees
        // as it is drawn.
        if (GameScene.gameState == 25 && returnedToMenu && GameSettings.getSide() != 0)
            graphics.drawRegion(offscreenBuffer, 0, 0, offscreenBuffer.getWidth(), offscreenBuffer.getHeight(), 6, 0, 0, Graphics.TOP | Graphics.LEFT);

        // When the game scene is active it paints alone. Otherwise pending screens paint first,
        // then the menu if no dialog is showing, then the active dialog on top.
        if (activeScene != null && activeScene == currentScene && !awaitingReply && downloadsInProgress == 0)
            activeScene.paint(graphics);
        else
        {
            if (!ScreenManager.isActive() && ScreenManager.hasPending())
                ScreenManager.paint(graphics);

            if (activeScene != null && (!ScreenManager.isActive() || !ScreenManager.isShowing()) && !awaitingReply && downloadsInProgress == 0)
                activeScene.paint(graphics);

            if (ScreenManager.isActive() && downloadsInProgress == 0)
                ScreenManager.paint(graphics);
        }

        // Soft key labels are drawn 28 px above the bottom edge while the SMS code prompt waits
        // for the player.
        if (awaitingReply && !replyReceived && downloadsInProgress == 0)
        {
            Theme.getSoftKeys().setLeft(Theme.leftLabel, -6);
            Theme.getSoftKeys().setRight(Theme.rightLabel, -7);
            Theme.drawSoftKeys(graphics, 0, Device.height - 28);
        }

        // The icon is loaded once and drawn 20 px in from the bottom-right corner.
        if (downloadsInProgress > 0)
        {
            if (downloadIcon == null)
            {
                try
                {
                    downloadIcon = Image.createImage(ResourceLoader.open("/images/downloading.png"));
                }
                catch (Exception e)
                {
                }
            }

            graphics.drawImage(downloadIcon, Device.width - downloadIcon.getWidth() - 20, Device.height - downloadIcon.getHeight() - 20, Graphics.TOP | Graphics.LEFT);
        }

        // Copy the rotated buffer back onto the screen
        if (GameSettings.getSide() % 2 == 1 && activeScene != currentScene)
        {
            try
            {
                // Transform 5 is Sprite.TRANS_ROT90. It turns the swapped-size buffer back to
                // screen size, and any failure skips only this copy.
                screen.drawRegion(rotatedBuffer, 0, 0, rotatedBuffer.getWidth(), rotatedBuffer.getHeight(), 5, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            catch (Exception e)
            {
            }
        }

        // The screen Graphics is restored and the re-entry guard cleared, so later input mapping
        // and draws use the real screen.
        graphics = screen;
        drawing = false;
    }

    /**
     * Draws and flushes one frame right away instead of waiting for the loop; recreateScenes uses
     * it before tearing scenes down.
     */
    public static void redrawCanvas()
    {
        DR.m_pCanvas.renderFrame();
        DR.m_pCanvas.flushGraphics();
    }

    public final void run()
    {
        while (running)
        {
            // While paused, each pass only sleeps 2 s, and the frame timer is not ticked. The
            // scene switch methods tick it themselves before reactivating a scene.
            if (paused)
            {
                try
                {
                    Thread.sleep(2000L);
                    Thread.yield();
                }
                catch (Exception e)
                {
                }

                continue;
            }

            try
            {
                frameTimer.tick();

                // The SMS methods only set replyReceived. The matching dialog is opened here on
                // the loop thread, 67 before confirmation and 69 after, and the flag is cleared so
                // it fires once.
                if (replyReceived && !ScreenManager.isActive())
                {
                    ScreenManager.setActive(true);

                    if (!replyConfirmed)
                        ScreenManager.openDialog(67);
                    else
                        ScreenManager.showMessage(69);

                    ScreenManager.setBlocking(false);
                    replyReceived = false;
                }

                // frameTime is in milliseconds; a 40 ms frame gives dt = 0.04 s.
                float dt = frameTimer.frameTime / 1000.0f;

                // Worked cycle: while the duration falls from 5 to 4.5, the offset rises at 80 per
                // second, 80 × 0.5 = 40, from -40 to 0. It then holds at 0 until 0.5 remains, and
                // falls back toward -40 over the last half second.
                if (shakeDuration > 0.0f)
                {
                    if (shakeDuration > 4.5f)
                        shakeOffsetY += 80.0f * dt;
                    else if (shakeDuration < 0.5f)
                        shakeOffsetY -= 80.0f * dt;
                    else
                        shakeOffsetY = 0.0f;

                    shakeDuration -= dt;

                    if (shakeDuration < 0.0f)
                        shakeDuration = 0.0f;
                }

                // Both effect timers count down in seconds and are clamped at zero so they never
                // go negative.
                if (hitFlashTimer > 0.0f)
                {
                    hitFlashTimer -= dt;

                    if (hitFlashTimer < 0.0f)
                        hitFlashTimer = 0.0f;
                }

                if (shakeTimer > 0.0f)
                {
                    shakeTimer -= dt;

                    if (shakeTimer < 0.0f)
                        shakeTimer = 0.0f;
                }

                // bounceOffset moves toward zero at 2 units per second from either side and is
                // clamped so it cannot overshoot. For example, -0.1 with dt 0.04 becomes -0.02,
                // and the next such step stops at 0.
                if (0.0f > bounceOffset)
                {
                    bounceOffset += dt * 2.0f;

                    if (bounceOffset > 0.0f)
                        bounceOffset = 0.0f;
                }
                else if (0.0f < bounceOffset)
                {
                    bounceOffset -= dt * 2.0f;

                    if (bounceOffset < 0.0f)
                        bounceOffset = 0.0f;
                }

                if (activeScene != null && !ScreenManager.isActive() && !awaitingReply)
                {
                    // When the game scene is in state 24 past progress 2 and a frame took over a
                    // second, the scene is not updated; checkBackPress pauses to the menu instead.
                    if (activeScene == currentScene && GameScene.getGameState() == 24 && currentScene.getProgress() > 2.0f && dt > 1.0f)
                        checkBackPress();
                    else
                    {
                        activeScene.update(dt);
                        activeScene.advance();
                        ScreenManager.update(dt);
                    }
                }
                else
                {
                    // Dialogs keep animating while they are open or while an SMS reply is awaited,
                    // even though the scene is frozen.
                    ScreenManager.update(dt);
                }

                // A pause set by a scene switch during this pass skips drawing this frame.
                if (!paused)
                {
                    renderFrame();
                    flushGraphics();
                }

                // Any pause set during this pass is cleared here, so only a pause set between
                // passes reaches the 2 s sleep branch.
                paused = false;
                // The short sleep and yield give the input and scene switch threads a chance to
                // run between frames.
                Thread.sleep(1L);
                Thread.yield();
            }
            catch (Exception e)
            {
                // Exceptions are logged and the loop continues with the next frame.
                logError(e);
            }
        }

        // Settings are saved through shutdown before DR.die() runs.
        shutdown();
        DR.die();
    }

    private static void logError(Exception e)
    {
        System.out.println(e.getMessage());
        System.out.println(e);
        e.printStackTrace();
    }

    /**
     * In sideways orientation on a menu-side screen, width and height are swapped so the device
     * size matches the rotated buffer.
     */
    public final void sizeChangedMainApp(int w, int h)
    {
        if (GameSettings.getSide() % 2 == 1 && activeScene != currentScene)
        {
            Device.setSize(h, w);
            resizeScene(h, w);
        }
        else
        {
            Device.setSize(w, h);
            resizeScene(w, h);
        }
    }

    /**
     * Pausable scenes use resizeTo; all other scenes call resize with 70.0f as a third argument.
     */
    private void resizeScene(int w, int h)
    {
        if (activeScene != null && activeScene.isPausable())
            renderer.resizeTo(w, h);
        else
            renderer.resize(w, h, 70.0f);
    }

    /**
     * Order matters here: graphics must exist before sizeChanged reads its clip, and the menu
     * scene must exist before the thread starts so the first pass has an activeScene.
     */
    public final void startGame()
    {
        try
        {
            DR.self.getAppProperty("Key");
        }
        catch (Exception e)
        {
        }

        running = true;
        Device.init(this);
        renderer = new Graphics2();
        // numTextureUnits is a standard M3G property, and its value is an Integer.
        Device.textureUnits = (Integer)Graphics3D.getProperties().get("numTextureUnits");
        setFullScreenMode(true);
        graphics = getGraphics();
        frameTimer = new FrameTimer();
        // This direct call counts as the first size notification in sizeChanged's counter.
        sizeChanged(graphics.getClipWidth(), graphics.getClipHeight());
        createMenuScene();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Selects a row of Device.smsTable by the SMS center number's prefix. Column 0 is the prompt
     * message, column 1 the number and column 2 the body.
     */
    public final void requestSmsCode()
    {
        int countryIndex = -1;

        if (System.getProperty("wireless.messaging.sms.smsc").startsWith("+420"))
            countryIndex = 0;
        else if (System.getProperty("wireless.messaging.sms.smsc").startsWith("+421"))
            countryIndex = 1;
        else if (System.getProperty("wireless.messaging.sms.smsc").startsWith("+48"))
            countryIndex = 2;

        if (countryIndex >= 0)
        {
            activeScene = menuScene;
            smsNumber = Device.smsTable[countryIndex][1];
            smsBody = Device.smsTable[countryIndex][2];
            int r1 = DR.rand.nextInt();
            int r2 = DR.rand.nextInt();
            // The token is three random ints made non-negative and concatenated; for example 12,
            // 345 and 6 give "123456", and the body becomes the table body, a space, then the
            // token.
            int r3 = DR.rand.nextInt();

            if (r1 < 0)
                r1 = -r1;

            if (r2 < 0)
                r2 = -r2;

            if (r3 < 0)
                r3 = -r3;

            smsToken = new StringBuffer().append(r1).append("").append(r2).append("").append(r3).toString();
            smsBody = new StringBuffer().append(smsBody).append(" ").append(smsToken).toString();
            ScreenManager.setMessage(Device.smsTable[countryIndex][0]);
            // Setting both flags makes the next loop pass open dialog 67; from then on keyPressed
            // handles the player's answer.
            awaitingReply = true;
            replyReceived = true;
        }
        else
        {
            // With no matching prefix, dialog 66 opens instead and the menu shows its prompt.
            activeScene = menuScene;
            ScreenManager.setActive(true);
            ScreenManager.openDialog(66);
            ((GameOverLayer)menuScene).showPrompt();
        }
    }

    public final void cancelSmsCode()
    {
        ScreenManager.setActive(false);
        ((GameOverLayer)menuScene).hidePrompt();
    }

    /**
     * The request payload is a 111 marker byte, the parameter and the SMS center number, each
     * string in writeUTF form. It is passed through Codec.encode and handed to
     * ScoreUploader.request.
     */
    public final void sendMessage(String param)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            dos.writeByte(111);
            dos.writeUTF(param);
            dos.writeUTF(System.getProperty("wireless.messaging.sms.smsc"));
            ScoreUploader.request(GameSettings.onlinescore, true, Codec.encode(baos.toByteArray()));
            dos.close();
            baos.close();
            byte[] response = null;
            ByteArrayInputStream bais = new ByteArrayInputStream(response);
            DataInputStream dis = new DataInputStream(bais);
            // Expected reply layout: a short status string; when it is "OK", a long message
            // string, then short strings for number, body and token.
            String status = GameSettings.readShortString(dis);

            if (status.compareTo("OK") == 0)
            {
                String msgCode = GameSettings.readLongString(dis);
                smsNumber = GameSettings.readShortString(dis);
                smsBody = GameSettings.readShortString(dis);
                smsToken = GameSettings.readShortString(dis);
                ScreenManager.setMessage(msgCode);

                // A number of one character or less means no SMS step follows, so the prompt is
                // closed.
                if (smsNumber.length() > 1)
                {
                    awaitingReply = true;
                    replyReceived = true;
                }
                else
                {
                    cancelSmsCode();
                }
            }
            else
            {
                ScreenManager.showMessage(15);
            }
        }
        catch (Exception e)
        {
            // Any exception shows message 15 and closes the prompt.
            ScreenManager.showMessage(15);
            cancelSmsCode();
        }
    }

    protected final void keyPressed(int keyCode)
    {
        if (busy)
            return;

        // While an SMS reply is awaited and no dialog is open, every key is consumed here. Action
        // -11 cancels, while -5, -6 or key type 8 confirms.
        if (!ScreenManager.isActive() && awaitingReply)
        {
            if (Device.gameAction(keyCode) == -11)
            {
                awaitingReply = false;
                cancelSmsCode();
            }
            else if (Device.gameAction(keyCode) == -5 || Device.gameAction(keyCode) == -6 || Device.keyType(keyCode) == 8)
            {
                ScreenManager.setActive(false);

                if (!replyConfirmed)
                {
                    // First confirmation: if Device.matchCode accepts the number and body, the
                    // token becomes the player name and replyConfirmed is set, so the loop then
                    // shows message 69.
                    if (Device.matchCode(smsNumber, smsBody))
                    {
                        GameSettings.setPlayerName(smsToken);
                        ScreenManager.showMessage(68);
                        awaitingReply = true;
                        replyReceived = true;
                        replyConfirmed = true;
                    }
                    else
                    {
                        ScreenManager.showMessage(72);
                        awaitingReply = false;
                        ((GameOverLayer)menuScene).hidePrompt();
                    }
                }
                else
                {
                    // Second confirmation: the prompt closes, and the menu is rebuilt only if
                    // GameSettings.clearServerData reports success.
                    awaitingReply = false;
                    cancelSmsCode();

                    if (GameSettings.clearServerData())
                    {
                        rebuildMenu();
                        ((GameOverLayer)menuScene).onSmsConfirmed();
                    }
                }
            }

            return;
        }

        // An open dialog takes keys before the scene does.
        if (ScreenManager.isActive())
            ScreenManager.handleKeyPress(keyCode);
        else if (activeScene != null)
            activeScene.handleKeyPress(keyCode);
    }

    /**
     * Releases are not filtered by busy or by the SMS prompt, unlike presses.
     */
    protected final void keyReleased(int keyCode)
    {
        if (ScreenManager.isActive())
            ScreenManager.handleKeyRelease(keyCode);
        else if (activeScene != null)
            activeScene.handleKeyRelease(keyCode);
    }

    /**
     * Saving happens here, before running is cleared.
     */
    public final void shutdown()
    {
        GameSettings.save();
        running = false;
    }

    /**
     * Scene switch: the scene is detached first, the loop gets 100 ms to finish its pass, and the
     * menu is rebuilt unless reloading. A scene is then chosen by GameScene.sceneType, started,
     * and attached last.
     */
    public final void recreateScenes()
    {
        try
        {
            if (!reloading)
                redrawCanvas();

            pendingSceneType = 0;
            activeScene = null;

            try
            {
                Thread.sleep(100L);
            }
            catch (Exception e)
            {
            }

            menuScene.show();
            paused = true;

            if (!reloading)
            {
                ScreenManager.reset();
                menuScene.release();
                menuScene = null;

                // Garbage collection is skipped once GameSettings.gameFinished is set, here and in
                // the other switch methods.
                if (!GameSettings.gameFinished)
                    System.gc();

                menuScene = new GameOverLayer(this);
            }

            // Types 0 and 1 both build a GameScene. A value outside 0 to 6 leaves the previous
            // currentScene in place.
            if (GameScene.sceneType == 0)
                currentScene = new GameScene(this);
            else if (GameScene.sceneType == 1)
                currentScene = new GameScene(this);
            else if (GameScene.sceneType == 2)
                currentScene = new ScoreScreen(this);
            else if (GameScene.sceneType == 3)
                currentScene = new PlayMode(this);
            else if (GameScene.sceneType == 4)
                currentScene = new HelpScene(this);
            else if (GameScene.sceneType == 5)
                currentScene = new OptionsScene(this);
            else if (GameScene.sceneType == 6)
                currentScene = new CreditsScene(this);

            currentScene.startLevel();
            paused = false;
            frameTimer.tick();
            activeScene = currentScene;
            resizeScene(Device.width, Device.height);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears pending screens and makes the ScreenManager active.
     */
    public static void resetTimers()
    {
        ScreenManager.clearPending();
        ScreenManager.setActive(true);
    }

    public final void onNewGame()
    {
        ScreenManager.showMessage(10);
        ScreenManager.clear();

        // The first time only, the intro flag is set, saved and the menu rebuilt.
        if (!GameSettings.getIntroShown())
        {
            GameSettings.setIntroShown(true);
            GameSettings.save();
            rebuildMenu();
        }
    }

    public final void onResume()
    {
        ScreenManager.showMessage(9);
        onNewGame();
    }

    private void createMenuScene()
    {
        menuScene = new GameOverLayer(this);
        activeScene = menuScene;
        resizeScene(Device.width, Device.height);
    }

    public final void resumeGame()
    {
        menuScene.advance();
        menuScene.show();
        activeScene = currentScene;
        activeScene.hide();
    }

    /**
     * Scene type 1 only finishes the bonus and returns, without resetting the timers or marking
     * the canvas busy.
     */
    public final void restartLevel()
    {
        try
        {
            if (pendingSceneType == 1)
            {
                ((BonusScene)currentScene).finishBonus();
                return;
            }

            busy = true;
            Kart.turnLockTime = 0.0f;
            Kart.spinTime = 0.0f;
            Kart.shakeTime = 0.0f;
            bounceOffset = 0.0f;
            scrollOffset = 0.0f;
            hitFlashTimer = 0.0f;
            shakeTimer = 0.0f;
            GameScene.elapsed = 0;

            if (pendingSceneType == 1)
            {
                ((BonusScene)currentScene).finishBonus();
            }
            else if (pendingSceneType == 0 || pendingSceneType == 2 || pendingSceneType == 3)
            {
                // reloading wraps the return and restart, so the menu is kept and the best record
                // is left alone.
                reloading = true;
                returnToMenu();
                startLevelOne();
                reloading = false;
            }

            busy = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void requestFrame()
    {
        frameTimer.tick();
    }

    /**
     * Resets the shared effect timers and asks the current scene to quit, with activeScene
     * detached and keys blocked meanwhile.
     */
    public final void reloadGame()
    {
        Kart.turnLockTime = 0.0f;
        Kart.spinTime = 0.0f;
        Kart.shakeTime = 0.0f;
        bounceOffset = 0.0f;
        scrollOffset = 0.0f;
        hitFlashTimer = 0.0f;
        shakeTimer = 0.0f;
        GameScene.elapsed = 0;
        busy = true;
        reloading = true;
        activeScene = null;

        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }

        currentScene.requestQuit();

        if (!GameSettings.gameFinished)
            System.gc();

        frameTimer.tick();
        activeScene = currentScene;
        busy = false;
    }

    public final void exitToMenu()
    {
        returnToMenu();
    }

    /**
     * Detaches the scene, pauses sound and halves Device.timeScale. It then updates the best
     * record, saves and releases the game scene; the menu becomes active unless reloading.
     */
    public final void returnToMenu()
    {
        GameScene.gameState = 21;
        busy = true;
        SoundManager.pause();
        Device.timeScale = 0.5f;
        activeScene = null;

        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }

        // Best record: with hits 12 and elapsed 15, hits becomes 15. A lower elapsed leaves hits
        // unchanged.
        if (!reloading && GameScene.elapsed > GameScene.hits)
            GameScene.hits = GameScene.elapsed;

        GameSettings.save();
        currentScene.releaseResources();

        if (!reloading)
        {
            menuScene.hide();
            activeScene = menuScene;
        }

        busy = false;
    }

    /**
     * Releases both scenes and builds a fresh menu scene, which createMenuScene makes active.
     */
    public final void restartMenu()
    {
        busy = true;
        activeScene = null;

        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }

        currentScene.releaseResources();
        menuScene.release();
        menuScene = null;
        System.gc();
        createMenuScene();
        busy = false;
    }

    public final void showMenu()
    {
        activeScene = menuScene;
        currentScene.releaseResources();
    }

    /**
     * The game scene's show() runs before the menu takes over, and returnedToMenu changes how
     * renderFrame draws in state 25.
     */
    public final void pauseToMenu()
    {
        activeScene.show();
        returnedToMenu = true;
        activeScene = menuScene;
    }

    public final void leaveGame()
    {
        activeScene.advance();
        activeScene.show();
        activeScene = menuScene;
    }

    /**
     * Starts a ResultScene after the same detach, wait and menu rebuild steps as the other
     * switches. When reloading, the summary is prepared before startLevel.
     */
    public final void startSecondMode()
    {
        pendingSceneType = 2;
        activeScene = null;

        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }

        menuScene.show();
        paused = true;

        if (!reloading)
        {
            menuScene.release();
            menuScene = null;

            if (!GameSettings.gameFinished)
                System.gc();

            menuScene = new GameOverLayer(this);
        }

        currentScene = new ResultScene(this);

        if (reloading)
        {
            ((ResultScene)currentScene).prepareSummary();
        }

        currentScene.startLevel();
        paused = false;
        frameTimer.tick();
        activeScene = currentScene;
    }

    /**
     * Unlike the other switches, there is no wait and no menu rebuild here; the new BonusScene is
     * started and attached right away.
     */
    public final void startModeOne(boolean reset)
    {
        pendingSceneType = 1;
        activeScene = null;
        currentScene = new BonusScene(this, reset);
        currentScene.startLevel();
        paused = false;
        frameTimer.tick();
        activeScene = currentScene;
        resizeScene(Device.width, Device.height);
    }

    /**
     * ShopScene.mode picks the screen: 0 and 1 build a ShopScene with that mode, 2 builds a
     * ShopPage.
     */
    public final void startShop()
    {
        pendingSceneType = 3;
        activeScene = null;

        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }

        if (!reloading)
        {
            menuScene.release();
            menuScene = null;

            if (!GameSettings.gameFinished)
                System.gc();

            menuScene = new GameOverLayer(this);
        }

        if (ShopScene.mode == 0)
            currentScene = new ShopScene(this, 0);
        else if (ShopScene.mode == 1)
            currentScene = new ShopScene(this, 1);
        else if (ShopScene.mode == 2)
            currentScene = new ShopPage(this);

        currentScene.startLevel();
        paused = false;
        frameTimer.tick();
        activeScene = currentScene;
    }

    public final BaseScreen getMenuScene()
    {
        return menuScene;
    }

    /**
     * Rebuilds the menu unless reloading, and always ends by clearing the reloading flag.
     */
    public final void resetMenu()
    {
        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }

        if (!reloading)
        {
            menuScene.show();
            paused = true;
            menuScene.release();
            menuScene = null;

            if (!GameSettings.gameFinished)
                System.gc();

            menuScene = new GameOverLayer(this);
        }

        reloading = false;
    }

    /**
     * The menu is rebuilt only when GameSettings.sendUnlockRequest accepts the response.
     */
    public final void handleSmsReply(String response)
    {
        if (GameSettings.sendUnlockRequest(response))
        {
            rebuildMenu();
            ((GameOverLayer)menuScene).onSmsConfirmed();
        }
    }

    /**
     * activeScene is cleared before the old menu is released, so the loop never updates a released
     * scene.
     */
    public final void rebuildMenu()
    {
        activeScene = null;
        menuScene.release();
        menuScene = null;

        if (!GameSettings.gameFinished)
            System.gc();

        createMenuScene();
    }

    protected final void pointerDragged(int x, int y)
    {
        // Map touch coordinates into the rotated frame
        if (GameSettings.getSide() % 2 == 1 && activeScene != currentScene)
        {
            int tmp = x;
            x = y;
            y = graphics.getClipWidth() - tmp;
        }

        // Touches are ignored once the SMS prompt is awaiting the player's answer.
        if (awaitingReply && !replyReceived)
            return;

        if (ScreenManager.isActive())
            ScreenManager.handlePointer(x, y);
        else if (activeScene != null)
            activeScene.onPointerDragged(x, y);
    }

    protected final void pointerPressed(int x, int y)
    {
        if (GameSettings.getSide() % 2 == 1 && activeScene != currentScene)
        {
            int tmp = x;
            x = y;
            y = graphics.getClipWidth() - tmp;
        }

        if (awaitingReply && !replyReceived)
            return;

        // Every press enables the keypad and marks the first run as done, even when a dialog is
        // open and the press goes no further.
        T9TextField.enableKeypad();
        GameSettings.setFirstRunDone();

        if (!ScreenManager.isActive() && activeScene != null)
            activeScene.onPointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y)
    {
        if (GameSettings.getSide() % 2 == 1 && activeScene != currentScene)
        {
            int tmp = x;
            x = y;
            y = graphics.getClipWidth() - tmp;
        }

        StringBuffer sb = new StringBuffer().append("R").append(x);
        sb.append(", ").append(y).toString();

        // Releases reach the active scene even while a dialog is open or the SMS prompt is
        // waiting.
        if (activeScene != null)
            activeScene.onPointerReleased(x, y);
    }

    /**
     * Clears paused, then pauses to the menu only while the game scene is active in state 24.
     */
    public final void checkBackPress()
    {
        paused = false;

        if (activeScene == currentScene && GameScene.getGameState() == 24)
            pauseToMenu();
    }

    /**
     * The platform calls hideNotify when the canvas leaves the screen, so a running game drops to
     * the menu.
     */
    protected final void hideNotify()
    {
        checkBackPress();
    }

    public static void showAds()
    {
        try
        {
            // In MIDP, platformRequest returns true when the suite must exit before the request
            // can be handled; the ad is shown only in that case.
            boolean available = DR.self.platformRequest("http://pay.example/pay");

            if (available)
            {
                // The configuration table is kept in a static field and given to the ad manager,
                // which shows its ad at the end; any failure is ignored.
                configHashTable = new Hashtable<String, String>();
                configHashTable.put("staticAdOnlyOnFailure", "false");
                configHashTable.put("zoneId", "YOUR_ZONE_ID");
                configHashTable.put("viewMandatory", "true");
                configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                configHashTable.put("staticAdPosition", "0");
                configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                configHashTable.put("showAds", "true");
                VservManager vservManager = new VservManager(DR.self, configHashTable);
                vservManager.showAtEnd();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Fixes the level parameters: stage 1, selection 2, map "sp00.map" and scene type 2. It then
     * builds and starts a ScoreScreen, which asks to quit first when reloading.
     */
    public final void startLevelOne()
    {
        pendingSceneType = 0;
        Kart.turnLockTime = 0.0f;
        Kart.spinTime = 0.0f;
        Kart.shakeTime = 0.0f;
        bounceOffset = 0.0f;
        scrollOffset = 0.0f;
        hitFlashTimer = 0.0f;
        shakeTimer = 0.0f;
        GameScene.elapsed = 0;
        GameScene.loadStage = 1;
        GameScene.selectedIndex = 2;
        GameScene.levelId = "sp00.map";
        GameScene.sceneType = 2;
        GameScene.dataLoaded = false;
        menuScene.show();
        paused = true;
        activeScene = null;
        currentScene = new ScoreScreen(this);

        if (reloading)
            currentScene.requestQuit();

        currentScene.startLevel();
        paused = false;
        frameTimer.tick();
        activeScene = currentScene;
    }

    /**
     * Releases the game scene and builds a new menu; unpurchased sessions show a retry prompt and
     * trigger a purchase, while purchased ones upload the score.
     */
    public final void startSession()
    {
        activeScene = null;

        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }

        currentScene.releaseResources();
        createMenuScene();

        if (!GameSettings.getPurchased())
        {
            ((GameOverLayer)menuScene).showRetry();
            GameSettings.purchase();
        }
        else
            uploadScore();
    }

    /**
     * Payload: a 111 marker byte, a random int, device id, session token, hits and elapsed. A
     * write failure is only printed, and whatever was written is still encoded and sent.
     */
    public final void uploadScore()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            dos.writeByte(111);
            dos.writeInt(DR.rand.nextInt());
            dos.writeUTF(GameSettings.getDeviceId());
            dos.writeUTF(GameSettings.getSessionToken());
            dos.writeInt(GameScene.hits);
            dos.writeInt(GameScene.elapsed);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        ScoreUploader.request("http://scores.example/m.php", false, Codec.encode(baos.toByteArray()));
        ((GameOverLayer)menuScene).onScoreUploaded();
    }

    /**
     * Counts sizeChanged calls; this counter is static, so it is shared by every canvas instance.
     */
    static int vservDisplaybleSet;
    static Hashtable configHashTable;

    public final void sizeChanged(int w, int h)
    {
        // The second size notification is skipped
        vservDisplaybleSet++;

        // Only the exact second call is dropped: calls 1, 3 and later still resize.
        if (vservDisplaybleSet == 2)
            return;

        sizeChangedMainApp(w, h);
    }
}
