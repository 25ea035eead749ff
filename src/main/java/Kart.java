/*
 * Simulates one kart: it reads a name, texture path, info text and car parameters from a stream,
 * then loads the kart's 3D models. Input calls change `body`'s speed and steer. `updateControls`
 * then applies coasting friction, steer release and timer countdowns. `simulate` turns `body`'s
 * velocity, yaw and steer plus track samples into forces, and integrates them into the candidate
 * `velocity` and `position` fields. `collideWithWall` and `bounce` may rewrite `body`'s velocity
 * and freeze the kart. `integrateMotion` commits the candidate state to `body` and advances the
 * turn rate and yaw, so it depends on `simulate` having run first. Several scratch vectors and
 * timers are static and shared by every kart.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Transform;

public class Kart extends FloatListener {

	/**
	 * Red shades as 0xRRGGBB ints, exposed through `getDarkColor` and `getBrightColor`.
	 */
	protected int darkColor = 0xaa0000;
	protected int brightColor = 0xff0000;

	/**
	 * The committed physical state. `simulate` reads from it, and `integrateMotion`,
	 * `collideWithWall` and `bounce` write to it.
	 */
	protected Point body = null;
	/**
	 * Created by `initCarParams` before the stream is read, because `readPlayerTrackMetadata`
	 * fills it through `readFrom`.
	 */
	protected CarParams carParams = null;

	/**
	 * Last step's front and rear tyre forces. At ground speeds below 0.4 they are averaged with
	 * the new forces to damp force reversals from frame to frame.
	 */
	private float prevFrontForce = 0.0f;
	private float prevRearForce = 0.0f;

	/**
	 * After `load`, `displayModel` and `bonusModel` are the same object, as are `displayModelLow`
	 * and `bonusModelLow`. `useFirstPerson` picks which pair is drawn and rotated.
	 */
	protected Sprite3D displayModel = null;
	private Sprite3D displayModelLow = null;
	private Sprite3D bonusModel = null;
	private Sprite3D bonusModelLow = null;

	private int idleFrames = 0;
	/**
	 * Lets `integrateMotion` skip attitude correction on the first airborne step after a grounded
	 * one.
	 */
	private boolean landingGrace = true;

	/**
	 * Input flags. The steering and throttle calls clear them, and `releaseSteer` and
	 * `applyFriction` then skip their work once and set them again. Steer release and friction
	 * therefore act only in frames with no matching input.
	 */
	protected boolean skipUpdate = true;
	private boolean skipAccel = true;

	/**
	 * Cross product of `tiltY` and `tiltX` from the last grounded `simulate`. Its Y and X parts
	 * drive pitch and roll alignment.
	 */
	private Vec3 tiltVector = null;

	/**
	 * Candidate world position and velocity from `simulate`. `integrateMotion` copies them into
	 * `body`.
	 */
	protected Vec3 position = null;
	protected Vec3 velocity = null;

	/**
	 * `body`'s velocity in the kart frame: X is the component along the heading (sin yaw, cos
	 * yaw), Y is the sideways component.
	 */
	private Vec3 localVelocity = null;
	/**
	 * Kart-frame velocity carried from one integration substep to the next.
	 */
	private Vec3 localOffset = null;
	/**
	 * Start point of each integration step, advanced after each airborne substep.
	 */
	private Vec3 lastPosition = null;

	/**
	 * Surface under `body` when grounded, or null after an airborne `simulate`. The wall and
	 * bounce code checks for null before using it.
	 */
	private GroundContact groundNormal = null;
	/**
	 * Height-test result of the previous `simulate`. It decides whether the next call uses fixed
	 * airborne substeps, and it is handed to `body.snapToGround`.
	 */
	private boolean grounded = true;
	/**
	 * Torque divided by inertia from `simulate`. `integrateMotion` and `predictHeading` add it
	 * times dt to the turn rate.
	 */
	private float angularSpeed = 0.0f;

	private float sinHeading = 0.0f;
	private float cosHeading = 0.0f;

	/**
	 * Scales the rear tyre force while the brake is held, so with 0.5 the rear grips half as hard
	 * and the tail can slide.
	 */
	private float slideFactor = 0.5f;

	private Vec2 headingVector = null;
	/**
	 * Heading predicted by `predictHeading`, as (sin, cos) of the predicted yaw.
	 */
	private Vec2 steerVector = null;

	private int bonusCounter = 0;
	private int lapCounter = 0;

	private int score = 0;
	private int coinCount = 0;
	private int totalBonus = 0;

	/**
	 * Set by `addScore` from `track.probeHeight`. `terrainY` is what `getTerrainY` returns.
	 */
	protected float terrainHeight = 0.0f;
	private float terrainY = 0.0f;
	private int playerIndex = 0;
	protected float idleTimer = 0.0f;
	protected TileMap track = null;

	/**
	 * Set by `freeze` after a wall hit and cleared at the start of each `simulate`. While it is
	 * set, `predictHeading` does nothing.
	 */
	protected boolean frozen = false;
	/**
	 * Record version the models were last loaded for. `initVariant` reloads only when
	 * `GameSettings` reports a different one.
	 */
	protected int variant = -1;
	protected boolean shadowPending = false;

	protected String name = "";
	protected String texturePath = "";
	protected String infoText = "";

	private float lateralSpeed = 0.0f;
	private Vec2 contactVector = null;
	private boolean jumpRequested = false;

	private Vec2 forwardForce = null;
	private Vec2 lateralForce = null;
	private Vec2 worldForce = null;

	/**
	 * Scratch vectors shared by all karts. Each constructor replaces them, and their contents
	 * matter only within one `simulate` or `bounce` call.
	 */
	private static Vec3 suspensionForce = null;
	private static Vec3 gravityForce = null;
	private static Vec3 dragForce = null;
	private static Vec3 totalForce = null;
	private static Vec3 acceleration = null;
	private static Vec3 contactPoint = null;

	/**
	 * Slope sample axes: 1.2 spans the samples 0.6 ahead of and behind the candidate position, and
	 * 0.6 spans the side samples 0.3 to each side.
	 */
	protected Vec3 tiltX = null;
	protected Vec3 tiltY = null;
	private Vec3 cameraOffset = null;

	protected Quat orientation = null;

	private int slotIndex = 0;
	private boolean useFirstPerson = false;
	private boolean needsRefresh = false;
	private int wobbleAmount = 0;
	/**
	 * Record counter written by `save` before it is incremented, so the first record carries 0.
	 */
	private long sequence = 0;

	public final void enableFirstPerson() {
		useFirstPerson = true;
	}

	public final void disableFirstPerson() {
		useFirstPerson = false;
	}

	/* Restarts the nitro timer and resets the offset used when sampling
	   the track height behind the kart. */
	public final void activateNitro() {
		// `simulate` counts `nitro` down by dt and stops at zero.
		nitro = nitroDuration;
		Device.sideOffset = 0.8f;
	}

	protected float lapProgress = 0.0f;
	protected boolean destroyed = false;
	/**
	 * Shared by all karts and built at most once, in `load`. While it is null, `drawShadow` draws
	 * nothing.
	 */
	protected static Sprite shadowSprite = null;
	/**
	 * Scaled track height under the kart from the last `simulate`, used as the shadow's Z.
	 */
	private float groundHeight = 0.0f;
	private Transform shadowTransform = null;

	/**
	 * Static flag that, when `GameSettings.maxLevel` is 1, decides whether steering assist may
	 * apply.
	 */
	public static boolean assistEnabled = false;
	public boolean assistSkipped = false;

	/**
	 * Static timers shared by all karts and counted down to zero in `updateControls`. A positive
	 * `turnLockTime` swaps the left and right steering handlers.
	 */
	public static float turnLockTime = 0.0f;
	public static float spinTime = 0.0f;
	public static float shakeTime = 0.0f;

	/**
	 * Grounded positions from consecutive `integrateMotion` calls, used to measure jump distance.
	 */
	private Vec2 currentPos = new Vec2(0.0f, 0.0f);
	private Vec2 previousPos = new Vec2(0.0f, 0.0f);

	/**
	 * Camera shake state advanced in `simulate`. The offset dips and then returns to zero over one
	 * second of timer.
	 */
	private float shakeOffset = 0.0f;
	private float shakeTimer = 0.0f;

	private float nitro = 0.0f;
	private float nitroDuration = 1.5f;

	/**
	 * Subclasses override this to install other parameters. It runs in the constructor before the
	 * stream is read, so the override must not depend on fields set later.
	 */
	protected void initCarParams() {
		carParams = new DefaultCarParams(this);
	}

	/**
	 * The order matters: `carParams` must exist before the stream is read, and the models load
	 * after the read. Any read failure is swallowed, so `name`, `texturePath`, `infoText` and the
	 * parameters keep whatever they held, and the stream is closed only on success. The
	 * constructor also resets the static turn-lock and spin timers and replaces the shared scratch
	 * vectors.
	 */
	public Kart(TextureCache textures, InputStream stream, int playerIndex,
				TileMap track, int slotIndex) {
		this.track = track;
		this.playerIndex = playerIndex;
		this.slotIndex = slotIndex;
		body = new Point();
		body.set(0.0f, 0.0f, 0.0f);

		new Vec2(0.0f, 0.0f);
		new Vec2(0.0f, 0.0f);
		headingVector = new Vec2(0.0f, 0.0f);
		forwardForce = new Vec2(0.0f, 0.0f);
		lateralForce = new Vec2(0.0f, 0.0f);
		steerVector = new Vec2(0.0f, 0.0f);

		turnLockTime = 0.0f;
		spinTime = 0.0f;
		initCarParams();
		try {
			readPlayerTrackMetadata(stream);
		} catch (Exception ignored) {}
		initVariant(textures);

		contactVector = new Vec2(0.0f, 0.0f);
		worldForce = new Vec2(0.0f, 0.0f);
		new Vec2(0.0f, 0.0f);
		new Vec2(0.0f, 0.0f);

		tiltVector = new Vec3(0.0f, 0.0f, 0.0f);
		localVelocity = new Vec3(0.0f, 0.0f, 0.0f);
		localOffset = new Vec3(0.0f, 0.0f, 0.0f);
		lastPosition = new Vec3(0.0f, 0.0f, 0.0f);
		dragForce = new Vec3(0.0f, 0.0f, 0.0f);
		suspensionForce = new Vec3(0.0f, 0.0f, 0.0f);
		gravityForce = new Vec3(0.0f, 0.0f, 0.0f);
		acceleration = new Vec3(0.0f, 0.0f, 0.0f);
		totalForce = new Vec3(0.0f, 0.0f, 0.0f);
		velocity = new Vec3(0.0f, 0.0f, 0.0f);
		position = new Vec3(0.0f, 0.0f, 0.0f);
		tiltX = new Vec3(0.0f, 0.0f, 0.0f);
		tiltY = new Vec3(0.0f, 0.0f, 0.0f);
		cameraOffset = new Vec3(0.0f, 0.0f, 0.0f);
		contactPoint = new Vec3(0.0f, 0.0f, 0.0f);
		orientation = new Quat(0.0f, 0.0f, 0.0f, 0.0f);

		new Quat(0.0f, 0.0f, 0.0f, 0.0f);

		shadowTransform = new Transform();
		new Transform();
		new Transform();
	}

	/**
	 * Adds 0 to 9 at random. `decreaseWobble` removes at most 1, and only while the value is
	 * positive, so the amount never drops below zero.
	 */
	protected final void increaseWobble() {
		wobbleAmount += DR.rand.nextInt(10);
	}

	protected final void decreaseWobble() {
		if (wobbleAmount > 0)
			wobbleAmount -= DR.rand.nextInt(2);
	}

	public final int getType() {
		return 0;
	}

	/**
	 * Reads four strings in order, drops the fourth, then lets `carParams` read its own fields
	 * from the same stream.
	 */
	private void readPlayerTrackMetadata(InputStream stream) throws IOException {
		name = StreamUtil.readString(stream);
		texturePath = StreamUtil.readString(stream);
		infoText = StreamUtil.readString(stream);
		StreamUtil.readString(stream);
		carParams.readFrom(stream);
		stream.close();
	}

	public void initVariant(TextureCache textures) {
		if (variant == GameSettings.getRecordVersion()) {
			return;
		}
		load(textures, true);
	}

	/**
	 * Places the shadow at `body`'s X and Y and the last ground height, shifts it by (0, 0.1,
	 * 1.8), then applies yaw about Z, pitch about X and roll about Y, converting radians to
	 * degrees with x/π·180. For example, a yaw of π/2 becomes a -90° turn. A non-uniform scale
	 * stretches the sprite to the kart's footprint.
	 */
	public void drawShadow(Graphics2 graphics) {
		if (shadowSprite == null) {
			return;
		}

		shadowTransform.setIdentity();
		shadowTransform.postTranslate(body.getX(), body.getY(), groundHeight);
		shadowTransform.postTranslate(-0.0f, 0.1f, 1.8f);
		shadowTransform.postRotate(-body.getYaw() / 3.1415927f * 180.0f, 0.0f, 0.0f, 1.0f);
		shadowTransform.postRotate(body.getPitch() / 3.1415927f * 180.0f, 1.0f, 0.0f, 0.0f);
		shadowTransform.postRotate((-body.getRoll()) / 3.1415927f * 180.0f, 0.0f, 1.0f, 0.0f);

		shadowTransform.postScale(0.77f, 1.21f, 1.1f);
		shadowSprite.draw(graphics, shadowTransform);
		shadowPending = false;
	}

	/**
	 * The main model path depends on whether `retryCount` is positive, and the low model always
	 * uses the second path. Both display references are aliased to the bonus models, so the four
	 * `setTranslation` calls move only two objects. The shadow sprite is created only when
	 * vibration is enabled and no sprite exists yet; a failed texture load leaves it null.
	 */
	public void load(TextureCache textures, boolean force) {
		Model.culled = false;

		if (variant != GameSettings.getRecordVersion()) {
			variant = GameSettings.getRecordVersion();
		}

		Model.culled = false;

		// proMode is forced from retryCount only while the bonus model is built, then restored.
		boolean wasProMode = GameSettings.proMode;
		GameSettings.proMode = GameSettings.retryCount > 0;

		String modelPath = GameSettings.retryCount > 0
				? "/models/bonus"
				: "/models/bonus_l";
		bonusModel = new Model(Assets.textureCache, modelPath, "/tex/bonus.png",
				GameSettings.textureFilter, false, false);

		GameSettings.proMode = wasProMode;

		bonusModelLow = new Model(Assets.textureCache, "/models/bonus_l",
				"/tex/bonus.png", GameSettings.textureFilter, false, false);
		displayModel = bonusModel;
		displayModelLow = bonusModelLow;

		if (GameSettings.getVibraIsEnabled() && shadowSprite == null) {
			try {
				shadowSprite = new Sprite(textures.getTexture("/tex/shadow.png", true), true, true);
			} catch (IOException ignored) {}
		}

		displayModel.setTranslation(body.getX(), body.getY(), body.getZ());
		displayModelLow.setTranslation(body.getX(), body.getY(), body.getZ());
		bonusModel.setTranslation(body.getX(), body.getY(), body.getZ());
		bonusModelLow.setTranslation(body.getX(), body.getY(), body.getZ());
		updateModelRotation();
	}

	/**
	 * Draws 0.5 below `body`'s Z and draws only one of the two models, the one
	 * `updateModelRotation` just rotated.
	 */
	public final void draw(Graphics2 graphics) {
		displayModel.setTranslation(body.getX(), body.getY(), body.getZ() - 0.5f);
		displayModelLow.setTranslation(body.getX(), body.getY(), body.getZ() - 0.5f);
		bonusModel.setTranslation(body.getX(), body.getY(), body.getZ() - 0.5f);
		bonusModelLow.setTranslation(body.getX(), body.getY(), body.getZ() - 0.5f);
		updateModelRotation();

		if (useFirstPerson) {
			graphics.draw(displayModel);
		} else {
			graphics.draw(displayModelLow);
		}
	}

	/**
	 * Throttle. While speed is negative the kart brakes instead and gains no speed. Otherwise
	 * speed grows by acceleration·dt, for example 5·0.1 = 0.5, and is capped at the maximum speed.
	 */
	public final void onTick(float dt) {
		skipAccel = false;

		if (body.getSpeed() < 0.0f) {
			body.brake();
			return;
		}

		body.addSpeed(getCarParams().getAcceleration() * dt);

		if (body.getSpeed() > getCarParams().getMaxSpeed()) {
			body.setSpeed(getCarParams().getMaxSpeed());
		}
	}

	/**
	 * Brake and reverse. A kart moving forward faster than 0.1 ground speed brakes. Otherwise
	 * speed falls by acceleration·dt and is held at the minimum speed.
	 */
	public final void onPause(float dt) {
		skipAccel = false;

		if (!body.isReversed() && body.getGroundSpeed() > 0.1f) {
			body.brake();
			return;
		}

		body.addSpeed((-getCarParams().getAcceleration()) * dt);

		if (body.getSpeed() < getCarParams().getMinSpeed()) {
			body.setSpeed(getCarParams().getMinSpeed());
		}
	}

	/**
	 * Raises steer by the speed-dependent rate times dt, and resets steer to 0 when ground speed
	 * is below 0.01. When all assist conditions hold, the step is multiplied by 1.2 − 0.2·|steer|:
	 * ×1.2 at steer 0 and ×1.1 at 0.5. The result is capped above by turnLimit/groundSpeed, which
	 * is itself held at the maximum steer. This handler caps only the upper bound; `driveReverse`
	 * caps the lower.
	 */
	private void driveForward(float dt) {
		if (body.getGroundSpeed() < 0.01f) {
			body.setSteer(0.0f);
			return;
		}

		CarParams carParams = getCarParams();
		float turnAssist = carParams.getSteerRate(body.getGroundSpeed()) * dt;

		float steerAmount = Math.abs(body.getSteer());
		if (!assistSkipped
				&& steerAmount < 1.0f
				&& this.carParams.hasSteerAssist()
				&& (GameSettings.maxLevel != 1 || Kart.assistEnabled)
				&& GameSettings.getLaneOffset() == 0) {
			if (GameSettings.maxLevel != 2) {
				boolean assistEnabled = Kart.assistEnabled;
				turnAssist *= 1.2f - (0.2f * steerAmount);
			} else {
				boolean assistEnabled = Kart.assistEnabled;
				turnAssist *= 1.2f - (0.2f * steerAmount);
			}
		}

		// Clearing the flag here limits a skip request to one steering call.
		assistSkipped = false;
		body.addSteer(turnAssist);

		float maxSteer = 0.0f;

		if (body.getGroundSpeed() > 0.0f) {
			maxSteer = getCarParams().getTurnLimit(body.getGroundSpeed()) / body.getGroundSpeed();
			if (maxSteer > getCarParams().getMaxSteer()) {
				maxSteer = getCarParams().getMaxSteer();
			}
		} else {
			maxSteer = getCarParams().getMaxSteer();
		}

		if (body.getSteer() > maxSteer) {
			body.setSteer(maxSteer);
		}
	}

	/**
	 * Sets steer outright instead of stepping it: −maxSteer·dt when driving forward, +maxSteer·dt
	 * when reversed.
	 */
	public final void steerMax(float dt) {
		skipUpdate = false;

		if (body.getGroundSpeed() < 0.01f) {
			body.setSteer(0.0f);
			return;
		}

		if (!body.isReversed()) {
			body.setSteer((-getCarParams().getMaxSteer()) * dt);
		} else {
			body.setSteer(getCarParams().getMaxSteer() * dt);
		}
	}

	/**
	 * Mirror of `driveForward`: steer falls by the rate times dt and is capped below at −maxSteer.
	 */
	private void driveReverse(float dt) {
		if (body.getGroundSpeed() < 0.01f) {
			body.setSteer(0.0f);
			return;
		}

		CarParams carParams = getCarParams();
		float turnAssist = (-carParams.getSteerRate(body.getGroundSpeed())) * dt;

		float steerAmount = Math.abs(body.getSteer());
		if (!assistSkipped
				&& steerAmount < 1.0f
				&& this.carParams.hasSteerAssist()
				&& (GameSettings.maxLevel != 1 || Kart.assistEnabled)
				&& GameSettings.getLaneOffset() == 0) {
			if (GameSettings.maxLevel != 2) {
				boolean assistEnabled = Kart.assistEnabled;
				turnAssist *= 1.2f - (0.2f * steerAmount);
			} else {
				boolean assistEnabled = Kart.assistEnabled;
				turnAssist *= 1.2f - (0.2f * steerAmount);
			}
		}

		assistSkipped = false;
		body.addSteer(turnAssist);

		float maxSteer = 0.0f;

		if (body.getGroundSpeed() > 0.0f) {
			maxSteer = getCarParams().getTurnLimit(body.getGroundSpeed()) / body.getGroundSpeed();
			if (maxSteer > getCarParams().getMaxSteer()) {
				maxSteer = getCarParams().getMaxSteer();
			}
		} else {
			maxSteer = getCarParams().getMaxSteer();
		}

		if (body.getSteer() < (-maxSteer)) {
			body.setSteer(-maxSteer);
		}
	}

	/**
	 * A kart that is reversed, or under a turn lock, gets the opposite handler. `turnRight`
	 * applies the same swap.
	 */
	public final void turnLeft(float dt) {
		skipUpdate = false;

		if (body.isReversed() || turnLockTime > 0.0f) {
			driveReverse(dt);
		} else {
			driveForward(dt);
		}
	}

	public final void turnRight(float dt) {
		skipUpdate = false;

		if (body.isReversed() || turnLockTime > 0.0f) {
			driveForward(dt);
		} else {
			driveReverse(dt);
		}
	}

	/**
	 * Runs once per frame after input. It damps speeds over 10 by 1 − dt·(s−10)/13/1.7 on the
	 * ground, and by /2.0 in place of /1.7 in the air. For s = 23 and dt = 0.1 that gives 0.941
	 * grounded and 0.95 airborne. It then applies friction, steer release and spin damping, and
	 * counts the static timers down to zero.
	 */
	public final void updateControls(float dt) {
		// Damp fast movement while coasting or airborne
		if ((skipAccel || !body.isGrounded()) && body.getVelocity().length() > 10.0f) {
			float speedXZ = body.getVelocity().length();

			if (body.isGrounded()) {
				float diff = 1.0f - (((dt * (speedXZ - 10.0f)) / 13.0f) / 1.7f);
				body.getVelocity().scale(diff);
			} else {
				float diff = 1.0f - (((dt * (speedXZ - 10.0f)) / 13.0f) / 2.0f);
				body.getVelocity().scale(diff);
			}
		}

		applyFriction(dt);
		releaseSteer();
		body.setSpinDamping(dt * getCarParams().getSpinDamping());

		if (spinTime > 0.0f) {
			spinTime -= dt;
			if (spinTime < 0.0f) {
				spinTime = 0.0f;
			}
		}

		if (turnLockTime > 0.0f) {
			turnLockTime -= dt;
			if (turnLockTime < 0.0f) {
				turnLockTime = 0.0f;
			}
		}

		if (shakeTime > 0.0f) {
			shakeTime -= dt;
			if (shakeTime < 0.0f) {
				shakeTime = 0.0f;
			}
		}
	}

	/**
	 * Moves speed toward zero by deceleration·dt without crossing it. For example, speed 0.3 with
	 * a 5·0.1 step would reach −0.2 and is set to 0. A speed of zero stays zero.
	 */
	public void applyFriction(float dt) {
		if (!skipAccel) {
			skipAccel = true;
			return;
		}

		if (body.getSpeed() > 0.0f) {
			body.addSpeed((-getCarParams().getDeceleration()) * dt);

			if (body.getSpeed() < 0.0f) {
				body.setSpeed(0.0f);
			}
		} else {
			body.addSpeed(getCarParams().getDeceleration() * dt);

			if (body.getSpeed() > 0.0f) {
				body.setSpeed(0.0f);
			}
		}
	}

	/**
	 * With no steering input since the last call, steer snaps straight to 0 rather than easing
	 * back.
	 */
	public void releaseSteer() {
		if (!skipUpdate) {
			skipUpdate = true;
			return;
		}

		float turnSpeed = body.getSteer();

		int turnSign = turnSpeed > 0.0f ? 1 : (turnSpeed == 0.0f ? 0 : -1);
		body.setSteer(0.0f);
	}

	public final float getLateralSpeed() {
		return lateralSpeed;
	}

	public void simulate(float dt) {
		if (nitro > 0.0f) {
			nitro -= dt;
			if (nitro < 0.0f) {
				nitro = 0.0f;
			}
		}

		// When idle, a shake starts with a 1-in-100 chance per call. For about 0.833 of the timer
		// the offset falls at 1.5 per unit of dt (−1.25). In the last 0.1667 it rises at 7.5
		// (+1.25), so it comes back to about zero before the reset.
		if (shakeTimer <= 0.0f && DR.rand.nextInt(100) == 1) {
			shakeTimer = 1.0f;
		} else if (shakeTimer > 0.0f) {
			if (shakeTimer > 0.16666667f) {
				shakeOffset -= ((dt / 2.0f) * 3.0f);
			} else {
				shakeOffset += (((dt / 2.0f) * 5.0f) * 3.0f);
			}

			shakeTimer -= dt;
			if (shakeTimer < 0.0f) {
				shakeTimer = 0.0f;
				shakeOffset = 0.0f;
			}
		}

		// Cleared every step, so a kart stays frozen only if `collideWithWall` hits again after
		// this step.
		frozen = false;

		sinHeading = (float) Math.sin(body.getYaw());
		cosHeading = (float) Math.cos(body.getYaw());

		headingVector.set(sinHeading, cosHeading);
		headingVector.normalize();

		// World velocity rotated into the kart's frame
		localVelocity.set(
				(cosHeading * body.getVelocity().getY())
						+ (sinHeading * body.getVelocity().getX()),
				((-sinHeading) * body.getVelocity().getY())
						+ (cosHeading * body.getVelocity().getX()),
				body.getVelocity().getZ());

		body.setReversed(localVelocity.getX() < 0.0f);

		// Components under 0.001 count as zero, so the sign tests and force terms below see a kart
		// at rest as exactly at rest.
		if (Math.abs(localVelocity.getX()) < 0.001f) {
			localVelocity.setX(0.0f);
		}

		if (Math.abs(localVelocity.getY()) < 0.001f) {
			localVelocity.setY(0.0f);
		}

		if (Math.abs(localVelocity.getZ()) < 0.001f) {
			localVelocity.setZ(0.0f);
		}

		float friction = 0.0f;
		float lateralGrip = 0.0f;
		// Half the wheelbase times the turn rate gives the sideways speed at an axle caused by
		// yaw. `MathUtil.clampUnit` pairs it, and then the sideways speed, with the magnitude of
		// the forward speed. When the forward speed is exactly 0 both stay 0.
		float drift = getCarParams().getWheelBase() * 0.5f;
		float drift2 = drift * body.getTurnRate();

		if (localVelocity.getX() < 0.0f) {
			friction = (float) MathUtil.clampUnit(drift2, -localVelocity.getX());
			lateralGrip = (float) MathUtil.clampUnit(localVelocity.getY(), -localVelocity.getX());
		} else if (localVelocity.getX() > 0.0f) {
			friction = (float) MathUtil.clampUnit(drift2, localVelocity.getX());
			lateralGrip = (float) MathUtil.clampUnit(localVelocity.getY(), localVelocity.getX());
		}

		if (Math.abs(friction) < 0.01f) {
			friction = 0.0f;
		}

		if (Math.abs(lateralGrip) < 0.01f) {
			lateralGrip = 0.0f;
		}

		lateralSpeed = lateralGrip;

		// The front slip subtracts the steer angle and the rear does not. The rear value also
		// becomes `body`'s slip angle, and both are zeroed in the air so tyres give no force.
		float wheelForceLeft = lateralGrip + friction - body.getSteer();
		float wheelForceRight = lateralGrip - friction;

		body.setSlipAngle(wheelForceRight);

		if (!body.isGrounded()) {
			wheelForceLeft = 0.0f;
			wheelForceRight = 0.0f;
		}

		// Each tyre force is the cornering factor times stiffness·slip clamped to ±maxSlip. For
		// example, stiffness 5 and slip 0.3 give 1.5, which a maxSlip of 1 clamps to 1.
		forwardForce.set(0.0f, getCarParams().getCorneringFactor()
				* Math.max(-getCarParams().getMaxSlip(),
				Math.min(getCarParams().getMaxSlip(), getCarParams().getFrontStiffness() * wheelForceLeft)));

		if (body.getBrake() > 0.0f) {
			lateralForce.set(0.0f, getCarParams().getCorneringFactor() * slideFactor
					* Math.max(-getCarParams().getMaxSlip(),
					Math.min(getCarParams().getMaxSlip(), getCarParams().getRearStiffness() * wheelForceRight)));
		} else {
			lateralForce.set(0.0f, getCarParams().getCorneringFactor()
					* Math.max(-getCarParams().getMaxSlip(),
					Math.min(getCarParams().getMaxSlip(), getCarParams().getRearStiffness() * wheelForceRight)));
		}

		if (Math.abs(forwardForce.getY()) > 0.0f
				&& Math.abs(prevFrontForce) > 0.0f
				&& body.getGroundSpeed() < 0.4f) {
			forwardForce.setY((forwardForce.getY() + prevFrontForce) / 2.0f);
		}

		if (Math.abs(lateralForce.getY()) > 0.0f
				&& Math.abs(prevRearForce) > 0.0f
				&& body.getGroundSpeed() < 0.4f) {
			lateralForce.setY((lateralForce.getY() + prevRearForce) / 2.0f);
		}

		prevRearForce = lateralForce.getY();
		prevFrontForce = forwardForce.getY();

		groundNormal = null;

		// Assumes `getSurfaceAt` returns a surface while grounded. The slope along the heading is
		// (nx·sin + ny·cos)/nz.
		if (body.isGrounded()) {
			groundNormal = track.getSurfaceAt(body.getX(), body.getY());

			float slipAngle = ((groundNormal.getNormalX() * sinHeading)
					+ (groundNormal.getNormalY() * cosHeading)) / groundNormal.getNormalZ();

			// Drive force along the heading is 100·(speed − brakeForce·brake·sign(forward speed)),
			// and its Z part is |drive·slope|.
			suspensionForce.set(
					100.0f * (body.getSpeed()
							- (getCarParams().getBrakeForce() * body.getBrake() * MathUtil.sign(localVelocity.getX()))),
					0.0f,
					0.0f);

			// The slope term points against the slope's sign with size 2·9.8·mass·s²/√(s²+1). For
			// s = 0.5 that is 19.6·mass·0.2236 ≈ 4.38·mass.
			gravityForce.set(-MathUtil.sign(slipAngle), 0.0f, 0.0f);
			gravityForce.setZ(Math.abs(gravityForce.getX() * slipAngle));
			suspensionForce.setZ(Math.abs(suspensionForce.getX() * slipAngle));

			float slipSq = slipAngle * slipAngle;
			gravityForce.scale((((9.8f * 2.0f) * getCarParams().getMass()) * slipSq)
					/ ((float) Math.sqrt((slipSq + 1.0f))));
		} else {
			// In the air there is no drive force, and a Z term of 4·9.8·mass replaces the slope
			// term.
			suspensionForce.set(0.0f, 0.0f, 0.0f);
			gravityForce.set(0.0f, 0.0f, (9.8f * 4.0f) * getCarParams().getMass());
		}

		// Rolling resistance is linear and air drag quadratic; x·|x| keeps the sign so drag always
		// opposes motion. Z gets rolling resistance only.
		dragForce.set(
				-(getCarParams().getRollingResistance() * localVelocity.getX())
						- (getCarParams().getAirDrag() * localVelocity.getX() * Math.abs(localVelocity.getX())),
				-(getCarParams().getRollingResistance() * localVelocity.getY())
						- (getCarParams().getAirDrag() * localVelocity.getY() * Math.abs(localVelocity.getY())),
				-(getCarParams().getRollingResistance() * localVelocity.getZ()));

		// Both tyre forces are built with X = 0, so only the Y term is nonzero here: cos(steer)
		// times the front force plus the rear force.
		worldForce.set(
				((float) Math.sin(body.getSteer())) * forwardForce.getX() + lateralForce.getX(),
				((float) Math.cos(body.getSteer())) * forwardForce.getY() + lateralForce.getY());

		totalForce.set(
				suspensionForce.getX() + worldForce.getX() + dragForce.getX() + gravityForce.getX(),
				suspensionForce.getY() + worldForce.getY() + dragForce.getY() + gravityForce.getY(),
				suspensionForce.getZ() + gravityForce.getZ() + dragForce.getZ());

		// Near standstill, when the sideways force beats the forward force and the kart is not
		// moving forward, sideways motion and force are cancelled so the kart does not creep
		// sideways.
		if (body.getGroundSpeed() < 0.2f
				&& Math.abs(totalForce.getX()) < Math.abs(totalForce.getY())
				&& body.getForwardVelocity() <= 0.0f) {
			localVelocity.setY(0.0f);
			totalForce.setY(0.0f);
		}

		// Front force acts on the front axle arm and rear force on the rear arm, so opposing
		// moments give the yaw torque.
		float torque = (getCarParams().getFrontAxle() * forwardForce.getY())
				- (getCarParams().getRearAxle() * lateralForce.getY());

		acceleration.set(
				totalForce.getX() / getCarParams().getMass(),
				totalForce.getY() / getCarParams().getMass(),
				totalForce.getZ() / getCarParams().getMass());

		angularSpeed = torque / getCarParams().getInertia();

		localOffset.set(localVelocity.getX(), localVelocity.getY(), localVelocity.getZ());
		lastPosition.set(body.getX(), body.getY(), body.getZ());

		// Airborne motion is integrated in fixed 0.01 steps
		while (!grounded && dt > 0.01f) {
			dt -= 0.01f;

			velocity.set(0.01f * acceleration.getX(), 0.01f * acceleration.getY(), 0.01f * acceleration.getZ());
			velocity.add(localOffset.getX(), localOffset.getY(), localOffset.getZ());

			velocity.set(
					(cosHeading * velocity.getY()) + (sinHeading * velocity.getX()),
					((-sinHeading) * velocity.getY()) + (cosHeading * velocity.getX()),
					velocity.getZ());

			// Caps horizontal speed at the velocity limit and keeps its direction.
			if (velocity.lengthXY() > getCarParams().getVelocityLimit()) {
				velocity.normalizeXY();
				velocity.setX(velocity.getX() * getCarParams().getVelocityLimit());
				velocity.setY(velocity.getY() * getCarParams().getVelocityLimit());
			}

			localOffset.set(
					(cosHeading * velocity.getY()) + (sinHeading * velocity.getX()),
					((-sinHeading) * velocity.getY()) + (cosHeading * velocity.getX()),
					velocity.getZ());

			position.set(
					lastPosition.getX() + (0.01f * velocity.getX()),
					lastPosition.getY() + (0.01f * velocity.getY()),
					lastPosition.getZ() + (0.01f * velocity.getZ()));

			lastPosition.set(position.getX(), position.getY(), position.getZ());
		}

		velocity.set(dt * acceleration.getX(), dt * acceleration.getY(), dt * acceleration.getZ());
		velocity.add(localOffset.getX(), localOffset.getY(), localOffset.getZ());

		// Subclass hook that sees the kart-frame velocity before it is turned into world axes.
		onVelocityComputed();

		velocity.set(
				(cosHeading * velocity.getY()) + (sinHeading * velocity.getX()),
				((-sinHeading) * velocity.getY()) + (cosHeading * velocity.getX()),
				velocity.getZ());

		if (velocity.lengthXY() > getCarParams().getVelocityLimit()) {
			velocity.normalizeXY();
			velocity.setX(velocity.getX() * getCarParams().getVelocityLimit());
			velocity.setY(velocity.getY() * getCarParams().getVelocityLimit());
		}

		position.set(
				lastPosition.getX() + (dt * velocity.getX()),
				lastPosition.getY() + (dt * velocity.getY()),
				lastPosition.getZ() + (dt * velocity.getZ()));

		// Samples the track `Device.sideOffset` behind the candidate point along the heading;
		// `activateNitro` sets that offset to 0.8. Heights are scaled by the track width.
		float trackHeightAtPos = track.getHeightAt(
				position.getX() - (Device.sideOffset * sinHeading),
				position.getY() - (Device.sideOffset * cosHeading));

		float trackZ = trackHeightAtPos * Track.trackWidth;

		grounded = true;
		groundHeight = trackZ;

		float heightDiff = trackZ - position.getZ();

		// A track height more than 0.01 above the candidate Z marks the kart airborne. Within 2.5
		// it snaps to the track, and beyond that Z is only held at the track height below.
		if (heightDiff > 0.01f) {
			grounded = false;
		} else {
			if (Math.abs(heightDiff) <= 2.5f) {
				position.setZ(trackZ);

				// Vertical velocity follows the height change over the horizontal move: vz =
				// vx·dz/dx, falling back to Y, else 0. For example, vx 4 with dx 0.2 and dz 0.05
				// gives vz = 1.
				if (position.getX() - body.getPosition().getX() != 0.0f) {
					velocity.setZ(
							(velocity.getX() * (position.getZ() - body.getPosition().getZ()))
									/ (position.getX() - body.getPosition().getX()));
				} else if (position.getY() - body.getPosition().getY() != 0.0f) {
					velocity.setZ(
							(velocity.getY() * (position.getZ() - body.getPosition().getZ()))
									/ (position.getY() - body.getPosition().getY()));
				} else {
					velocity.setZ(0.0f);
				}

				// On landing, a downward speed below −0.3 is dropped so the kart does not keep
				// sinking into the track.
				if (!body.isGrounded() && velocity.getZ() < -0.3f) {
					velocity.setZ(0.0f);
				}
			}
		}

		// Candidate Z never ends above the track height.
		if (position.getZ() > trackZ) {
			position.setZ(trackZ);
		}

		float frontLeftHeight = track.getHeightAt(position.getX() + (0.6f * sinHeading),
				position.getY() + (0.6f * cosHeading));

		float frontRightHeight = track.getHeightAt(position.getX() - (0.6f * sinHeading),
				position.getY() - (0.6f * cosHeading));

		float leftSideHeight = track.getHeightAt(position.getX() - (0.3f * cosHeading),
				position.getY() + (0.3f * sinHeading));

		float rightSideHeight = track.getHeightAt(position.getX() + (0.3f * cosHeading),
				position.getY() - (0.3f * sinHeading));

		// True only after a grounded step. `integrateMotion` uses it to align pitch and roll with
		// `tiltVector`.
		jumpRequested = false;

		if (grounded) {
			tiltX.set(1.2f, 0.0f,
					Track.trackWidth * (frontLeftHeight - frontRightHeight));
			tiltY.set(0.0f, 0.6f, Track.trackWidth * (rightSideHeight - leftSideHeight));

			jumpRequested = true;
			tiltVector.cross(tiltY, tiltX);
		}
	}

	/**
	 * Refreshes the heading from `body`'s yaw, adds 4 to the X part of `velocity`, and writes the
	 * rotated result into `body`.
	 */
	public final void boost() {
		sinHeading = (float) Math.sin(body.getYaw());
		cosHeading = (float) Math.cos(body.getYaw());

		velocity.add(4.0f, 0.0f, 0.0f);
		body.setVelocity((cosHeading * velocity.getY()) + (sinHeading * velocity.getX()),
				((-sinHeading) * velocity.getY()) + (cosHeading * velocity.getX()), velocity.getZ());
	}

	protected void onVelocityComputed() {
	}

	public final void markDestroyed() {
		destroyed = true;
	}

	/**
	 * Always aims the shared chase camera from `body`'s position to the candidate position and
	 * marks it dirty. Wall response runs only when `track.isNearLinked()`, and the method returns
	 * 1 in that case, else 0.
	 */
	public final int collideWithWall(float dt) {
		int contactCount = 0;

		orientation.setFrom(body.getPosition(), position);
		cameraOffset.set(-body.getPosition().getZ(), -position.getZ(), 0.0f);

		CameraRig.chase.setFrom(body.getPosition(), position);
		CameraRig.targetOffset.set(-body.getPosition().getZ(), -position.getZ(), 0.0f);
		markCameraDirty();

		if (track.isNearLinked()) {
			Quat viewRot = CameraRig.viewRotation;

			// Slow karts, under 0.7 ground speed, keep more speed (0.8 instead of 0.7) and more
			// side force (0.7 instead of 0.5).
			float turnScale = 0.5f;
			float speedScale = 0.7f;

			if (body.getGroundSpeed() < 0.7f) {
				speedScale = 0.8f;
				turnScale = 0.7f;
			}

			float dotProduct = Vec2.dot(velocity, viewRot.getAxis());
			float speed = velocity.length();

			// Slower karts get a larger ratio: limit 20 at speed 10 gives 0.2 + 0.5 = 0.7. The
			// ratio is capped at 1.
			float maxSpeedRatio = (0.2f + (getCarParams().getVelocityLimit() - speed)
					/ getCarParams().getVelocityLimit());
			if (maxSpeedRatio > 1.0f) {
				maxSpeedRatio = 1.0f;
			}

			// Slide along the wall: drop the part of the velocity facing it
			contactVector.set(velocity.getX() - dotProduct * 1.0f * viewRot.getX(),
					velocity.getY() - dotProduct * 1.0f * viewRot.getY());
			contactVector.normalize();

			// `rightDot` nears 1 once the facing part is removed. Averaging it with the speed
			// ratio sets how hard the kart is pushed back along the axis, times 4·dt.
			float rightDot = 1.0f - Math.abs(
					contactVector.getX() * viewRot.getX() + contactVector.getY() * viewRot.getY());
			float slipFactor = (rightDot + maxSpeedRatio) / 2.0f;

			contactVector.add(viewRot.getX() * slipFactor * 4.0f * dt,
					viewRot.getY() * slipFactor * 4.0f * dt);

			// The new speed is 0.7 or 0.8 of the old, but never below 2, so the kart cannot stall
			// against the wall.
			float newSpeed = speedScale * velocity.length();
			if (newSpeed < 2.0f) {
				newSpeed = 2.0f;
			}

			contactVector.normalize();
			contactVector.scale(newSpeed);

			float newZ = velocity.getZ();

			// Sets vz so the velocity lies in the ground plane: n·v = 0 gives vz = −(nx·vx +
			// ny·vy)/nz, which is why nz must be nonzero.
			if (grounded && groundNormal != null && groundNormal.getNormalZ() != 0.0f) {
				updateGroundNormal();
				newZ = -((groundNormal.getNormalX() * contactVector.getX())
						+ (groundNormal.getNormalY() * contactVector.getY()))
						/ groundNormal.getNormalZ();
			}

			body.setVelocity(contactVector.getX(), contactVector.getY(), newZ);

			contactVector.set((cosHeading * contactVector.getY()) + (sinHeading * contactVector.getX()),
					((-sinHeading) * contactVector.getY()) + (cosHeading * contactVector.getX()));

			// Above ground speed 1, sideways speed in the kart frame is held to ±5.
			if (body.getGroundSpeed() > 1.0f) {
				if (contactVector.getY() > 5.0f) {
					contactVector.setY(5.0f);
				} else if (contactVector.getY() < -5.0f) {
					contactVector.setY(-5.0f);
				}
			}

			body.setLocalVelocity(contactVector.getX(), contactVector.getY());

			// The side force magnitude is raised to at least 1.5 when nonzero: 0.5·grip 1·forward
			// 2 = 1.0 becomes 1.5. Above ground speed 2 it is capped at ±2, and the sign flips
			// when moving backward.
			float corneringForce = turnScale * body.getGrip() * body.getForwardVelocity();
			if (corneringForce < 1.5f && corneringForce > 0.0f) {
				corneringForce = 1.5f;
			}

			if (corneringForce > -1.5f && corneringForce < 0.0f) {
				corneringForce = -1.5f;
			}

			if (body.getGroundSpeed() > 2.0f) {
				if (corneringForce > 2.0f && corneringForce > 0.0f) {
					corneringForce = 2.0f;
				}

				if (corneringForce < -2.0f && corneringForce < 0.0f) {
					corneringForce = -2.0f;
				}
			}

			if (localVelocity.getX() >= 0.0f) {
				body.setSideForce(corneringForce);
			} else {
				body.setSideForce(-corneringForce);
			}

			// Freezing resets the candidate position to `body`'s, so `integrateMotion` does not
			// carry the kart into the wall.
			freeze();
			contactCount = 1;
		}
		return contactCount;
	}

	protected void updateGroundNormal() {
		groundNormal = track.getSurfaceAt(body.getX(), body.getY());
	}

	/**
	 * `contactVector` becomes `contactPoint` plus 2·(−rot.dot(contactPoint)) along rot's axis, the
	 * d − 2(d·n)n reflection form. It is then normalized, scaled to speed·damping, and multiplied
	 * per axis by offset·(0.75 − damping) and offset·(1 − damping); with damping 0.5 those factors
	 * are 0.25 and 0.5. Unlike `collideWithWall`, this neither freezes the kart nor caps the side
	 * force above.
	 */
	protected final void bounce(Quat rot, Vec3 contact, float damping, float slip, Vec3 offset) {
		contactPoint.subtract(contact, velocity);
		float dot = -rot.dot(contactPoint);
		contactVector.copyFrom(rot.getAxis());
		contactVector.scale(dot * 2.0f);
		contactVector.add(contactPoint.getX(), contactPoint.getY());
		contactVector.offsetBy(contactVector, contact);
		contactVector.normalize();
		contactVector.scale(velocity.length() * damping);
		contactVector.multiply(offset.getX() * (0.75f - damping), offset.getY() * (1.0f - damping));

		float newZ = velocity.getZ();

		if (grounded && groundNormal != null && groundNormal.getNormalZ() != 0.0f) {
			updateGroundNormal();
			newZ = -((groundNormal.getNormalX() * contactVector.getX())
					+ (groundNormal.getNormalY() * contactVector.getY()))
					/ groundNormal.getNormalZ();
		}

		body.setVelocity(contactVector.getX(), contactVector.getY(), newZ);
		contactVector.set((cosHeading * contactVector.getY()) + (sinHeading * contactVector.getX()),
				((-sinHeading) * contactVector.getY()) + (cosHeading * contactVector.getX()));
		body.setLocalVelocity(contactVector.getX(), contactVector.getY());

		float corneringForce = 0.4f * body.getGrip() * body.getForwardVelocity();

		if (corneringForce < 1.5f && corneringForce > 0.0f) {
			corneringForce = 1.5f;
		}

		if (corneringForce > -1.5f && corneringForce < 0.0f) {
			corneringForce = -1.5f;
		}

		if (localVelocity.getX() >= 0.0f) {
			body.setSideForce(corneringForce);
		} else {
			body.setSideForce(-corneringForce);
		}
	}

	/**
	 * Base karts report no hit against any other kart, and subclasses may override this.
	 */
	public boolean collideWith(Kart other, boolean selfHit) {
		return false;
	}

	/**
	 * Predicts next step's heading from the current turn rate plus angular speed·dt. Below the
	 * stop speed, a predicted sign flip (0.2 + (−5·0.1) = −0.3) becomes 0, so a slow kart stops
	 * rotating instead of swinging back.
	 */
	public final void predictHeading(float dt) {
		if (frozen) {
			return;
		}

		int turnSign = MathUtil.sign(body.getTurnRate());
		float turnSpeed = body.getTurnRate() + (angularSpeed * dt);
		int newTurnSign = MathUtil.sign(turnSpeed);
		if (body.getGroundSpeed() < getCarParams().getStopSpeed()
				&& turnSign != 0
				&& newTurnSign != 0
				&& turnSign != newTurnSign) {
			turnSpeed = 0.0f;
		}

		float sinHeading = (float) Math.sin(body.getYaw() + (dt * turnSpeed));
		float cosHeading = (float) Math.cos(body.getYaw() + (dt * turnSpeed));

		steerVector.set(sinHeading, cosHeading);
	}

	public final boolean isFrozen() {
		return frozen;
	}

	/**
	 * Clears the static spin timer for every kart, and copies `body`'s position over the candidate
	 * so the next commit keeps the kart in place.
	 */
	public void freeze() {
		spinTime = 0.0f;
		frozen = true;

		position.set(body.getX(), body.getY(), body.getZ());
	}

	/**
	 * Commits the candidate velocity and position, using this kart's own grounded result. This
	 * reset and the one at the end keep `updateIdleTimer` from stopping a kart that is still being
	 * integrated.
	 */
	public void integrateMotion(float dt) {
		idleTimer = 0.0f;

		body.setVelocity(velocity.getX(), velocity.getY(), velocity.getZ());
		body.snapToGround(position.getX(), position.getY(), position.getZ(), grounded);

		// Jump distance is measured between consecutive grounded calls. A stored (0, 0) counts as
		// unset and gives distance 0. Over 30 unlocks special 4, over 15 starts a canvas shake,
		// and the largest distance is kept in loadingWidth.
		if (body.isGrounded()) {
			previousPos.set(currentPos.getX(), currentPos.getY());

			if (previousPos.getX() == 0.0f && previousPos.getY() == 0.0f) {
				previousPos.set(body.getX(), body.getY());
			}

			currentPos.set(body.getX(), body.getY());

			float jumpDistance = Vec2.distance(currentPos, previousPos);

			if (jumpDistance > GameSettings.loadingWidth) {
				GameSettings.loadingWidth = jumpDistance;
			}

			if (jumpDistance > 30.0f) {
				GameSettings.unlockSpecial(4);
			}

			if (jumpDistance > 15.0f) {
				new StringBuffer().append((int) (jumpDistance * 10.0f)).append(" ft. jump").toString();
				BowlingCanvas.shakeTimer = 1.0f;
			}
		}

		// A turn-rate sign flip below the stop speed clears the side force, matching the damping
		// in `predictHeading`.
		int turnSign = MathUtil.sign(body.getTurnRate());
		body.addTurnRate(angularSpeed * dt);
		int newTurnSign = MathUtil.sign(body.getTurnRate());

		if (body.getGroundSpeed() < getCarParams().getStopSpeed()
				&& turnSign != 0
				&& newTurnSign != 0
				&& turnSign != newTurnSign) {
			body.setSideForce(0.0f);
		}

		// After a grounded step, pitch and roll follow the slope. The first airborne step only
		// clears the grace flag, and later airborne steps align roll to the fixed 0.3.
		if (jumpRequested) {
			landingGrace = true;
			body.alignPitch(MathUtil.toAngle(tiltVector.getY()));
			body.alignRoll(MathUtil.toAngle(tiltVector.getX()));
		} else if (landingGrace) {
			landingGrace = false;
		} else {
			body.alignRoll(0.30000001192092896);
		}

		body.integrate(dt);
		// Yaw advances by dt times the turn rate plus the car's fixed yaw offset, and `normalize`
		// then tidies `body`'s angles.
		body.addYaw(dt * (body.getTurnRate() + carParams.getYawOffset()));
		body.normalize();

		idleTimer = 0.0f;
	}

	public final Point getBody() {
		return body;
	}

	/**
	 * With extra karts, six grid slots apply. Slots 0–1 move +0.3 track widths on X, 2–3 stay at 0
	 * and 4–5 move −0.3; even slots shift −0.1 and odd slots +0.1. Other slots get no offset. With
	 * no extra karts, a scene that is not paused moves the kart +0.3 on X.
	 */
	public final void placeAtStart(float x, float y, GameScene scene) {
		float xOffset = 0.0f;
		float yOffset = 0.0f;

		if (GameScene.extraCount > 0) {
			if (slotIndex == 0) {
				xOffset += 0.3f * Track.trackWidth;
				yOffset += -0.1f * Track.trackWidth;
			} else if (slotIndex == 1) {
				xOffset += 0.3f * Track.trackWidth;
				yOffset += 0.1f * Track.trackWidth;
			} else if (slotIndex == 2) {
				yOffset += -0.1f * Track.trackWidth;
			} else if (slotIndex == 3) {
				yOffset += 0.1f * Track.trackWidth;
			} else if (slotIndex == 4) {
				xOffset -= 0.3f * Track.trackWidth;
				yOffset += -0.1f * Track.trackWidth;
			} else if (slotIndex == 5) {
				xOffset -= 0.3f * Track.trackWidth;
				yOffset += 0.1f * Track.trackWidth;
			}
		} else if (!scene.paused) {
			xOffset += 0.3f * Track.trackWidth;
		}

		Tile tile = track.getTile(track.getDepth(), track.getSpacing());
		// The two subtractions cancel, so the lane index equals `tile.side`.
		int laneIndex = (2 - tile.side);
		laneIndex = 2 - laneIndex;

		float laneX = Device.laneX(laneIndex, xOffset, yOffset);
		float laneY = Device.laneY(laneIndex, xOffset, yOffset);

		// The lane's Y offset is added to x and its X offset to y, and the kart is placed at the
		// track height there with pitch zeroed.
		float trackHeight = track.getHeightAt(x + laneY, y + laneX) * Track.trackWidth;

		body.set(x + laneY, y + laneX, trackHeight);
		body.setPitch(0.0f);

		displayModelLow.setTranslation(body.getX(), body.getY(), body.getZ());
		updateModelRotation();
	}

	public CarParams getCarParams() {
		return carParams;
	}

	public void onExtraTick(float dt) {
	}

	public final Vec3 getPosition() {
		return position;
	}

	public final Vec3 getVelocity() {
		return velocity;
	}

	/**
	 * Once more than 0.1 accumulates without an `integrateMotion` call, the kart's speed, velocity
	 * and side force are zeroed.
	 */
	public void updateIdleTimer(float dt) {
		idleTimer += dt;

		if (idleTimer > 0.1f) {
			body.setSideForce(0.0f);
			body.setVelocity(0.0f, 0.0f, 0.0f);
			body.setSpeed(0.0f);
		}
	}

	public final Vec2 getHeadingVector() {
		return headingVector;
	}

	public final int getTargetIndex() {
		return -1;
	}

	/**
	 * Score and total bonus grow only when the first-person flag is off. The terrain height is
	 * probed again on every call.
	 */
	public final void addScore(int delta) {
		if (!useFirstPerson) {
			score += delta;
			totalBonus += delta;
		}

		needsRefresh = false;

		terrainHeight = track.probeHeight(body, playerIndex);
		terrainY = 0.0f + terrainHeight;
	}

	public final int getScore() {
		return score;
	}

	public final int getBonusCount() {
		return 0;
	}

	public final float getTerrainY() {
		return terrainY;
	}

	public final int getLapCount() {
		return 0;
	}

	/**
	 * Rotates only the model `draw` will show: yaw about Z, pitch about X and roll about Y, in
	 * degrees, with yaw and roll negated.
	 */
	protected void updateModelRotation() {
		if (useFirstPerson) {
			displayModel.setRotation((-body.getYaw()) / 3.1415927f * 180.0f, 0.0f, 0.0f, 1.0f);
			displayModel.rotate(body.getPitch() / 3.1415927f * 180.0f, 1.0f, 0.0f, 0.0f);
			displayModel.rotate((-body.getRoll()) / 3.1415927f * 180.0f, 0.0f, 1.0f, 0.0f);
		} else {
			displayModelLow.setRotation((-body.getYaw()) / 3.1415927f * 180.0f, 0.0f, 0.0f, 1.0f);
			displayModelLow.rotate(body.getPitch() / 3.1415927f * 180.0f, 1.0f, 0.0f, 0.0f);
			displayModelLow.rotate((-body.getRoll()) / 3.1415927f * 180.0f, 0.0f, 1.0f, 0.0f);
		}
	}

	protected void markCameraDirty() {
		CameraRig.dirty = true;
	}

	public void onStart() {
	}

	public boolean isRemote() {
		return false;
	}

	public final int getDarkColor() {
		return darkColor;
	}

	public final int getBrightColor() {
		return brightColor;
	}

	public final void markFirstPerson() {
		useFirstPerson = true;
	}

	public final int getRank() {
		return 0;
	}

	/**
	 * Writes one 60-byte record: the sequence as an 8-byte long, then 13 floats for position,
	 * velocity, yaw, pitch, roll, speed, steer and the two local velocity parts.
	 */
	public final void save(DataOutputStream stream) throws IOException {
		stream.writeLong(sequence);
		sequence++;

		stream.writeFloat(body.getPosition().getX());
		stream.writeFloat(body.getPosition().getY());
		stream.writeFloat(body.getPosition().getZ());

		stream.writeFloat(body.getVelocity().getX());
		stream.writeFloat(body.getVelocity().getY());
		stream.writeFloat(body.getVelocity().getZ());

		stream.writeFloat(body.getYaw());
		stream.writeFloat(body.getPitch());
		stream.writeFloat(body.getRoll());

		stream.writeFloat(body.getSpeed());
		stream.writeFloat(body.getSteer());

		stream.writeFloat(body.getLocalVelocity().getX());
		stream.writeFloat(body.getLocalVelocity().getY());
	}

	public void restore(DataInputStream stream) throws IOException {
	}

	public final void setScore(int score) {
		this.score = score;
	}

	public final void setLevel(int level) {
		getCarParams().applyDifficulty(level);
	}
}
