/**
 * The wall-contact state of the current step: the ball's motion segment (chase) with the
 * heights at its ends (targetOffset), the wall met last (viewRotation, its unit normal in x,y),
 * and the camera whose position picks the tiles to test (current).
 */
public final class CameraRig {
    public static Quat chase = new Quat();
    public static Vec3 targetOffset = new Vec3(0.0f, 0.0f, 0.0f);
    public static boolean dirty = false;
    public static Camera current = Engine.timer;
    public static Quat viewRotation = new Quat();
}
