/*
 * Stand-in for the M3G renderer (JSR 184), javax.microedition.m3g.Transform.
 * Nothing reads a transform back, so it keeps no matrix.
 */
package javax.microedition.m3g;

public class Transform {

    public Transform() {
    }

    public void setIdentity() {
    }

    public void postTranslate(float tx, float ty, float tz) {
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }

    public void postScale(float sx, float sy, float sz) {
    }

    public void postMultiply(Transform transform) {
    }
}
