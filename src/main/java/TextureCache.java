/*
 * Loads M3G textures from resources and caches them by path in fixed arrays of 50 slots that are
 * searched linearly. getTexture returns a cached entry when the path matches and otherwise creates
 * and stores a new one. For alpha textures, fully transparent pixels are flattened to an opaque
 * colour first whenever GameSettings.getVibraIsEnabled returns false.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class TextureCache {

    private Texture2D[] textures = null;
    private String[] textureNames = null;
    private int textureCount = 0;

    public TextureCache() {
        textures = new Texture2D[50];
        textureNames = new String[50];
        textureCount = 0;
    }

    private Texture2D loadTextureCached(String path, boolean alpha) {
        Texture2D texture2D = null;

        try {
            texture2D = createTexture(path, GameSettings.textureFilter, alpha);
        } catch (Exception e) {
        }

        // The result is stored even when it is null, so a path that failed once keeps returning
        // null without being reloaded.
        textures[textureCount] = texture2D;
        textureNames[textureCount] = path;
        textureCount++;
        return texture2D;
    }

    private static Image replaceTransparent(Image image) {
        int[] data = new int[image.getWidth() * image.getHeight()];
        image.getRGB(data, 0, image.getWidth(), 0, 0,
                image.getWidth(), image.getHeight());
        for (int i = 0; i < data.length; i++) {
            // Pixels with zero alpha get a fixed RGB value. createRGBImage with processAlpha false
            // treats every pixel as opaque, so all transparency is removed.
            if ((data[i] & 0xFF000000) == 0) {
                data[i] = 0x494D66;
            }
        }
        return Image.createRGBImage(data, image.getWidth(),
                image.getHeight(), false);
    }

    private Texture2D createTexture(String path, int filter, boolean alpha) {
        Texture2D texture2D = null;
        InputStream in = ResourceLoader.open(path);

        try {
            // alpha false builds an RGB texture. alpha true builds RGBA, with transparency flattened
            // until the tutorial is done.
            if (!alpha) {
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

            // Every texture starts with replace blending, repeat wrapping on both axes and
            // base-level filtering with the caller's filter.
            texture2D.setBlending(Texture2D.FUNC_REPLACE);
            texture2D.setWrapping(Texture2D.WRAP_REPEAT,
                    Texture2D.WRAP_REPEAT);
            texture2D.setFiltering(Texture2D.FILTER_BASE_LEVEL,
                    filter);

            // Only "/tex/r.png" is clamped in the second direction and blended additively.
            if (path.compareTo("/tex/r.png") == 0) {
                texture2D.setWrapping(Texture2D.WRAP_REPEAT,
                        Texture2D.WRAP_CLAMP);
                texture2D.setBlending(Texture2D.FUNC_ADD);
            }
        } catch (Exception exception) {
            // Any failure yields null, and the stream is still closed below.
            texture2D = null;
        }
        try {
            if (in != null)
                in.close();
        } catch (Exception exception) {
        }

        return texture2D;
    }

    public final Texture2D getTexture(String path, boolean alpha) {
        int pos = -1;
        int n;

        for (n = 0; n < textureCount; n++) {
            if (path.compareTo(textureNames[n]) == 0) {
                pos = n;
                break;
            }
        }

        n = pos;

        // A hit returns the cached texture regardless of alpha, so the first request's alpha decides.
        if (n != -1) {
            return textures[n];
        } else {
            return loadTextureCached(path, alpha);
        }
    }

}
