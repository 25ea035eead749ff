/**
 * A game scene BowlingCanvas.recreateScenes builds by GameScene.sceneType; it runs as a plain
 * GameScene.
 */
public class OptionsScene extends GameScene {

    public OptionsScene(BowlingCanvas canvas) {
        super(canvas);
    }
}
