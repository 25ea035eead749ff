import javax.microedition.m3g.Transform;

/**
 * A view into the world: a position, a heading and a pitch, both in degrees. The world runs along
 * +Y with -Z up; a heading of 0 looks along +Y and the pitch tilts the view down.
 */
public abstract class Camera {

    // A pitch of 20 puts the backdrop at its rest height.
    protected static final float PITCH = 20.0f;

    protected Vec3 position = new Vec3(0.0f, 0.0f, 0.0f);
    protected float heading = 0.0f;
    private Transform view = new Transform();

    public Vec3 getPosition() {
        return position;
    }

    public float getHeading() {
        return heading;
    }

    public float getPitch() {
        return PITCH;
    }

    /**
     * The camera-to-world transform. The last turn rolls the M3G view (which looks along its -Z
     * with +Y up) so that world -Z is up.
     */
    public Transform getView() {
        view.setIdentity();
        view.postTranslate(position.getX(), position.getY(), position.getZ());
        view.postRotate(-heading, 0.0f, 0.0f, 1.0f);
        view.postRotate(90.0f + PITCH, 1.0f, 0.0f, 0.0f);
        view.postRotate(180.0f, 0.0f, 0.0f, 1.0f);
        return view;
    }

    /**
     * The eye as a point in the lane plane: a segment from the position to itself.
     */
    public Shape getEye() {
        return new Quat(position, position);
    }

    /**
     * Moves toward the chase spot behind target; dt 1.0 or more arrives at once.
     */
    public abstract void follow(Point target, float dt);
}
