/**
 * A point or direction in the lane plane: x across the lane, y along it.
 */
public class Vec2 {
    protected float x;
    protected float y;

    public Vec2() {
    }

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final void setY(float y) {
        this.y = y;
    }

    public final void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final void add(float dx, float dy) {
        x += dx;
        y += dy;
    }

    public void scale(float s) {
        x *= s;
        y *= s;
    }

    /** Scales each component by its own factor. */
    public final void multiply(float fx, float fy) {
        x *= fx;
        y *= fy;
    }

    /** Makes the vector unit length; a zero vector stays zero. */
    public final void normalize() {
        float len = (float) Math.sqrt(x * x + y * y);
        if (len > 0.0f) {
            x /= len;
            y /= len;
        }
    }

    public final void copyFrom(Vec2 v) {
        x = v.x;
        y = v.y;
    }

    /** this = a - b; b may be this. */
    public final void subtract(Vec2 a, Vec2 b) {
        float nx = a.x - b.x;
        float ny = a.y - b.y;
        x = nx;
        y = ny;
    }

    /** this = a + b, x and y only. */
    public final void offsetBy(Vec2 a, Vec2 b) {
        float nx = a.x + b.x;
        float ny = a.y + b.y;
        x = nx;
        y = ny;
    }

    /** Turns the vector counter-clockwise by the given angle in degrees. */
    public final void rotate(float deg) {
        double rad = Math.toRadians(deg);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float nx = x * c - y * s;
        float ny = x * s + y * c;
        x = nx;
        y = ny;
    }

    /**
     * The cosine of the angle between a and b, clamped to [-1, 1]; 0 if either is zero.
     */
    public static float dot(Vec2 a, Vec2 b) {
        float lenA = (float) Math.sqrt(a.x * a.x + a.y * a.y);
        float lenB = (float) Math.sqrt(b.x * b.x + b.y * b.y);
        if (lenA == 0.0f || lenB == 0.0f) {
            return 0.0f;
        }
        float cos = (a.x * b.x + a.y * b.y) / (lenA * lenB);
        if (cos > 1.0f) {
            return 1.0f;
        }
        if (cos < -1.0f) {
            return -1.0f;
        }
        return cos;
    }

    /** Distance between a and b in the lane plane. */
    public static float distance(Vec2 a, Vec2 b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** A new vector d units to the side of heading h. */
    public static Vec2 sideOffset(float d, Vec2 h) {
        return new Vec2(h.y * d, -h.x * d);
    }
}
