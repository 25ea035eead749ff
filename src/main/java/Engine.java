/*
 * Runs a bowling game on top of kart and track classes: the player's kart acts as the ball and ten
 * Projectile objects act as pins. The constructors and resetGame build the karts, place them all
 * at one start point, snap the cameras onto the player's kart and rack the pins. Each update steps
 * the pins and karts, sweeps three side-by-side trail segments from the kart through the standing
 * pins, and records a roll once more than a second has passed since the last hit. Recording a roll
 * advances frameNumber/rollInFrame, redraws the score strip into tutorialImage and recomputes
 * totals through computeScore. render draws the 3D scene, paintScene draws the 2D banner, pin
 * icons and strip, and the key and touch handlers fill keysDown and touchOffset for update to
 * read.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main gameplay screen: ball and pin simulation, scoring and the score sheet.
 */
public final class Engine extends BaseScreen {
  // --- Track rendering ---
  public static BackgroundView effects = null;
  /**
   * The kart at settings.getBonusBase(). It is steered by input, drawn in full by render, and its
   * sweep through the pins decides each roll.
   */
  private Kart currentCar = null;
  protected TileMap track = null;

  // --- Camera system ---
  private static Camera camera = null;
  /**
   * The ChaseCamera behind the kart. It is locked when pins are first hit and unlocked when the
   * roll is recorded.
   */
  public static ChaseCamera timer = new ChaseCamera();
  private boolean showingTutorial = false;
  private Overlay overlay = null;

  /**
   * Holds one camera, so cameraIndex 0 always selects timer and every camera loop touches only it.
   */
  private static Camera[] cameras = { timer };
  private static int cameraIndex = 0;

  // --- Game state ---
  private long lastTime = 0;
  private int frameCount = 0;
  private int lastSecond = 0;
  /**
   * Index 0 lets the kart tick forward, and indexes 2 and 3 steer left and right. Keys and touch
   * set these entries, and onHide clears the whole array.
   */
  private boolean[] keysDown = new boolean[10];
  private Kart[] cars = null;
  private float elapsed = 0.0f;

  /**
   * Set once the last roll of the game is recorded. From then on update neither applies the
   * forward tick nor checks the tile under the kart.
   */
  private boolean ballLocked = false;
  private boolean cachedProMode = false;
  private boolean cachedSfxEnabled = false;
  private int pinCounter = 0;

  /**
   * update moves this from 0 to 1 to 2 on its first step and it stays 2 afterwards, so branches
   * testing phase == 1 run only on that first step.
   */
  private int phase = 0;
  private int strikeStreak = 0;
  /**
   * Each resetPins call adds 2^0 + 2^1 + … + 2^9 = 1023 to this. render draws pins only while it
   * is positive.
   */
  private int score = 0;

  /**
   * The ten pins are created on the first resetPins call. Index i matches pinKnocked[i] and
   * pinOffsets[i].
   */
  private Projectile[] pins = {
    null, null, null, null, null, null, null, null, null, null
  };

  // --- Ball tracking ---
  private static Quat rightTrail = new Quat();
  /**
   * Each trail runs from its previous end to the kart's current point, so it covers one step of
   * motion. The left and right trails sit 1.6 units to either side, giving the ball a width.
   */
  private static Quat centerTrail = new Quat();
  private static Quat leftTrail = new Quat();

  private boolean needsRedraw = false;
  private GameScene settings = null;
  /**
   * True from the first pin hit, or from the ball passing every pin, until the roll is recorded.
   * lastHitTime is refreshed by every further hit, so the roll waits until 1000 ms pass with no
   * new hit.
   */
  private boolean pinsHit = false;
  private long lastHitTime = 0;

  private boolean tiltFlag = false;
  /**
   * Only accel[1] is read, by the tilt steering in update.
   */
  private float[] accel = { 0.0f, 0.0f, 0.0f };
  private RenderState renderState = null;

  private boolean strikeOccurred = false;
  private float touchTilt = 0.0f;
  /**
   * Signed touch steering. handleTouchDown zeroes a positive value and keeps a negative one, so
   * only a left touch also steers through this field in update.
   */
  private float touchOffset = 0.0f;

  // --- Pin setup ---
  private int pinRowY = 6;
  /**
   * Also serves as the loaded-once flag: resetGame loads all static images only while this is
   * null.
   */
  private static Image scoreImage = null;
  private static Image pinImage = null;
  /**
   * rolls is indexed by frameNumber * 2 + rollInFrame. frameNumber runs 0–9, and in the tenth
   * frame rollInFrame can reach 3.
   */
  private int rollInFrame = 0;
  private int frameNumber = 0;
  /**
   * Slots 0–17 hold two balls for each of frames 1–9, and slots 18–20 hold the tenth frame. -10
   * marks a ball not yet played, so a strike before the tenth leaves its frame's second slot at
   * -10.
   */
  private int[] rolls = {
    -10, -10, -10, -10, -10, -10, -10, -10, -10, -10,
    -10, -10, -10, -10, -10, -10, -10, -10, -10, -10,
    -10
  };
  /**
   * Set when the tenth frame earns a bonus ball by a strike or spare. The game then ends when
   * rollInFrame reaches 3 instead of 2.
   */
  private boolean tenthFrameDone = false;
  /**
   * True for pins that finished or are hidden when the roll was recorded. paintScene draws an icon
   * only for pins still false.
   */
  private boolean[] pinKnocked = {
    false, false, false, false, false, false, false, false, false, false
  };
  private static Image spareImage = null;
  private static Image strikeImage = null;
  private static Image doubleImage = null;
  private static Image turkeyImage = null;
  private static Image tutorialImageLeft = null;
  /**
   * Seconds the banner stays up, set to 2 after each roll. When it drops below zero after the last
   * roll, update finishes the level.
   */
  private float messageTimer = 0;
  private static Image frameBoxImage = null;
  private static Image frameBoxLastImage = null;
  private static Image frameBoxOpenImage = null;
  private static Image frameBoxLastOpenImage = null;
  /**
   * Pixel offsets of the ten pin icons from the banner's top-left corner, in four rows from y 73
   * up to y 13.
   */
  private int[][] pinOffsets = new int[][] {
    { 56, 73 }, { 67, 53 }, { 45, 53 }, { 77, 33 }, { 55, 33 },
    { 33, 33 }, { 88, 13 }, { 66, 13 }, { 44, 13 }, { 22, 13 }
  };
  /**
   * Running total after each frame. computeScore sets frames it cannot score yet to -10, and such
   * frames are left blank on the strip.
   */
  private int[] frameScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Also the off-screen score strip. When no tutorial is shown, resetGame makes it a blank mutable
   * image as wide as the screen and one frame box high. Otherwise handleTouchUp swaps the tutorial
   * picture for such an image, and update draws into it.
   */
  private static Image tutorialImage = null;

  private static Image backwardsImage = null;

  private int markType = 0; // 0=none, 1=spare, 2=strike
  private boolean gameOver = false;

  /**
   * strikeCount and spareCount are recounted by computeScore. consecutiveStrikes is recounted
   * while the strip is drawn, and 2 or 3 picks the double or turkey banner.
   */
  private int strikeCount = 0;
  private int spareCount = 0;
  private int consecutiveStrikes = 0;
  private long tutorialStartTime = 0;

