import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * A textured quad, drawn with a caller's transform. blend turns on alpha blending and depthTest
 * the depth test and write. The three-float setRotation offsets the texture coordinates, which
 * scrolls a repeating texture.
 */
public class Sprite extends Sprite3D {

    // The image filter for the textures built from images (FILTER_LINEAR or FILTER_NEAREST).
    public static int renderPriority = Texture2D.FILTER_LINEAR;

    private Appearance appearance = null;
    private float texS = 0.0f;
    private float texT = 0.0f;
    private float texR = 0.0f;
    private Transform world = new Transform();

    public Sprite(Image image, boolean blend, boolean depthTest, boolean perspective) {
        Texture2D tex = new Texture2D(new Image2D(Image2D.RGBA, image));
        tex.setFiltering(Texture2D.FILTER_BASE_LEVEL, renderPriority);
        build(tex, blend, depthTest, perspective);
    }

    /**
     * tex may be null, from a texture that failed to load.
     */
    public Sprite(Texture2D tex, boolean blend, boolean depthTest) throws IOException {
        build(tex, blend, depthTest, GameSettings.audioEnabled);
    }

    public Sprite(String path) throws IOException {
        this(Image.createImage(ResourceLoader.open(path)), true, false, GameSettings.audioEnabled);
    }

    private void build(Texture2D tex, boolean blend, boolean depthTest, boolean perspective) {
        texture = tex;
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setPerspectiveCorrectionEnable(perspective);
        CompositingMode compositingMode = new CompositingMode();
        if (blend) {
            compositingMode.setBlending(CompositingMode.ALPHA);
        }
        compositingMode.setDepthTestEnable(depthTest);
        compositingMode.setDepthWriteEnable(depthTest);
        appearance = new Appearance();
        appearance.setPolygonMode(polygonMode);
        appearance.setTexture(0, tex);
        appearance.setCompositingMode(compositingMode);
    }

    public void setRotation(float s, float t, float r) {
        texS = s;
        texT = t;
        texR = r;
    }

    /**
     * Draws the quad with t, then the sprite's own transform.
     */
    public void draw(Graphics2 g, Transform t) {
        if (mesh == null) {
            return;
        }
        world.setIdentity();
        world.postMultiply(t);
        world.postMultiply(getTransform());
        Graphics3D.getInstance().render(mesh, world);
    }
}
