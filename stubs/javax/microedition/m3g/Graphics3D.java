/*
 * Stand-in for the M3G renderer (JSR 184), javax.microedition.m3g.Graphics3D.
 * It draws no 3D: clear() fills the bound lcdui target with the background colour when colour
 * clearing is on; render() draws nothing. getProperties() reports one texture unit.
 */
package javax.microedition.m3g;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    private static Graphics3D instance = null;

    private Object target = null;
    private int viewportX = 0;
    private int viewportY = 0;
    private int viewportWidth = 0;
    private int viewportHeight = 0;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public static Hashtable getProperties() {
        Hashtable properties = new Hashtable();
        properties.put("numTextureUnits", new Integer(1));
        return properties;
    }

    public void bindTarget(Object target) {
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /**
     * A null background, or one with colour clearing off, leaves the target as it is.
     */
    public void clear(Background background) {
        if (background == null || !background.isColorClearEnabled() || !(target instanceof Graphics)) {
            return;
        }
        Graphics g = (Graphics) target;
        g.setColor(background.getColor() & 0xFFFFFF);
        g.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
    }

    public void render(Node node, Transform transform) {
    }
}
