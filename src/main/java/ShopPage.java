/**
 * The shop's third page (BowlingCanvas.startShop with mode 2); it runs as a plain GameScene.
 */
public class ShopPage extends GameScene {

    public ShopPage(BowlingCanvas canvas) {
        super(canvas);
    }
}
