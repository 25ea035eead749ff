import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * The 3D renderer wrapper. It opens and closes a frame on an lcdui Graphics and forwards clears and
 * draws to Graphics3D. It holds the viewport, the projection (a perspective field of view, or a
 * parallel view of the viewport in pixel units) and the camera transform for the following draws.
 */
public class Graphics2 {

    private Graphics3D g3d = null;
    private int width = 0;
    private int height = 0;
    private boolean parallel = false;
    // degrees for a perspective projection, the height in units for a parallel one
    private float fov = 0.0f;
    private float aspect = 1.0f;
    private Transform view = null;

    public Graphics2() {
        g3d = Graphics3D.getInstance();
    }

    /**
     * Opens a frame on g, over the whole viewport.
     */
    public void render(Graphics g) {
        g3d.bindTarget(g);
        g3d.setViewport(0, 0, width, height);
    }

    /**
     * Closes the frame. With no frame open it does nothing.
     */
    public void endFrame() {
        g3d.releaseTarget();
    }

    /**
     * Viewport (0,0,w,h) with a perspective projection of fovDeg and aspect w/h.
     */
    public void resize(int w, int h, float fovDeg) {
        width = w;
        height = h;
        parallel = false;
        fov = fovDeg;
        aspect = (float) w / (float) h;
    }

    /**
     * Viewport size only; the projection stays.
     */
    public void resizeTo(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * 2D mode: a parallel projection w by h units, centred on 0.
     */
    public void setViewport(int w, int h) {
        parallel = true;
        fov = h;
        aspect = (float) w / (float) h;
    }

    public void setView(Transform view) {
        this.view = view;
    }

    public void applyBackground(Background bg) {
        g3d.clear(bg);
    }

    /**
     * Draws s with its own transform, at once, because getTransform returns a shared instance.
     */
    public void draw(Sprite3D s) {
        if (s.getMesh() == null) {
            return;
        }
        g3d.render(s.getMesh(), s.getTransform());
    }
}
