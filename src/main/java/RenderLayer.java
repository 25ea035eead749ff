import javax.microedition.m3g.Background;

/**
 * A full-screen layer drawn behind the 3D scene. It owns the background the frame is cleared with.
 */
public abstract class RenderLayer {

    protected Background backdrop = new Background();
    protected float deltaTime = 0.0f;

    public void update(float dt) {
        deltaTime = dt;
    }

    public abstract void renderBackground(Graphics2 g, Camera cam);

    public abstract void renderFill(Graphics2 g);
}
