/*
 * Stand-in for the M3G renderer (JSR 184), javax.microedition.m3g.Texture2D.
 * Its settings have no effect.
 */
package javax.microedition.m3g;

public class Texture2D {

    public static final int FUNC_ADD = 224;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;

    /**
     * Accepts a null image, where M3G throws NullPointerException.
     */
    public Texture2D(Image2D image) {
    }

    public void setBlending(int func) {
    }

    public void setWrapping(int wrapS, int wrapT) {
    }

    public void setFiltering(int levelFilter, int imageFilter) {
    }
}
