/**
 * The shop scene (BowlingCanvas.startShop), built for shop page 0 or 1; it runs as a plain
 * GameScene.
 */
public class ShopScene extends GameScene {

    public ShopScene(BowlingCanvas canvas, int page) {
        super(canvas);
    }
}
