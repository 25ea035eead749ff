import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

/**
 * Name-keyed texture cache with a fixed 50 slots, searched linearly.
 */
public final class TextureCache {

    private Texture2D[] textures = null;
    private String[] textureNames = null;
    private int textureCount = 0;

    public TextureCache() {
        textures = new Texture2D[50];
        textureNames = new String[50];
        textureCount = 0;
    }

    /**
     * A failed load is still stored, as null, so that name keeps returning null without a retry. A
     * 51st distinct name overflows the arrays.
     */
    private Texture2D loadTextureCached(String string, boolean bl) {
        Texture2D texture2D = null;

        try {
            texture2D = createTexture(string, GameSettings.trackHeight, bl);
        } catch (Exception e) {
        }

        textures[textureCount] = texture2D;
        textureNames[textureCount] = string;
        textureCount++;
        return texture2D;
    }

    /**
     * Pixels with zero alpha become a fixed opaque colour. Because createRGBImage ignores alpha
     * here, every pixel of the result is opaque.
     */
    private static Image replaceTransparent(Image image) {
        int[] data = new int[image.getWidth() * image.getHeight()];
        image.getRGB(data, 0, image.getWidth(), 0, 0,
                image.getWidth(), image.getHeight());
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xFF000000) == 0) {
                data[i] = 0x494D66;
            }
        }
        return Image.createRGBImage(data, image.getWidth(),
                image.getHeight(), false);
    }

    private Texture2D createTexture(String string, int n, boolean bl) {
        Texture2D texture2D = null;
        InputStream in = ResourceLoader.open(string);

        try {
            // bl false builds an RGB texture. bl true builds RGBA, with transparency flattened
            // until the tutorial is done.
            if (!bl) {
                texture2D = new Texture2D(new Image2D(Image2D.RGB,
                        Image.createImage(in)));
            } else {
                Image image = null;

                if (!GameSettings.getVibraIsEnabled()) {
                    
                    image = 
                replaceTransparent(Image.createImage(in));
                } else {
                    image = Image.createImage(in);
                }

                texture2D = new Texture2D(new Image2D(Image2D.RGBA,
                        image));
            }

            texture2D.setBlending(Texture2D.FUNC_REPLACE);
            texture2D.setWrapping(Texture2D.WRAP_REPEAT,
                    Texture2D.WRAP_REPEAT);
            // n, which is GameSettings.trackHeight, is the image filter.
            texture2D.setFiltering(Texture2D.FILTER_BASE_LEVEL,
                    n);

            // r.png alone clamps the second axis and blends additively.
            if (string.compareTo("/tex/r.png") == 0) {
                texture2D.setWrapping(Texture2D.WRAP_REPEAT,
                        Texture2D.WRAP_CLAMP);
                texture2D.setBlending(Texture2D.FUNC_ADD);
            }
        } catch (Exception exception) {
            // Any failure, including a missing resource, yields null.
            texture2D = null;
        }
        try {
            if (in != null)
                in.close();
        } catch (Exception exception) {
        }

        return texture2D;
    }

    public final Texture2D getTexture(String string, boolean bl) {
        String str = string;
        int pos = -1;
        int n;

        TextureCache cache = this;

        for (n = 0; n < cache.textureCount; n++) {
            if (str.compareTo(cache.textureNames[n]) == 0) {
                pos = n;
                break;
            }
        }

        n = pos;

        // A hit returns the cached texture regardless of bl, so the first request's bl decides.
        if (n != -1) {
            return textures[n];
        } else {
            return loadTextureCached(string, bl);
        }
    }

}