  /**
   * All setup is done by resetGame.
   */
  public Engine(BowlingCanvas canvas, GameScene settings) {
    this.canvas = canvas;
    this.settings = settings;
    resetGame();
  }

  /**
   * Builds the kart at index getBonusBase from stream; the other slots are built from their car
   * files as in resetGame.
   */
  public Engine(BowlingCanvas canvas, GameScene settings, InputStream stream) {
    this.canvas = canvas;
    this.settings = settings;
    SoundManager.start();
    renderState = new RenderState();
    timer.reset();
    cameraIndex = 0;
    camera = cameras[cameraIndex];
    ensureEffects();
    // One slot for each settings item. The player slot comes from the stream and the others from
    // "/cars/" plus the item name.
    cars = new Kart[this.settings.getItemCount()];
    if (!GameSettings.gameFinished) {
      System.gc();
    }
    track = this.settings.getLevel();
    // The player's car is loaded from the given stream, the others from their car files
    for (int i = 0; i < this.settings.getItemCount(); i++) {
      if (i == this.settings.getBonusBase()) {
        if (!this.settings.paused) {
          cars[i] = new Kart(
            Assets.textureCache,
            stream,
            i,
            track,
            this.settings.getItemValue(i)
          );
        } else {
          cars[i] = new PlayerKartVariant(
            Assets.textureCache,
            stream,
            i,
            track,
            this.settings.getItemValue(i)
          );
        }
      } else if (i == 1) {
        cars[i] = new SecondKart(
          Assets.textureCache,
          ResourceLoader.open("/cars/" + this.settings.getItemName(i)),
          i,
          track,
          this.settings.getItemValue(i)
        );
      } else {
        cars[i] = new OtherKart(
          Assets.textureCache,
          ResourceLoader.open("/cars/" + this.settings.getItemName(i)),
          i,
          track,
          this.settings.getItemValue(i)
        );
        // Only karts from index 2 up get GameScene.category as their level.
        cars[i].setLevel(GameScene.category);
      }
    }
    currentCar = cars[this.settings.getBonusBase()];
    for (int i = 0; i < this.settings.getItemCount(); i++) {
      Vec3 pos;
      // Every kart gets the same start point. In paused mode that point is traced one step along
      // the track first, and the karts' model rotation is refreshed.
      if (!this.settings.paused) {
        pos = track.buildCurve(track.getDepth(), track.getSpacing());
      } else {
        pos = track.buildCurve(
          track.traceX(track.getDepth(), track.getSpacing(), 1),
          track.traceY(track.getDepth(), track.getSpacing(), 1)
        );
      }
      cars[i].placeAtStart(pos.getX(), pos.getY(), this.settings);
      if (this.settings.paused) {
        cars[i].updateModelRotation();
      }
    }
    // A follow factor of 1.0 snaps each camera straight onto the kart instead of easing toward it.
    for (int i = 0; i < cameras.length; i++) {
      Camera cam = cameras[i];
      Point body = currentCar.getBody();
      cam.follow(body, 1.0f);
    }
    // restartGame compares these cached values with the current settings to decide whether the
    // track and karts must reload.
    cachedProMode = GameSettings.getProMode();
    cachedSfxEnabled = GameSettings.getSfxEnabled();
    SoundManager.resume();
    resetPins();
  }

  /**
   * The argument is a slot index 0–20, not a score, and the result is the raw pin count or -10 for
   * an unplayed ball.
   */
  public final int getRoll(int score) {
    return rolls[score];
  }

  public final void resetGame() {
    SoundManager.start();
    renderState = new RenderState();
    timer.reset();
    cameraIndex = 0;
    camera = cameras[cameraIndex];
    ensureEffects();
    cars = new Kart[settings.getItemCount()];
    if (!GameSettings.gameFinished) {
      System.gc();
    }
    track = settings.getLevel();
    for (int i = 0; i < settings.getItemCount(); i++) {
      // Here slot 0 is always the player-type kart (Kart, or PlayerKartVariant when paused), while
      // currentCar is taken from getBonusBase below.
      if (i == 0) {
        if (!settings.paused) {
          cars[i] = new Kart(
            Assets.textureCache,
            ResourceLoader.open("/cars/" + settings.getItemName(i)),
            i,
            track,
            settings.getItemValue(i)
          );
        } else {
          cars[i] = new PlayerKartVariant(
            Assets.textureCache,
            ResourceLoader.open("/cars/" + settings.getItemName(i)),
            i,
            track,
            settings.getItemValue(i)
          );
        }
      } else if (i == 1) {
        cars[i] = new SecondKart(
          Assets.textureCache,
          ResourceLoader.open("/cars/" + settings.getItemName(i)),
          i,
          track,
          settings.getItemValue(i)
        );
      } else {
        cars[i] = new OtherKart(
          Assets.textureCache,
          ResourceLoader.open("/cars/" + settings.getItemName(i)),
          i,
          track,
          settings.getItemValue(i)
        );
        cars[i].setLevel(GameScene.category);
      }
    }
    // The steered kart is the one at getBonusBase, which need not be slot 0 where the player-type
    // kart was built.
    currentCar = cars[settings.getBonusBase()];
    for (int i = 0; i < settings.getItemCount(); i++) {
      Vec3 pos;
      if (!settings.paused) {
        pos = track.buildCurve(track.getDepth(), track.getSpacing());
      } else {
        pos = track.buildCurve(
          track.traceX(track.getDepth(), track.getSpacing(), 1),
          track.traceY(track.getDepth(), track.getSpacing(), 1)
        );
      }
      cars[i].placeAtStart(pos.getX(), pos.getY(), settings);
      if (settings.paused) {
        cars[i].updateModelRotation();
      }
    }
    for (int i = 0; i < cameras.length; i++) {
      Camera cam = cameras[i];
      Point body = currentCar.getBody();
      cam.follow(body, 1.0f);
    }
    cachedProMode = GameSettings.getProMode();
    cachedSfxEnabled = GameSettings.getSfxEnabled();
    // Banners come in three sizes chosen by screen width: above 400 px the "_h" set, above 170 px
    // the "_m" set, otherwise the "_l" set.
    if (scoreImage == null) {
      try {
        scoreImage = Image.createImage(ResourceLoader.open("/images/score.png"));
        pinImage = Image.createImage(ResourceLoader.open("/images/pin.png"));
        if (Device.width > 400) {
          spareImage = Image.createImage(
            ResourceLoader.open("/images/spare_h.png")
          );
          strikeImage = Image.createImage(
            ResourceLoader.open("/images/strike_h.png")
          );
          doubleImage = Image.createImage(
            ResourceLoader.open("/images/double_h.png")
          );
          turkeyImage = Image.createImage(
            ResourceLoader.open("/images/turkey_h.png")
          );
        } else if (Device.width > 170) {
          spareImage = Image.createImage(
            ResourceLoader.open("/images/spare_m.png")
          );
          strikeImage = Image.createImage(
            ResourceLoader.open("/images/strike_m.png")
          );
          doubleImage = Image.createImage(
            ResourceLoader.open("/images/double_m.png")
          );
          turkeyImage = Image.createImage(
            ResourceLoader.open("/images/turkey_m.png")
          );
        } else {
          spareImage = Image.createImage(ResourceLoader.open("/images/spare_l.png")
          );
          strikeImage = Image.createImage(
            ResourceLoader.open("/images/strike_l.png")
          );
          doubleImage = Image.createImage(
            ResourceLoader.open("/images/double_l.png")
          );
          turkeyImage = Image.createImage(
            ResourceLoader.open("/images/turkey_l.png")
          );
        }
        // The "fs" images are the tenth-frame boxes and the "s" images the regular ones. The "o"
        // variant marks the frame in play.
        frameBoxLastImage = Image.createImage(
          ResourceLoader.open("/images/fsg.png")
        );
        frameBoxLastOpenImage = Image.createImage(
          ResourceLoader.open("/images/fso.png")
        );
        frameBoxImage = Image.createImage(ResourceLoader.open("/images/sg.png"));
        frameBoxOpenImage = Image.createImage(
          ResourceLoader.open("/images/so.png")
        );
        backwardsImage = Image.createImage(
          ResourceLoader.open("/images/backwards.png")
        );
        // The tutorial shows only when first run is done and rating is not yet recorded. It starts
        // the 1.5 s alternation timer used by paintScene.
        if (GameSettings.getFirstRunDone() && !GameSettings.getRated()) {
          if (Device.width > 400) {
            tutorialImage = Image.createImage(
              ResourceLoader.open("/images/tut_r.png")
            );
            tutorialImageLeft = Image.createImage(
              ResourceLoader.open("/images/tut_l.png")
            );
          } else {
            tutorialImage = Image.createImage(
              ResourceLoader.open("/images/tut_r_l.png")
            );
            tutorialImageLeft = Image.createImage(
              ResourceLoader.open("/images/tut_l_l.png")
            );
          }
          showingTutorial = true;
          tutorialStartTime = System.currentTimeMillis();
        } else {
          // With no tutorial, the slot gets a blank mutable image for the score strip, which
          // update can draw into.
          tutorialImage = Image.createImage(
            Device.width,
            frameBoxImage.getHeight()
          );
        }
      } catch (IOException ex) {}
    }
    SoundManager.resume();
    // Zeroing the trails makes the first sweep start from the origin.
    leftTrail.setCoords(0.0f, 0.0f, 0.0f, 0.0f);
    centerTrail.setCoords(0.0f, 0.0f, 0.0f, 0.0f);
    rightTrail.setCoords(0.0f, 0.0f, 0.0f, 0.0f);
    track.buildCurve(track.getDepth(), track.getSpacing());
    // Recentres the chase camera, lights the kart's nitro, racks the pins and sets spinTime to 15
    // s before the cameras snap with delta 0.
    timer.recenter();
    currentCar.activateNitro();
    resetPins();
    Kart.spinTime = 15.0f;
    updateCameras(0.0f);
  }

