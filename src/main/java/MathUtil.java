/**
 * Math helpers that CLDC 1.1 lacks, and the four tile directions: 0 = east (1,0),
 * 1 = north (0,-1), 2 = west (-1,0), 3 = south (0,1).
 */
public final class MathUtil {
    /** -1, 0 or 1. */
    public static int sign(float v) {
        if (v > 0.0f) {
            return 1;
        }
        if (v < 0.0f) {
            return -1;
        }
        return 0;
    }

    /** The angle of (x, y) in radians, atan2(y, x). */
    public static double clampUnit(float y, float x) {
        if (x > 0.0f) {
            return toAngle(y / x);
        }
        if (x < 0.0f) {
            return (y < 0.0f) ? toAngle(y / x) - Math.PI : toAngle(y / x) + Math.PI;
        }
        if (y > 0.0f) {
            return Math.PI / 2.0;
        }
        if (y < 0.0f) {
            return -Math.PI / 2.0;
        }
        return 0.0;
    }

    /** The angle whose tangent is v, in radians, atan(v). */
    public static double toAngle(float v) {
        // Two half-angle steps bring the argument below tan(pi/8), where the series is quick.
        double a = v / (1.0 + Math.sqrt(1.0 + (double) v * v));
        a = a / (1.0 + Math.sqrt(1.0 + a * a));
        double a2 = a * a;
        double term = a;
        double sum = 0.0;
        for (int n = 1; n < 40; n += 2) {
            sum += term / n;
            term *= -a2;
        }
        return 4.0 * sum;
    }

    public static int dirX(int d) {
        if (d == 0) {
            return 1;
        }
        if (d == 2) {
            return -1;
        }
        return 0;
    }

    public static int dirY(int d) {
        if (d == 1) {
            return -1;
        }
        if (d == 3) {
            return 1;
        }
        return 0;
    }
}
