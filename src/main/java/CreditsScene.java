/**
 * A game scene BowlingCanvas.recreateScenes builds by GameScene.sceneType; it runs as a plain
 * GameScene.
 */
public class CreditsScene extends GameScene {

    public CreditsScene(BowlingCanvas canvas) {
        super(canvas);
    }
}
