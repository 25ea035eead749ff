/*
 * Stand-in for the M3G renderer (JSR 184), javax.microedition.m3g.Appearance.
 * Its settings have no effect; a null texture is accepted.
 */
package javax.microedition.m3g;

public class Appearance {

    public Appearance() {
    }

    public void setPolygonMode(PolygonMode mode) {
    }

    public void setTexture(int index, Texture2D texture) {
    }

    public void setCompositingMode(CompositingMode mode) {
    }
}
