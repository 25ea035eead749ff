import javax.microedition.lcdui.Graphics;

/**
 * The base of every scene the canvas drives: the menu (GameOverLayer), the game scenes (GameScene)
 * and the stage (Engine). The canvas calls the public entry points; the defaults forward them to
 * the hooks a subclass overrides: update to updateAnimation, handleKeyPress to handleKey,
 * handleKeyRelease to onKeyReleased, onPointerPressed to isPointerHandled and onPointerReleased to
 * handlePointer. Everything else does nothing unless overridden.
 */
public abstract class BaseScreen {

    protected BowlingCanvas canvas = null;

    public void update(float dt) {
        updateAnimation(dt);
    }

    public void updateAnimation(float dt) {
    }

    /**
     * Called after every update, and before show() when the game is resumed or left.
     */
    public void advance() {
    }

    public void drawBackground(Graphics g) {
    }

    /**
     * The 3D pass, run between the renderer's frame start and end.
     */
    public void renderSprites() {
    }

    public void paint(Graphics g) {
    }

    /**
     * True keeps the renderer's projection on resize; false resets it to a 70 degree perspective.
     */
    public boolean isPausable() {
        return false;
    }

    public void show() {
    }

    public void hide() {
    }

    public void release() {
    }

    public void handleKeyPress(int keyCode) {
        handleKey(keyCode);
    }

    protected void handleKey(int keyCode) {
    }

    public void handleKeyRelease(int keyCode) {
        onKeyReleased(keyCode);
    }

    protected void onKeyReleased(int keyCode) {
    }

    /**
     * Returns whether the press was consumed.
     */
    public boolean onPointerPressed(int x, int y) {
        return isPointerHandled(x, y);
    }

    public boolean isPointerHandled(int x, int y) {
        return false;
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
        handlePointer(x, y);
    }

    public void handlePointer(int x, int y) {
    }
}
