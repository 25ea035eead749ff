/**
 * A game scene BowlingCanvas.recreateScenes builds by GameScene.totalTime; it runs as a plain
 * GameScene.
 */
public class CreditsScene extends GameScene {

    public CreditsScene(BowlingCanvas canvas) {
        super(canvas);
    }
}
