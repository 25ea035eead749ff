/**
 * A camera that chases the ball from behind and above. It eases toward its spot, can be placed
 * there at once (recenter) and can be held still (lockView) while the pins fly.
 */
public class ChaseCamera extends Camera {

    private static final float DISTANCE = 30.0f;
    private static final float HEIGHT = 10.0f;
    private static final float EASE = 4.0f;

    private boolean locked = false;
    private boolean snap = true;

    public ChaseCamera() {
    }

    /**
     * Unlocks the view and drops the easing, so the next follow arrives at once.
     */
    public void reset() {
        locked = false;
        snap = true;
    }

    public void recenter() {
        snap = true;
    }

    public void lockView() {
        locked = true;
    }

    public void unlockView() {
        locked = false;
    }

    public void follow(Point target, float dt) {
        if (locked && !snap) {
            return;
        }
        float yaw = target.getYaw();
        float x = target.getX() - DISTANCE * (float) Math.sin(yaw);
        float y = target.getY() - DISTANCE * (float) Math.cos(yaw);
        float z = target.getZ() - HEIGHT;
        float f = snap ? 1.0f : Math.min(1.0f, EASE * dt);
        snap = false;
        position.set(position.getX() + (x - position.getX()) * f,
                position.getY() + (y - position.getY()) * f,
                position.getZ() + (z - position.getZ()) * f);
        heading = yaw * 180.0f / 3.1415927f;
    }
}
