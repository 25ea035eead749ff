/*
 * Stand-in for the M3G renderer (JSR 184), javax.microedition.m3g.CompositingMode.
 * Its settings have no effect.
 */
package javax.microedition.m3g;

public class CompositingMode {

    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
    }

    public void setAlphaWriteEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }

    public void setDepthTestEnable(boolean enable) {
    }
}
