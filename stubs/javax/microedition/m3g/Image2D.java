/*
 * Stand-in for the M3G renderer (JSR 184), javax.microedition.m3g.Image2D.
 * It keeps nothing of the image.
 */
package javax.microedition.m3g;

public class Image2D {

    public static final int RGB = 99;
    public static final int RGBA = 100;

    public Image2D(int format, Object image) {
    }
}
