/*
 * Holds twenty-four kart handling values, filled either by readFrom or by a subclass constructor
 * writing the protected fields directly, as DefaultCarParams does. The getters return the stored
 * values unchanged, so any dependence on speed lies with the caller. applyDifficulty scales two
 * values in place, so each further call multiplies them again, and it has to come after readFrom,
 * which would otherwise overwrite the scaled values.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Handling values of a kart. readFrom reads them from a car file, in field order, each a
 * big-endian IEEE-754 float read through StreamUtil.readInt.
 */
public class CarParams {
    protected float acceleration;
    protected float maxSpeed;
    protected float minSpeed;
    protected float deceleration;
    protected float steerRate;
    protected boolean steerAssist;
    protected float turnLimit;
    protected float maxSteer;
    protected float spinDamping;
    protected float wheelBase;
    protected float frontAxle;
    protected float rearAxle;
    protected float mass;
    protected float inertia;
    protected float corneringFactor;
    protected float maxSlip;
    protected float frontStiffness;
    protected float rearStiffness;
    protected float brakeForce;
    protected float rollingResistance;
    protected float airDrag;
    protected float velocityLimit;
    protected float stopSpeed;
    protected float yawOffset;

    /** Throttle increase per second. */
    public float getAcceleration() {
        return acceleration;
    }

    /** Throttle cap. */
    public float getMaxSpeed() {
        return maxSpeed;
    }

    /** Reverse throttle floor. */
    public float getMinSpeed() {
        return minSpeed;
    }

    /** Throttle decay per second without input. */
    public float getDeceleration() {
        return deceleration;
    }

    /** Steer change per second. */
    public float getSteerRate(float groundSpeed) {
        // The speed argument is ignored; the rate is the same at every speed.
        return steerRate;
    }

    public boolean hasSteerAssist() {
        return steerAssist;
    }

    /** Divided by the ground speed, it gives the steer limit. */
    public float getTurnLimit(float groundSpeed) {
        // Also ignores its argument; with turnLimit 6 and a ground speed of 3, the caller's steer
        // limit works out to 2.
        return turnLimit;
    }

    public float getMaxSteer() {
        return maxSteer;
    }

    public float getSpinDamping() {
        return spinDamping;
    }

    public float getWheelBase() {
        return wheelBase;
    }

    public float getFrontAxle() {
        return frontAxle;
    }

    public float getRearAxle() {
        return rearAxle;
    }

    public float getMass() {
        return mass;
    }

    public float getInertia() {
        return inertia;
    }

    public float getCorneringFactor() {
        return corneringFactor;
    }

    public float getMaxSlip() {
        return maxSlip;
    }

    public float getFrontStiffness() {
        return frontStiffness;
    }

    public float getRearStiffness() {
        return rearStiffness;
    }

    public float getBrakeForce() {
        return brakeForce;
    }

    public float getRollingResistance() {
        return rollingResistance;
    }

    public float getAirDrag() {
        return airDrag;
    }

    /** Horizontal speed cap. */
    public float getVelocityLimit() {
        return velocityLimit;
    }

    public float getStopSpeed() {
        return stopSpeed;
    }

    /** Constant added to the turn rate. */
    public float getYawOffset() {
        return yawOffset;
    }

    public void readFrom(InputStream in) throws IOException {
        // The reads follow the field declarations one for one, so moving, adding or dropping a
        // line shifts every later value into the wrong field.
        acceleration = readFloat(in);
        maxSpeed = readFloat(in);
        minSpeed = readFloat(in);
        deceleration = readFloat(in);
        steerRate = readFloat(in);
        // Any value other than zero turns assist on; since -0.0f equals 0.0f in Java both zeros
        // read as off, while NaN compares unequal and reads as on.
        steerAssist = readFloat(in) != 0.0f;
        turnLimit = readFloat(in);
        maxSteer = readFloat(in);
        spinDamping = readFloat(in);
        wheelBase = readFloat(in);
        frontAxle = readFloat(in);
        rearAxle = readFloat(in);
        mass = readFloat(in);
        inertia = readFloat(in);
        corneringFactor = readFloat(in);
        maxSlip = readFloat(in);
        frontStiffness = readFloat(in);
        rearStiffness = readFloat(in);
        brakeForce = readFloat(in);
        rollingResistance = readFloat(in);
        airDrag = readFloat(in);
        velocityLimit = readFloat(in);
        stopSpeed = readFloat(in);
        yawOffset = readFloat(in);
    }

    private static float readFloat(InputStream in) {
        // intBitsToFloat reinterprets the 32 bits instead of converting the number, so the bits
        // 0x3F800000 give 1.0f, not 1065353216.0f.
        return Float.intBitsToFloat(StreamUtil.readInt(in));
    }

    /** Scales throttle and acceleration by 0.8 + 0.1 per level. */
    public void applyDifficulty(int level) {
        // Level 2 gives a scale of 1.0 and leaves both values unchanged; level 0 gives 0.8 and
        // level 4 gives 1.2, so a maxSpeed of 1.5 becomes 1.8. minSpeed and the other fields are
        // untouched.
        float scale = 0.8f + 0.1f * level;
        maxSpeed *= scale;
        acceleration *= scale;
    }
}
