/**
 * A game scene BowlingCanvas.recreateScenes builds by GameScene.sceneType; it runs as a plain
 * GameScene.
 */
public class HelpScene extends GameScene {

    public HelpScene(BowlingCanvas canvas) {
        super(canvas);
    }
}