  /**
   * Pins are created only when pins[0] is still null. Later calls only re-randomise the existing
   * ones, and each call adds 1023 to score.
   */
  private void resetPins() {
    pinRowY = 6;
    if (pins[0] == null) {
      for (int i = 0; i < pins.length; i++) {
        pins[i] = new Projectile(i + 1, pinRowY, 1, DR.rand.nextInt(4), track);
      }
    }
    for (int i = 0; i < pins.length; i++) {
      if (pins[i] != null) {
        pins[i].randomizeParams();
      }
    }
    for (int i = 0; i < 10; i++) {
      int bit = 1;
      for (int j = 0; j < i; j++) {
        bit <<= 1;
      }
      score = score + bit;
    }
  }

  /**
   * Each roll moves the rack three units further, starting from 6 (9 after the first roll, 12
   * after the second). reset is true when a fresh rack follows (a strike, a tenth-frame spare or a
   * new frame) and false before a frame's second ball. This needs resetPins to have created the
   * pins.
   */
  private void setupRoll(boolean reset) {
    pinRowY += 3;
    for (int i = 0; i < pins.length; i++) {
      pins[i].releaseFrame();
      pins[i].placeAt(pinRowY, 1, DR.rand.nextInt(4), reset);
      pins[i].randomizeParams();
    }
  }

  /**
   * Clears kart references and pauses sound. Later update or render calls hit null karts, and
   * their catch blocks print the trace.
   */
  public final void dispose() {
    SoundManager.pause();
    overlay = null;
    currentCar = null;
    for (int i = 0; i < settings.getItemCount(); i++) {
      cars[i] = null;
    }
    cars = null;
  }

  /**
   * Creates the shared BackgroundView only once, and every Engine uses the same instance.
   */
  public static void ensureEffects() {
    if (effects == null) {
      effects = new BackgroundView();
    }
  }

