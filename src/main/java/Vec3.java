/**
 * A point or vector in the world: x across the lane, y along it, z height (negative z is up).
 */
public class Vec3 extends Vec2 {
    protected float z;

    public Vec3(float x, float y, float z) {
        super(x, y);
        this.z = z;
    }

    public final float getZ() {
        return z;
    }

    public final void setZ(float z) {
        this.z = z;
    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void add(float dx, float dy, float dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    public final void scale(float s) {
        x *= s;
        y *= s;
        z *= s;
    }

    public final float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public final float lengthXY() {
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Makes x,y unit length and keeps z; a zero x,y stays zero. */
    public final void normalizeXY() {
        float len = lengthXY();
        if (len > 0.0f) {
            x /= len;
            y /= len;
        }
    }

    /** this = a x b (not normalised); a or b may be this. */
    public final void cross(Vec3 a, Vec3 b) {
        float nx = a.y * b.z - a.z * b.y;
        float ny = a.z * b.x - a.x * b.z;
        float nz = a.x * b.y - a.y * b.x;
        x = nx;
        y = ny;
        z = nz;
    }

    /** this = a - b, z included; b may be this. */
    public final void subtract(Vec3 a, Vec3 b) {
        float nx = a.x - b.x;
        float ny = a.y - b.y;
        float nz = a.z - b.z;
        x = nx;
        y = ny;
        z = nz;
    }

    /** A new point: p moved by d in the lane plane, at p's height. */
    public static Vec3 offsetBy(Vec3 p, Vec2 d) {
        return new Vec3(p.x + d.x, p.y + d.y, p.z);
    }
}
