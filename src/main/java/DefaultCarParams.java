/**
 * The handling a kart keeps when its car file is missing or short.
 */
public class DefaultCarParams extends CarParams {
    /**
     * The kart argument is not read; every one of the 24 fields gets the fixed value below, and a
     * later readFrom on this object would overwrite all of them.
     */
    public DefaultCarParams(Kart kart) {
        acceleration = 1.0f;
        maxSpeed = 1.5f;
        // Negative, so the throttle can fall below zero, down to -0.5, for reverse.
        minSpeed = -0.5f;
        deceleration = 1.0f;
        steerRate = 1.0f;
        steerAssist = true;
        turnLimit = 6.0f;
        maxSteer = 0.5f;
        spinDamping = 2.0f;
        wheelBase = 2.0f;
        frontAxle = 1.0f;
        rearAxle = 1.0f;
        mass = 10.0f;
        inertia = 10.0f;
        corneringFactor = 10.0f;
        maxSlip = 1.0f;
        frontStiffness = -5.0f;
        rearStiffness = -5.2f;
        brakeForce = 1.0f;
        rollingResistance = 3.0f;
        airDrag = 0.0f;
        velocityLimit = 50.0f;
        stopSpeed = 0.5f;
        yawOffset = 0.0f;
    }
}
