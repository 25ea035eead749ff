/*
 * Clears the screen to a solid colour and, when GameSettings.vibraEnabled is set and a sprite
 * loaded, draws a backdrop sprite placed from the camera's heading and pitch and from
 * BowlingCanvas.bounceOffset. The constructor sets up the backdrop's clear state: colour 0, colour
 * clear on, and depth clear following pro mode. It then picks one of three images by Device.width.
 * enableDepth and disableDepth switch depth clearing, though disableDepth leaves it on in pro
 * mode. update drifts offsetX back and forth and grows offsetY.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public final class BackgroundView extends RenderLayer
{
    private Sprite background;
    private Transform transform;
    private float angle;
    private float offsetX;
    private float offsetY;
    private int direction;
    
    public BackgroundView() {
        this.background = null;
        this.transform = null;
        this.angle = 90.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.direction = 1;
        this.transform = new Transform();
        this.backdrop.setColor(0);
        this.backdrop.setColorClearEnable(true);
        if (GameSettings.getProMode()) {
            this.backdrop.setDepthClearEnable(true);
        }
        else {
            this.backdrop.setDepthClearEnable(false);
        }
        try {
            // Without this flag no sprite is loaded. renderBackground checks the same flag, and that
            // the sprite was built, before using background.
            if (!GameSettings.vibraEnabled) {
                return;
            }
            Image nat;
            // Widths over 400 use back2, 240 to 400 use back2_m, and narrower screens use back2_l;
            // a 360-wide screen gets back2_m.
            if (Device.width > 400) {
                nat = Image.createImage(ResourceLoader.open("/tex/back2.png"));
            }
            else if (Device.width >= 240) {
                nat = Image.createImage(ResourceLoader.open("/tex/back2_m.png"));
            }
            else {
                nat = Image.createImage(ResourceLoader.open("/tex/back2_l.png"));
            }
            // The priority is 210 only while this sprite is built. It is reset to 209 afterwards,
            // and also in the catch, so a failed load does not leave it at 210.
            Sprite.renderPriority = 210;
            this.background = new Sprite(nat, false, false, GameSettings.audioEnabled);
            Sprite.renderPriority = 209;
        }
        catch (Exception ex) {
            // Any load failure leaves background null, so renderBackground draws only the clear
            // colour.
            Sprite.renderPriority = 209;
        }
    }
    
    public final void enableDepth() {
        this.backdrop.setDepthClearEnable(true);
    }
    
    public final void disableDepth() {
        // In pro mode depth clearing stays on, as the constructor set it.
        if (!GameSettings.getProMode()) {
            this.backdrop.setDepthClearEnable(false);
        }
    }
    
    @Override
    public final void renderBackground(final Graphics2 graphics2, final Camera cam) {
        if (!GameSettings.vibraEnabled) {
            this.backdrop.setColor(0);
        }
        else {
            this.backdrop.setColor(8875872);
        }
        graphics2.applyBackground(this.backdrop);
        if (!GameSettings.vibraEnabled || this.background == null) {
            return;
        }
        // Adding 3600 keeps the sum positive before the modulo for headings down to -3780; a
        // heading of -90 gives 3690 % 360 = 90.
        this.angle = (3600.0f + cam.getHeading() + 180.0f) % 360.0f;
        // A pitch of 20 gives pitchOffset = 0, which puts the backdrop at y -0.5.
        final float pitchOffset = cam.getPitch() + -20.0f;
        this.transform.setIdentity();
        // A pitch of 40 gives pitchOffset 20 and a y of -1.5.
        this.transform.postTranslate(0.0f, -0.5f - pitchOffset / 20.0f, -1.1f);
        // The x scale is 2 * (2 + 1.35 * bounce / 30), so a bounce of 0 gives 4 and a bounce of 30
        // gives 6.7.
        this.transform.postScale(2.0f * (2.0f + 1.35f * BowlingCanvas.bounceOffset / 30.0f), 0.5f, 1.0f);
        this.background.setScale(2.0f + 1.3f * BowlingCanvas.bounceOffset / 30.0f, 1.0f, 1.0f);
        this.background.setRotation(-((95.0f + this.angle + 60.0f * BowlingCanvas.bounceOffset / 30.0f) / 180.0f), 0.0f, 0.0f);
        this.background.draw(graphics2, this.transform);
        this.angle += 20.0f;
    }
    
    @Override
    public final void renderFill(final Graphics2 graphics2) {
        this.backdrop.setColor(16770576);
        graphics2.applyBackground(this.backdrop);
    }
    
    @Override
    public final void update(final float dt) {
        super.update(dt);
        // super.update runs first, so the deltaTime used here belongs to the current frame.
        this.offsetX += this.direction * this.deltaTime * 5.0f;
        this.offsetY += this.deltaTime * 2.0f;
        // The bound is tested after the step, so offsetX can pass ±10 before it turns; from 9.9 a
        // step of 0.5 reaches 10.4, then reverses. offsetY is never bounded.
        if (this.offsetX > 10.0f || this.offsetX < -10.0f) {
            this.direction = -this.direction;
        }
    }
}
