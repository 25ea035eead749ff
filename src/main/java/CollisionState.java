/**
 * The segments an edge test compares: the mover's path (probe) and the wall edge (box).
 */
public final class CollisionState {
    public static Quat probe = new Quat();
    public static Quat box = null;
    public static boolean reversed = false;
}