  /**
   * Pins are drawn from index 9 down to 0, back rows first by their pinOffsets order. Every kart
   * draws a shadow, but only currentCar is drawn.
   */
  public final void render() {
    try {
      // needsRedraw is set by update and cleared here. Karts get addScore(0) when no update ran
      // since the last render, or when getDefaultIndex is non-negative.
      if (!needsRedraw || settings.getDefaultIndex() >= 0) {
        for (int i = 0; i < settings.getItemCount(); i++) {
          cars[i].addScore(0);
        }
      }
      Graphics2 g2 = canvas.getRenderer();
      if (GameScene.gameState == 25) {
        updateCameras(0.0f);
      }
      effects.renderBackground(g2, camera);
      g2.setView(camera.getView());
      track.castRays(g2, camera, cars);
      if (score > 0) {
        for (int i = 10; i > 0; i--) {
          if (pins[i - 1] != null) {
            pins[i - 1].render(g2);
          }
        }
      }
      for (int i = 0; i < cars.length; i++) {
        cars[i].drawShadow(g2);
      }
      currentCar.draw(g2);
      needsRedraw = false;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public final void drawBackground(Graphics g) {}

  /**
   * frameCount counts paints within the current wall-clock second. It is not reset when the second
   * wraps from 59 to 0, because the difference is then negative.
   */
  public final void paintScene(Graphics g) {
    int second =
      (int) (System.currentTimeMillis() / 1000L % 60L);
    frameCount++;
    if (second - lastSecond > 0) {
      frameCount = 0;
    }
    lastSecond = second;
    // The banner is scoreImage for an open roll, spareImage for a spare, and turkey, double or
    // strike image for 3, 2 or other strike runs. A fourth strike in a row therefore falls back to
    // strikeImage.
    if (messageTimer > 0) {
      Image img = scoreImage;
      if (markType > 0) {
        if (markType == 1) {
          img = spareImage;
        } else if (markType == 2) {
          if (consecutiveStrikes == 3) {
            img = turkeyImage;
          } else if (consecutiveStrikes == 2) {
            img = doubleImage;
          } else {
            img = strikeImage;
          }
        }
      }
      // The banner is centred, then pushed up to clear the score strip at the bottom, a small-font
      // line and two 15-px gaps. If that puts it above the top, it is centred in the area above
      // the strip, and finally clamped to 0.
      int x = (Device.width - img.getWidth()) / 2;
      // For example, screen height 320, strip 70, font 14 and banner 120: centring gives 100, but
      // 220 passes the limit 320−70−15−14−15 = 206, so y becomes 86.
      int y = (Device.height - img.getHeight()) / 2;
      if (y + img.getHeight() > Device.height
        - frameBoxImage.getHeight() - 15 - Device.smallFont.getHeight() - 15) {
        y = Device.height - frameBoxImage.getHeight() - 15 - Device.smallFont.getHeight()
            - 15 - img.getHeight();
      }
      if (y < 0) {
        y = (Device.height - frameBoxImage.getHeight()
            - img.getHeight()) / 2;
      }
      if (y < 0) {
        y = 0;
      }
      g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
      for (int i = 0; i < pins.length; i++) {
        if (!pinKnocked[i]) {
          g.drawImage(pinImage, x + pinOffsets[i][0], y + pinOffsets[i][1], Graphics.TOP | Graphics.LEFT);
        }
      }
      // The score strip is drawn along the bottom only while the banner is up.
      g.drawImage(tutorialImage, 0, Device.height - frameBoxImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    } else {
      // When the kart heads toward negative y, the backwards warning blinks, switching every 500
      // ms.
      if (currentCar.getHeadingVector().getY() < 0
          && System.currentTimeMillis() / 500L % 2L != 0L) {
        g.drawImage(backwardsImage, (int) (backwardsImage.getWidth() * 0.1f),
          (int) (frameBoxImage.getHeight() * 0.1f), Graphics.TOP | Graphics.LEFT);
      }
    }
    // The tutorial switches between its right and left images every 1.5 s and sits two-thirds of
    // the way down the screen.
    if (showingTutorial) {
      Image tut = tutorialImageLeft;
      if ((System.currentTimeMillis() - tutorialStartTime) / 1500L % 2L == 0L) {
        tut = tutorialImage;
      }
      g.drawImage(tut, (Device.width - tut.getWidth()) / 2,
        2 * (Device.height - tut.getHeight()) / 3, Graphics.TOP | Graphics.LEFT);
    }
  }

  public final int getStrikeCount() {
    return strikeCount;
  }

  public final int getSpareCount() {
    return spareCount;
  }

  /**
   * Returns the ball after slot idx. A strike in an even slot below 18 leaves the next slot empty,
   * so it skips to idx + 2; for example, rolls[4] = 10 gives rolls[6]. In the tenth, slot 18
   * always moves on to slot 19.
   */
  private int getRollAt(int idx) {
  if (idx % 2 == 0 && rolls[idx] == 10
      && idx < 18) {
    return rolls[idx + 2];
  }
  return rolls[idx + 1];
}

/**
 * Fills frameScores with running totals and recounts strikes and spares, stopping at the first
 * frame whose bonus balls are not all played. The returned total covers only frames scored so far,
 * and an early return skips the tenth-frame counts.
 */
public final int computeScore() {
  for (int i = 0; i < frameScores.length; i++) {
    frameScores[i] = -10;
  }
  int total = 0;
  strikeCount = 0;
  spareCount = 0;
  int i;
  for (i = 0; i < frameScores.length - 1; i++) {
    // A frame whose first ball is unplayed, or an open frame missing its second ball, ends the
    // scoring. Its frameScores entry stays -10.
    if (rolls[i * 2] < 0) {
      return total;
    }
    if (rolls[i * 2] != 10 && rolls[i * 2 + 1] < 0) {
      return total;
    }
    if (rolls[i * 2] == 10) {
      strikeCount++;
      int bonus = 10;
      int nextRoll = getRollAt(i * 2);
      if (nextRoll < 0) {
        return total;
      }
      bonus += nextRoll;
      // The second bonus is looked up from the first bonus slot (i*2 + 2, since this branch always
      // holds a strike below slot 18). Three strikes at slots 0, 2 and 4 give 10 + rolls[2] +
      // rolls[4] = 30. A ninth-frame strike takes rolls[18], then rolls[19].
      nextRoll = getRollAt(i * 2 % 2 == 0 && rolls[i * 2] == 10 && i * 2 < 18 ? i * 2 + 2 : i * 2 + 1);
      if (nextRoll < 0) {
        return total;
      }
      bonus += nextRoll;
      total += bonus;
    } else {
      // An open frame adds its two balls. A spare adds 10 plus the next ball; for example 7 and 3,
      // followed by 5, adds 15.
      if (rolls[i * 2] + rolls[i * 2 + 1] < 10) {
        total += rolls[i * 2] + rolls[i * 2 + 1];
      } else {
        spareCount++;
        int bonus = 0;
        int nextRoll = getRollAt(i * 2 + 1);
        if (nextRoll < 0) {
          return total;
        }
        bonus += nextRoll;
        total += 10 + bonus;
      }
    }
    frameScores[i] = total;
  }
  // Tenth-frame strikes are counted apart from the loop above, because any of its three slots can
  // hold a 10. A 10 is a strike only on a full rack: the first ball, after a strike, or after a spare.
  for (i = 18; i <= 20; i++) {
    if (rolls[i] == 10 && (i == 18 || rolls[i - 1] == 10 || i == 20 && rolls[18] != 10 && rolls[18] + rolls[19] == 10)) {
      strikeCount++;
    }
  }
  if (rolls[18] != 10 && rolls[18] + rolls[19] == 10) {
    spareCount++;
  }
  if (rolls[18] == 10 && rolls[19] != 10 && rolls[19] + rolls[20] == 10) {
    spareCount++;
  }
  // The tenth frame has no bonus. Its score is the plain sum of slots 18–20 (an open tenth ends
  // at slot 19), and the total stops at the first unplayed slot.
  for (i = 18; i <= (rolls[18] + rolls[19] < 10 ? 19 : 20); i++) {
    if (rolls[i] < 0) {
      return total;
    }
    total += rolls[i];
  }
  frameScores[frameScores.length - 1] = total;
  return total;
}

  /**
   * Returns whatever the track reports for a collision with the camera's eye point.
   */
  public final boolean isTrackClear() {
    return track.collidesWith(camera.getEye());
  }

  /**
   * Accepts only values of 3 s or more, or values below the current one. With elapsed at 1.0, a
   * call with 2.0 is ignored, while 0.5 or 3.5 is taken.
   */
  public final void setElapsed(float elapsed) {
    if (elapsed >= 3.0f || elapsed < this.elapsed) {
      this.elapsed = elapsed;
    }
  }

  /**
   * Uses the same 3 s mark that update's paused-mode checks use.
   */
  public final boolean isIntroFinished() {
    if (elapsed >= 3.0f) {
      return true;
    } else {
      return false;
    }
  }

  public final float getElapsed() {
    return elapsed;
  }

  /**
   * Steps the whole simulation. While the tutorial is on screen, or when delta is above 0.5 s (0.2
   * s once GameSettings.gameFinished or getRewardGiven holds), the step is skipped and only the
   * cameras move.
   */
  public final void update(float delta) {
    try {
      if (showingTutorial
          || delta > (!GameSettings.gameFinished
                      && !GameSettings.getRewardGiven() ? 0.5f : 0.2f)) {
        updateCameras(0.0f);
        return;
      }
      // Pins step before the karts, so this step's launches and pin-to-pin hits see their updated
      // positions.
      for (int i = 0; i < pins.length; i++) {
        if (pins[i] != null) {
          pins[i].update(delta);
        }
      }
      // Once the two-second banner runs out after the last roll, the level is finished and the
      // rest of the step skipped.
      if (messageTimer > 0) {
        messageTimer -= delta;
        if (messageTimer < 0) {
          if (gameOver) {
            settings.finishLevel();
            return;
          }
        }
      }
      effects.update(delta);
      if (phase == 0) {
        phase = 1;
      }
      elapsed += delta;
      strikeOccurred = false;
      if (phase == 1) {
        if (settings.paused) {
          cars[0].markDestroyed();
        }
      }
      // Forced to 2 every step, so the sound system gets track event 2 each frame.
      phase = 2;
      SoundManager.setTrackEvent(phase);
      if (settings.paused && phase == 1) {
        SoundManager.setTrackEvent(50);
      }
      track.setOrigin(currentCar.getBody());
      // Karts below the start index in lap count get an extra tick. In paused mode this happens
      // only during the first 3 s.
      for (int i = 0; i < settings.getItemCount(); i++) {
  if (cars[i].getLapCount() < settings.getStartIndex() && (!settings.paused || elapsed < 3.0f)) {
    cars[i].onExtraTick(delta);
  }
}
      // Steering and the forward tick stop once the game is over.
      if (!gameOver) {
        if (keysDown[2]) {
          currentCar.turnLeft(delta);
        }
        if (keysDown[3]) {
          currentCar.turnRight(delta);
        }
        if (touchOffset > 0.0f) {
          currentCar.turnRight(delta * touchOffset);
        } else if (touchOffset < 0.0f) {
          currentCar.turnLeft(-delta * touchOffset);
        }
        // Tilt steering: accel[1] is scaled down, a 0.1 dead zone is taken off and the result is
        // clamped to 0..1. E.g. a divisor of 10 × 10.1 = 101 with accel[1] at 30 gives 0.297 − 0.1
        // ≈ 0.20. The steering reverses while the body is flipped or Kart.turnLockTime is running.
        if (GameSettings.getLaneOffset() > 0 && (!settings.paused || elapsed >= 3.0f)) {
          float absAccel = Math.abs(accel[1] / ((GameSettings.getLaneOffset() == 1 ? 10.0f : 6.0f)
              * (GameSettings.m3FXVolume == 1 ? 10.1f : 100.0f)));
          float strength = absAccel - 0.1f;
          if (strength < 0.0f) {
            strength = 0.0f;
          }
          if (strength > 1.0f) {
            strength = 1.0f;
          }
          if (!currentCar.getBody().isFlipped()
              && Kart.turnLockTime <= 0.0f) {
            currentCar.steerMax(MathUtil.sign(accel[1]) * strength);
          } else {
            currentCar.steerMax(-MathUtil.sign(accel[1]) * strength);
          }
        }
        // The kart ticks forward while key 0 is held, or always when the level-score binding 0
        // equals Integer.MAX_VALUE. The bonus sound follows this choice.
        if (!ballLocked && (keysDown[0] || GameSettings.getLevelScore(0) == Integer.MAX_VALUE)) {
          currentCar.onTick(delta);
          SoundManager.setBonus(true);
        } else {
          SoundManager.setBonus(false);
        }
      }
      int i1;
      int i2;
      for (i1 = 0; i1 < settings.getItemCount(); i1++) {
  if (settings.paused) {
    int side = elapsed < 3.0f ? -1 : (elapsed == 3.0f ? 0 : 1);
  }
  cars[i1].updateControls(delta);
  cars[i1].simulate(delta);
}
  // Runs only for kart 0, before collisions. A full heading prediction for every kart follows
  // after the wall checks.
  for (i1 = 0; i1 <= 0; i1++) {
  cars[i1].predictHeading(delta);
}
  // Each kart pair is tested once, outer index from the second-last down. A colliding pair is
  // simulated again, and a collision led by the player kart flags strikeOccurred and requests a
  // sound.
  for (i1 = settings.getItemCount() - 2; i1 >= 0; i1--) {
  for (i2 = i1 + 1; i2 < settings.getItemCount(); i2++) {
    if (cars[i1].collideWith(cars[i2], true)) {
      if (i1 == settings.getBonusBase()) {
        strikeOccurred = true;
        SoundManager.requestSound(50 * GameSettings.getPortRoad());
      }
      cars[i1].simulate(delta);
      cars[i2].simulate(delta);
    }
  }
}
      for (i1 = 0; i1 < settings.getItemCount(); i1++) {
  if (settings.paused && elapsed < 3.0f) {
    cars[i1].collideWithWall(delta);
  } else {
    cars[i1].collideWithWall(delta);
  }
}
      // A frozen player kart also counts as a strike event and gets one more simulate and wall
      // check in this step.
      if (cars[settings.getBonusBase()].isFrozen()) {
        strikeOccurred = true;
        SoundManager.requestSound(50 * GameSettings.getPortRoad());
        cars[settings.getBonusBase()].simulate(delta);
        cars[settings.getBonusBase()].collideWithWall(delta);
      }
      for (i1 = 0; i1 < settings.getItemCount(); i1++) {
        cars[i1].predictHeading(delta);
      }
      // A second pair pass with the flag false runs after headings are predicted. Its result is
      // not used.
      for (i1 = settings.getItemCount() - 2; i1 >= 0; i1--) {
  for (i2 = i1 + 1; i2 < settings.getItemCount(); i2++) {
    cars[i1].collideWith(cars[i2], false);
  }
}
      // Moving karts integrate their motion, and frozen ones only advance their idle timer.
      // strikeOccurred, cleared at the start of the step, is what hasStrike reports.
      for (i1 = 0; i1 < settings.getItemCount(); i1++) {
  if (!cars[i1].isFrozen()) {
    if (settings.paused && elapsed < 3.0f) {
      cars[i1].integrateMotion(delta);
    } else {
      cars[i1].integrateMotion(delta);
    }
  } else {
    if (i1 == settings.getBonusBase()) {
      strikeOccurred = true;
    }
    cars[i1].updateIdleTimer(delta);
  }
}
      // Each visible pin in flight is tested against every other visible resting pin. A knock-on
      // hit refreshes lastHitTime, so the roll waits longer to settle.
      for (i1 = 0; i1 < pins.length; i1++) {
        if (pins[i1] != null && !pins[i1].isHidden() && pins[i1].isInFlight()) {
          for (i2 = 0; i2 < pins.length; i2++) {
            if (i2 != i1 && !pins[i2].isInFlight() && !pins[i2].isHidden() && pins[i2].throwAt(pins[i1])) {
              lastHitTime = System.currentTimeMillis();
            }
          }
        }
      }
      float bodyValue = currentCar.getBody().getSpeed();
      Vec3 leftTip = Vec3.offsetBy(currentCar.getPosition(), Vec2.sideOffset(-1.6f, currentCar.getHeadingVector()));
      Vec3 rightTip = Vec3.offsetBy(currentCar.getPosition(), Vec2.sideOffset(1.6f, currentCar.getHeadingVector()));
      leftTrail.setSegment(leftTrail.getEnd(), leftTip);
      centerTrail.setSegment(centerTrail.getEnd(), currentCar.getPosition());
      rightTrail.setSegment(rightTrail.getEnd(), rightTip);
      boolean noneRemaining = true;
      // Only resting visible pins can be launched, by the right, centre or left trail in that
      // order. Short-circuiting launches a pin at most once per step. Any hit locks the camera,
      // turns on depth and first-person view, and holds every pin's frame.
      for (i1 = 0; i1 < pins.length; i1++) {
        if (pins[i1] != null && !pins[i1].isInFlight() && !pins[i1].isHidden()) {
          if (pins[i1].launch(rightTrail, bodyValue, 1.8f, -currentCar.getLateralSpeed())
              || pins[i1].launch(centerTrail, bodyValue, 1.8f, -currentCar.getLateralSpeed())
              || pins[i1].launch(leftTrail, bodyValue, 1.8f, -currentCar.getLateralSpeed())) {
            lastHitTime = System.currentTimeMillis();
            pinsHit = true;
            timer.lockView();
            effects.enableDepth();
            currentCar.enableFirstPerson();
            for (i2 = 0; i2 < pins.length; i2++) {
              if (pins[i2] != null) {
                pins[i2].holdFrame();
              }
            }
          }
          // A standing pin with greater y than the ball is still ahead, so the ball has not yet
          // passed the rack.
          if (!pins[i1].isHidden() && currentCar.getPosition().getY() < pins[i1].getY()) {
            noneRemaining = false;
          }
        }
      }
      // If the ball passes every pin without a hit, the same settle window starts, so a miss is
      // still recorded as a roll.
      if (!pinsHit && noneRemaining) {
        lastHitTime = System.currentTimeMillis();
        pinsHit = true;
        timer.lockView();
        effects.enableDepth();
        currentCar.enableFirstPerson();
        for (i1 = 0; i1 < pins.length; i1++) {
          if (pins[i1] != null) {
            pins[i1].holdFrame();
          }
        }
      }
      if (!pinsHit || System.currentTimeMillis() - lastHitTime <= 1000L) {
        
      } else {
        pinsHit = false;
        timer.unlockView();
        effects.disableDepth();
        currentCar.disableFirstPerson();
        // The knocked count includes only finished pins, while pinKnocked also marks hidden ones,
        // so pins cleared earlier in the frame stay off the banner.
        int knocked = 0;
        for (i1 = 0; i1 < pins.length; i1++) {
          if (pins[i1].isFinished()) {
            knocked++;
          }
          if (!pins[i1].isFinished() && !pins[i1].isHidden()) {
            pinKnocked[i1] = false;
          } else {
            pinKnocked[i1] = true;
          }
        }
        int idx;
        // For example, the second ball of the fourth frame (frameNumber 3, rollInFrame 1) lands in
        // slot 7.
        rolls[(frameNumber << 1) + rollInFrame] = knocked;
        boolean isStrike = knocked == 10;
        // Ten pins advance to the next frame in frames 1–9. In the tenth they grant the bonus ball
        // and move to the next slot, always on a fresh rack.
        if (isStrike) {
          if (frameNumber < 9) {
            frameNumber++;
            rollInFrame = 0;
          } else {
            tenthFrameDone = true;
            rollInFrame++;
          }
          setupRoll(true);
        } else {
          idx = (frameNumber << 1) + rollInFrame;
          // A tenth-frame spare such as 7 then 3 in slots 18 and 19 grants slot 20 on a fresh
          // rack.
          if (idx == 19
              && rolls[(frameNumber << 1)
               + rollInFrame] + rolls[18] == 10) {
            tenthFrameDone = true;
            rollInFrame++;
            setupRoll(true);
          } else {
            rollInFrame++;
            // In frames 1–9 the frame ends after two balls. Otherwise the remaining pins stay for
            // the next ball.
            if (frameNumber < 9 && rollInFrame == 2) {
              frameNumber++;
              rollInFrame = 0;
              setupRoll(true);
            } else {
              setupRoll(false);
            }
          }
        }
        // An open tenth ends after two balls, and a tenth with a bonus ends after three. For
        // example, 10, 10, 10 moves rollInFrame to 1, 2 and 3.
        if (frameNumber == 9
            && (!tenthFrameDone && rollInFrame == 2
               || rollInFrame == 3)) {
          ballLocked = true;
          currentCar.markFirstPerson();
          settings.finishLevel();
          gameOver = true;
        }
        messageTimer = 2.0f;
        Graphics graphics = tutorialImage.getGraphics();
        // Frame boxes overlap by 2 px. When the ten do not fit, scale shifts the strip left to
        // centre the current frame, clamped so the right edge meets the screen edge. For example,
        // with box width 62 on a 240 px screen, frame 7 gives 120 − 390 = −270, and frame 10 is
        // clamped to 240 − 600 = −360.
        int scale = 0;
        Engine engine = this;
        if ((frameBoxImage.getWidth() - 2) * 10
            <= Device.width) {
        } else {
          int offset = (int) ((frameBoxImage.getWidth() - 2)
            * (engine.frameNumber + 0.5f));
          if (offset > Device.width / 2) {
            scale = Device.width / 2 - offset;
            if ((frameBoxImage.getWidth() - 2) * 10 + scale < Device.width) {
              scale = Device.width - (frameBoxImage.getWidth() - 2) * 10;
            }
          }
        }
        // The pin count doubles as the frame count of ten. The current frame gets the open box,
        // and the last position gets the wider tenth-frame box.
        for (i1 = 0; i1 < engine.pins.length; i1++) {
          if (engine.frameNumber == i1) {
            if (i1 == 9) {
              graphics.drawImage(frameBoxLastOpenImage,
                (frameBoxImage.getWidth() - 2) * i1 + scale, 0, Graphics.TOP | Graphics.LEFT);
            } else {
              graphics.drawImage(frameBoxOpenImage,
                (frameBoxImage.getWidth() - 2) * i1 + scale, 0, Graphics.TOP | Graphics.LEFT);
            }
          } else {
            if (i1 == 9) {
              graphics.drawImage(frameBoxLastImage,
                (frameBoxImage.getWidth() - 2) * i1 + scale, 0, Graphics.TOP | Graphics.LEFT);
            } else {
              graphics.drawImage(frameBoxImage,
                (frameBoxImage.getWidth() - 2) * i1 + scale, 0, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
        // Rebuilt by walking every recorded slot, so consecutiveStrikes and markType end up
        // describing the latest ball. The bound is the number of slots used; for example, frame 3
        // ball 2 gives 2 × 2 + 1 = 5.
        engine.consecutiveStrikes = 0;
        for (i1 = 0; i1 < 2 * engine.frameNumber + engine.rollInFrame; i1++) {
          // Slot 20 is a strike only on a full rack, after a non-strike first ball or a second
          // strike. Its mark sits 43 px into the tenth box.
          if (i1 == 20) {
            if (engine.rolls[20] == 10 && (engine.rolls[18] != 10 || engine.rolls[19] == 10)) {
              Device.scoreFont.drawString(graphics, "X",
                (frameBoxImage.getWidth() - 2) * (i1 / 2)
                  + scale + 43
                  + (20
                    - Device.scoreFont.stringWidth("X")) / 2, 35);
              engine.markType = 2;
              engine.consecutiveStrikes++;
            } else {
              // A tenth frame that opened with a strike shows a spare mark when slots 19 and 20
              // make 10 and slot 19 is no strike.
              if (engine.rolls[18] == 10 && engine.rolls[19] != 10
                  && engine.rolls[19] + engine.rolls[20] == 10) {
                Device.scoreFont.drawString(graphics, "A",
                  (frameBoxImage.getWidth() - 2) * (i1 / 2)
                    + scale + 43
                    + (20
                      - Device.scoreFont.stringWidth("A")) / 2, 35);
                engine.markType = 1;
                engine.consecutiveStrikes = 0;
              } else {
                Device.scoreFont.drawString(graphics, engine.rolls[i1] + "",
                  (frameBoxImage.getWidth() - 2) * (i1 / 2)
                    + scale + 43
                    + (20
                      - Device.scoreFont.stringWidth(
                        "" + engine.rolls[i1])) / 2, 35);
                engine.markType = 0;
                engine.consecutiveStrikes = 0;
              }
            }
          } else {
            // A gutter ball shows "-". Frames 1–9 put the first ball at +22 and the second at +43,
            // and the tenth uses +1, +22 and +43.
            if (engine.rolls[i1] == 0) {
              Device.scoreFont.drawString(graphics, "-",
                (frameBoxImage.getWidth() - 2) * (i1 / 2)
                  + scale + (i1 >= 18 ? (i1 == 18 ? 1 : 22) : i1
                    % 2 == 0 ? 22 : 43)
                  + (20
                    - Device.scoreFont.stringWidth("-")) / 2, 35);
              engine.markType = 0;
              engine.consecutiveStrikes = 0;
            } else if (engine.rolls[i1] != 10
                && (i1 % 2 != 1 || engine.rolls[i1 - 1]
                                   + engine.rolls[i1] != 10)) {
              engine.consecutiveStrikes = 0;
              engine.markType = 0;
              if (i1 < 18) {
                Device.scoreFont.drawString(graphics, engine.rolls[i1] + "",
                  (frameBoxImage.getWidth() - 2) * (i1 / 2)
                    + scale + (i1
                      % 2 == 0 ? 22 : 43)
                    + (20
                      - Device.scoreFont.stringWidth(
                        "" + engine.rolls[i1])) / 2, 35);
              } else {
                Device.scoreFont.drawString(graphics, (rolls[i1]) + "",
                  (frameBoxImage.getWidth() - 2) * (i1 / 2)
                    + scale + (i1 == 18 ? 1
                      : (i1 == 19 ? 22 : 43))
                    + (20
                      - Device.scoreFont.stringWidth("" + engine.rolls[i1])) / 2, 35);
              }
            } else {
              // strike or spare mark
              if (i1 < 18) {
                if (i1 % 2 == 0) {
                  engine.consecutiveStrikes++;
                  engine.markType = 2;
                  Device.scoreFont.drawString(graphics, "X",
                    (frameBoxImage.getWidth() - 2) * (i1 / 2)
                      + scale + (i1 % 2 == 0 ? 22 : 43)
                      + (20 - Device.scoreFont.stringWidth("X")) / 2, 35);
                  // Skips the strike frame's empty second slot so the -10 there is never drawn.
                  i1++;
                } else {
                  engine.consecutiveStrikes = 0;
                  engine.markType = 1;
                  Device.scoreFont.drawString(graphics, "A",
                    (frameBoxImage.getWidth() - 2) * (i1 / 2)
                      + scale + (i1 % 2 == 0 ? 22 : 43)
                      + (20 - Device.scoreFont.stringWidth("A")) / 2, 35);
                }
              } else {
                if (i1 == 18) {
                  Device.scoreFont.drawString(graphics, "X",
                    (frameBoxImage.getWidth() - 2) * (i1 / 2)
                      + scale + 1
                      + (20
                        - Device.scoreFont.stringWidth("X")) / 2, 35);
                  engine.consecutiveStrikes++;
                  engine.markType = 2;
                } else {
                  // Slot 19 shows "X" after a tenth-frame strike, otherwise the "A" spare mark
                  // (for example 0 then 10).
                  if (i1 == 19) {
                    if (engine.rolls[18] == 10) {
                      engine.markType = 2;
                      Device.scoreFont.drawString(graphics, "X",
                        (frameBoxImage.getWidth() - 2) * (i1 / 2)
                          + scale + 22
                          + (20
                            - Device.scoreFont.stringWidth("X")) / 2, 35);
                      engine.consecutiveStrikes++;
                    } else {
                      engine.markType = 1;
                      Device.scoreFont.drawString(graphics, "A",
                        (frameBoxImage.getWidth() - 2) * (i1 / 2)
                          + scale + 22
                          + (20
                            - Device.scoreFont.stringWidth("A")) / 2, 35);
                      engine.consecutiveStrikes = 0;
                    }
                  }
                }
              }
            }
          }
        }
        // Totals are drawn right-aligned 5 px inside each box at y 67, and frame numbers 1–10 are
        // centred at y 4. Frames still at -10 get no total.
        engine.computeScore();
        for (i1 = 0; i1 < engine.frameScores.length; i1++) {
          if (engine.frameScores[i1] >= 0) {
            Device.scoreFont.drawString(graphics, engine.frameScores[i1] + "",
              (frameBoxImage.getWidth() - 2) * (i1 + 1)
                + scale
                - Device.scoreFont.stringWidth(
                  "" + engine.frameScores[i1])
              - 5, 67);
          }
          Device.scoreFont.drawString(graphics, (i1 + 1)
            + "", (frameBoxImage.getWidth() - 2) * i1
              + scale
              + (frameBoxImage.getWidth() - 2
                - Device.scoreFont.stringWidth("" + (i1 + 1))) / 2, 4);
        }
      }
      // When kart i1 and a later kart i2 are both frozen and i1 is not remote, i2 is restarted.
      for (i1 = 0; i1 < settings.getItemCount() - 1; i1++) {
  for (i2 = i1 + 1; i2 < settings.getItemCount(); i2++) {
    if (cars[i1].isFrozen() && cars[i2].isFrozen() && !cars[i1].isRemote()) {
      cars[i2].onStart();
    }
  }
}
      // The step is passed in whole milliseconds, truncated; for example, delta 0.0333 becomes 33.
      int millis = (int)(1000.0f * delta);
      i2 = 0;
      while (i2 < settings.getItemCount()) {
        cars[i2].addScore(millis);
        // With resetFlag set, a kart whose rounded tile row equals tileCount − 5 is switched to
        // first person.
        if (GameScene.resetFlag && GameScene.tileCount - 5 == (int) (cars[i2].getPosition().getY() / Track.trackWidth + 0.5f)) {
          cars[i2].markFirstPerson();
        }
        i2++;
      }
      if (Kart.spinTime <= 0.0f) {
        BowlingCanvas.scrollOffset = 0.0f;
      }
      updateCameras(delta);
      int tileType;
      // Landing on tile type 4 raises strikeStreak, which is reset first if spinTime has run out
      // and is capped at 10. It also starts a 1 s flash and restarts the 15 s spinTime.
      if (!ballLocked && (tileType = track.getTileValue(currentCar)) == 4) {
        if (Kart.spinTime <= 0.0f) {
          strikeStreak = 0;
        }
        strikeStreak++;
        if (strikeStreak > 10) {
          strikeStreak = 10;
        }
        BowlingCanvas.hitFlashTimer = 1.0f;
        Kart.spinTime = 15.0f;
      }
      needsRedraw = true;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public final boolean hasStrike() {
    return strikeOccurred;
  }

  public final Kart getCar(int index) {
    return cars[index];
  }

  /**
   * A delta of 0 is used to refresh the camera without advancing its easing.
   */
  private void updateCameras(float delta) {
    Point body = currentCar.getBody();
    for (int i = 0; i < cameras.length; i++) {
      cameras[i].follow(body, delta);
    }
  }

  /**
   * Each action index is set when the game action or raw key code equals its binding from
   * getLevelScore(n), or a fixed raw code. From stage 2, game actions 9 and 10 also map to indexes
   * 0 and 1, swapped between active sides 3 and 1.
   */
  protected final void onKeyPressed(int keyCode) {
    if (canvas.getGameAction(keyCode) == GameSettings.getLevelScore(0) || keyCode
        == GameSettings.getLevelScore(0) || keyCode == 113
        || GameSettings.getStage() >= 2
           && (canvas.getGameAction(keyCode) == 9 && GameSettings.getActiveSide() == 3
               || canvas.getGameAction(keyCode) == 10 && GameSettings.getActiveSide() == 1)) {
      keysDown[0] = true;
    }
    if (canvas.getGameAction(keyCode) == GameSettings.getLevelScore(1) || keyCode
        == GameSettings.getLevelScore(1) || keyCode == 97
        || GameSettings.getStage() >= 2
           && (canvas.getGameAction(keyCode) == 9 && GameSettings.getActiveSide() == 1
               || canvas.getGameAction(keyCode) == 10 && GameSettings.getActiveSide() == 3)) {
      keysDown[1] = true;
    }
    if (canvas.getGameAction(keyCode) == GameSettings.getLevelScore(2) || keyCode
        == GameSettings.getLevelScore(2) || keyCode == 110) {
      keysDown[2] = true;
    }
    if (canvas.getGameAction(keyCode) == GameSettings.getLevelScore(3) || keyCode
        == GameSettings.getLevelScore(3) || keyCode == 109) {
      keysDown[3] = true;
    }
  }

  /**
   * Mirrors onKeyPressed, and also clears index 4, which no press sets.
   */
  protected final void onKeyReleased(int keyCode) {
    if (canvas.getGameAction(keyCode) == GameSettings.getLevelScore(0) || keyCode
        == GameSettings.getLevelScore(0) || keyCode == 113
        || GameSettings.getStage() >= 2
           && (canvas.getGameAction(keyCode) == 9 && GameSettings.getActiveSide() == 3
               || canvas.getGameAction(keyCode) == 10 && GameSettings.getActiveSide() == 1)) {
      keysDown[0] = false;
    }
    if (canvas.getGameAction(keyCode) == GameSettings.getLevelScore(1) || keyCode
        == GameSettings.getLevelScore(1) || keyCode == 97
        || GameSettings.getStage() >= 2
           && (canvas.getGameAction(keyCode) == 9 && GameSettings.getActiveSide() == 1
               || canvas.getGameAction(keyCode) == 10 && GameSettings.getActiveSide() == 3)) {
      keysDown[1] = false;
    }
    if (canvas.getGameAction(keyCode) == GameSettings.getLevelScore(2) || keyCode
        == GameSettings.getLevelScore(2) || keyCode == 110) {
      keysDown[2] = false;
    }
    if (canvas.getGameAction(keyCode) == GameSettings.getLevelScore(3) || keyCode
        == GameSettings.getLevelScore(3) || keyCode == 109) {
      keysDown[3] = false;
    }
    if (canvas.getGameAction(keyCode) == GameSettings.getLevelScore(4) || keyCode
        == GameSettings.getLevelScore(4)) {
      keysDown[4] = false;
    }
  }

  public final void resumeGame() {
    // The -1 coordinates clear touch steering without dismissing a tutorial. restartGame repeats
    // the same clear.
    handleTouchUp(-1, -1);
    restartGame();
  }

  /**
   * The track and karts are reloaded only when pro mode or sfx changed since they were cached.
   * Otherwise the track is flushed only if SECRET_LEVEL differs from Track.hasBonus. Every kart
   * gets initVariant either way.
   */
  public final void restartGame() {
    handleTouchUp(-1, -1);
    if (GameSettings.difficulty != 0) {
      ensureEffects();
    }
    cameraIndex = 0;
    camera = cameras[cameraIndex];
    try {
      // Unchanged settings keep loaded assets; a changed setting reloads the track and every kart
      // and refreshes the cached values.
      if (cachedProMode == GameSettings.getProMode() && cachedSfxEnabled == GameSettings.getSfxEnabled()) {
        if (GameSettings.SECRET_LEVEL != Track.hasBonus) {
          track.flush(Assets.textureCache);
        }
      } else {
        track.render(Assets.textureCache);
        for (int i = 0; i < settings.getItemCount(); i++) {
          cars[i].load(Assets.textureCache, true);
        }
        cachedProMode = GameSettings.getProMode();
        cachedSfxEnabled = GameSettings.getSfxEnabled();
      }
      for (int i = 0; i < settings.getItemCount(); i++) {
        cars[i].initVariant(Assets.textureCache);
      }
      SoundManager.release();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public final void onHide() {
    handleTouchUp(-1, -1);
    // Clearing every key stops a held key from staying down while the screen is hidden.
    for (int i = 0; i < keysDown.length; i++) {
      keysDown[i] = false;
    }
    SoundManager.hold();
  }

  public final boolean onPointerDown(int tx, int ty) {
    handleTouchDown(tx, ty);
    return true;
  }

  /**
   * Touches are ignored while the tutorial shows, and also in an 80 px top-right corner on side 0
   * or a 70 px bottom-right corner on other sides. On a 240 px wide screen at side 0, tx 200 gives
   * 1.5 × 80 / 240 = 0.5 and sets right. tx 40 gives −0.5, sets left and keeps −0.5 for extra
   * turning. A centre touch, or an active side of 2, leaves things unchanged.
   */
  public final void handleTouchDown(int tx, int ty) {
    if (showingTutorial) {
      return;
    }
    if (GameSettings.getActiveSide() == 0) {
      if (tx > Device.width - 80 && ty < 80) {
        return;
      }
    } else {
      if (tx > Device.width - 70 && ty > Device.height - 70) {
        return;
      }
    }
    if (GameSettings.getActiveSide() == 0) {
      touchOffset = 1.5f * (tx - Device.width / 2) / Device.width;
    } else if (GameSettings.getActiveSide() == 1) {
      touchOffset = 1.5f * (ty - Device.height / 2) / Device.height;
    } else if (GameSettings.getActiveSide() == 3) {
      touchOffset = 1.5f * (Device.height / 2 - ty) / Device.height;
    }
    if (touchOffset > 0.0f) {
      touchOffset = 0.0f;
      keysDown[3] = true;
      return;
    }
    if (touchOffset < 0.0f) {
      keysDown[2] = true;
      return;
    }
  }

  /**
   * Only a real touch (x ≥ 0) dismisses the tutorial. It then replaces the picture with a blank
   * strip-sized image, marks rating done and saves. Calls with -1 return early while the tutorial
   * shows; otherwise all touch steering and keys 2 and 3 are cleared.
   */
  public final void handleTouchUp(int x, int y) {
    if (showingTutorial) {
      if (x >= 0) {
        showingTutorial = false;
        tutorialImage = Image.createImage(Device.width, frameBoxImage.getHeight());
        GameSettings.rate();
        GameSettings.save();
      }
      return;
    }
    touchTilt = 0.0f;
    touchOffset = 0.0f;
    keysDown[2] = false;
    keysDown[3] = false;
  }
}
