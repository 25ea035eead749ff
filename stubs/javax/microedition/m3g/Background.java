/*
 * Stand-in for the M3G renderer (JSR 184), javax.microedition.m3g.Background.
 * It holds the clear colour and flags for Graphics3D.clear; depth clearing has no effect here.
 */
package javax.microedition.m3g;

public class Background {

    private int color = 0;
    private boolean colorClear = true;

    public Background() {
    }

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public boolean isColorClearEnabled() {
        return colorClear;
    }

    public void setDepthClearEnable(boolean enable) {
    }
}
