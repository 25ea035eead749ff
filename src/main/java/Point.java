/**
 * The physics body of a kart (the ball): position, velocity, heading angles and the driver
 * inputs (throttle, brake, steer). Yaw is in radians, 0 points along +Y; Z points down.
 * Kart integrates the motion itself and hands the result back through setVelocity and
 * snapToGround.
 */
public class Point {
    private Vec3 position = new Vec3(0.0f, 0.0f, 0.0f);
    private Vec3 previousPosition = new Vec3(0.0f, 0.0f, 0.0f);
    private Vec3 velocity = new Vec3(0.0f, 0.0f, 0.0f);
    private Vec2 localVelocity = new Vec2(0.0f, 0.0f);

    private float yaw = 0.0f;
    private float pitch = 0.0f;
    private float roll = 0.0f;
    private float pitchTarget = 0.0f;
    private float rollTarget = 0.0f;

    private float speed = 0.0f;
    private float brake = 0.0f;
    private float steer = 0.0f;
    private float turnRate = 0.0f;
    private float slip = 0.0f;

    private boolean grounded = true;
    private boolean reversed = false;

    public Point() {
    }

    /** Places the body; the previous position is set to the same point. */
    public void set(float x, float y, float z) {
        position.set(x, y, z);
        previousPosition.set(x, y, z);
    }

    public float getX() {
        return position.getX();
    }

    public float getY() {
        return position.getY();
    }

    public float getZ() {
        return position.getZ();
    }

    public Vec3 getPosition() {
        return position;
    }

    /** The previous position, so a segment from it to getPosition() spans the last step. */
    public Vec3 getPreviousPosition() {
        return previousPosition;
    }

    /** The live velocity vector. */
    public Vec3 getVelocity() {
        return velocity;
    }

    /** Sets the velocity. */
    public void setVelocity(float vx, float vy, float vz) {
        velocity.set(vx, vy, vz);
    }

    /** Moves the body to (x, y, z) and stores whether it touches the ground there. */
    public void snapToGround(float x, float y, float z, boolean grounded) {
        previousPosition.set(position.getX(), position.getY(), position.getZ());
        position.set(x, y, z);
        this.grounded = grounded;
    }

    public boolean isGrounded() {
        return grounded;
    }

    public float getHeight() {
        return position.getZ();
    }

    /** The throttle. */
    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void addSpeed(float d) {
        speed += d;
    }

    /** Full brake; the throttle is released. */
    public void brake() {
        brake = 1.0f;
        speed = 0.0f;
    }

    public float getBrake() {
        return brake;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /** True while the body moves backward along its heading (as stored by setReversed). */
    public boolean isReversed() {
        return reversed;
    }

    public float getGroundSpeed() {
        return velocity.lengthXY();
    }

    /** Velocity along the heading, signed. */
    public float getForwardVelocity() {
        return velocity.getX() * (float) Math.sin(yaw) + velocity.getY() * (float) Math.cos(yaw);
    }

    public float getSteer() {
        return steer;
    }

    public void setSteer(float steer) {
        this.steer = steer;
    }

    /** Adds d to the steer angle. */
    public void addSteer(float d) {
        steer += d;
    }

    /** Damps the turn rate by the fraction d. */
    public void setSpinDamping(float d) {
        turnRate *= Math.max(0.0f, 1.0f - d);
    }

    public float getTurnRate() {
        return turnRate;
    }

    /** Adds d to the turn rate. */
    public void addTurnRate(float d) {
        turnRate += d;
    }

    /** Sets the turn rate. */
    public void setSideForce(float w) {
        turnRate = w;
    }

    public void setSlipAngle(float slip) {
        this.slip = slip;
    }

    /** The rear slip angle stored by setSlipAngle. */
    public float getGrip() {
        return slip;
    }

    public void setLocalVelocity(float x, float y) {
        localVelocity.set(x, y);
    }

    public Vec2 getLocalVelocity() {
        return localVelocity;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
        pitchTarget = pitch;
    }

    /** Sets the pitch that integrate() eases toward. */
    public void alignPitch(double angle) {
        pitchTarget = (float) angle;
    }

    /** Sets the roll that integrate() eases toward. */
    public void alignRoll(double angle) {
        rollTarget = (float) angle;
    }

    /** Eases pitch and roll toward their targets and releases the brake. The position is not moved. */
    public void integrate(float dt) {
        float k = Math.min(1.0f, 5.0f * dt);
        pitch += (pitchTarget - pitch) * k;
        roll += (rollTarget - roll) * k;
        brake = 0.0f;
    }

    public void addYaw(float a) {
        yaw += a;
    }

    /** Wraps the yaw into (-pi, pi]. */
    public void normalize() {
        while (yaw > (float) Math.PI) {
            yaw -= 2.0f * (float) Math.PI;
        }
        while (yaw <= -(float) Math.PI) {
            yaw += 2.0f * (float) Math.PI;
        }
    }

    /** Upside down. */
    public boolean isFlipped() {
        return Math.cos(pitch) * Math.cos(roll) < 0.0;
    }
}
