/**
 * A segment in the lane plane from (x, y) to (z, w). When it stands for a wall, (x, y) holds
 * the wall's unit normal.
 */
public class Quat extends Shape {
    float x;
    float y;
    float z;
    float w;

    /** How far along the segment, from its start, a hit counts (1000: no limit). */
    private float range = 1000.0f;

    public Quat() {
    }

    public Quat(float x1, float y1, float x2, float y2) {
        set(x1, y1, x2, y2);
    }

    public Quat(Vec2 a, Vec2 b) {
        set(a.x, a.y, b.x, b.y);
    }

    public final void set(float x1, float y1, float x2, float y2) {
        x = x1;
        y = y1;
        z = x2;
        w = y2;
    }

    public final void setCoords(float x1, float y1, float x2, float y2) {
        set(x1, y1, x2, y2);
    }

    public final void sweep(float x1, float y1, float x2, float y2) {
        set(x1, y1, x2, y2);
    }

    public final void setSegment(Vec2 a, Vec2 b) {
        set(a.x, a.y, b.x, b.y);
    }

    public final void setFrom(Vec2 a, Vec2 b) {
        set(a.x, a.y, b.x, b.y);
    }

    public final Vec2 getEnd() {
        return new Vec2(z, w);
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    public final Vec2 getAxis() {
        return new Vec2(x, y);
    }

    public final float dot(Vec2 v) {
        return x * v.x + y * v.y;
    }

    public final void setRange(float range) {
        this.range = range;
    }

    /**
     * The first point of the segment, walking from its start, that lies within r of p, as a
     * new vector; null if the segment never comes that close.
     */
    public final Vec2 intersect(Vec2 p, float r) {
        float fx = x - p.x;
        float fy = y - p.y;
        float c = fx * fx + fy * fy - r * r;
        if (c <= 0.0f) {
            return new Vec2(x, y);
        }
        float dx = z - x;
        float dy = w - y;
        float a = dx * dx + dy * dy;
        if (a == 0.0f) {
            return null;
        }
        float b = 2.0f * (fx * dx + fy * dy);
        float disc = b * b - 4.0f * a * c;
        if (disc < 0.0f) {
            return null;
        }
        float t = (-b - (float) Math.sqrt(disc)) / (2.0f * a);
        if (t < 0.0f || t > 1.0f) {
            return null;
        }
        return new Vec2(x + t * dx, y + t * dy);
    }

    /** Distance from p to the segment. */
    public final float distanceTo(Vec2 p) {
        float dx = z - x;
        float dy = w - y;
        float a = dx * dx + dy * dy;
        float t = 0.0f;
        if (a > 0.0f) {
            t = ((p.x - x) * dx + (p.y - y) * dy) / a;
            if (t < 0.0f) {
                t = 0.0f;
            } else if (t > 1.0f) {
                t = 1.0f;
            }
        }
        float ex = x + t * dx - p.x;
        float ey = y + t * dy - p.y;
        return (float) Math.sqrt(ex * ex + ey * ey);
    }

    public boolean contains(float px, float py, float r) {
        return distanceTo(new Vec2(px, py)) <= r;
    }

    /** True when CollisionState.probe crosses CollisionState.box from its front (left) side. */
    public static boolean hit() {
        return crosses(1.0f);
    }

    /** True when CollisionState.probe crosses CollisionState.box from its back (right) side. */
    public static boolean hitReversed() {
        return crosses(-1.0f);
    }

    private static boolean crosses(float side) {
        Quat box = CollisionState.box;
        Quat probe = CollisionState.probe;
        float bx = box.z - box.x;
        float by = box.w - box.y;
        float px = probe.z - probe.x;
        float py = probe.w - probe.y;
        // Which side of the box line the probe starts and ends on
        float start = side * (bx * (probe.y - box.y) - by * (probe.x - box.x));
        float end = side * (bx * (probe.w - box.y) - by * (probe.z - box.x));
        if (start <= 0.0f || end > 0.0f) {
            return false;
        }
        float denom = px * by - py * bx;
        if (denom == 0.0f) {
            return false;
        }
        // Where the crossing lies along the box and along the probe
        float u = (px * (probe.y - box.y) - py * (probe.x - box.x)) / denom;
        if (u < 0.0f || u > 1.0f) {
            return false;
        }
        float t = start / (start - end);
        return t * (float) Math.sqrt(px * px + py * py) <= probe.range;
    }
}
