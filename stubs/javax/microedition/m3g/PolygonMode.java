/*
 * Stand-in for the M3G renderer (JSR 184), javax.microedition.m3g.PolygonMode.
 * Its settings have no effect.
 */
package javax.microedition.m3g;

public class PolygonMode {

    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;

    public PolygonMode() {
    }

    public void setLocalCameraLightingEnable(boolean enable) {
    }

    public void setShading(int mode) {
    }

    public void setTwoSidedLightingEnable(boolean enable) {
    }

    public void setCulling(int mode) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
