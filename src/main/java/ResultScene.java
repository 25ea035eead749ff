/**
 * The scene of the second mode (BowlingCanvas.startSecondMode); it runs as a plain GameScene.
 */
public class ResultScene extends GameScene {

    public ResultScene(BowlingCanvas canvas) {
        super(canvas);
    }

    /**
     * Called before startLevel when the canvas rebuilds this scene while reloading.
     */
    public void prepareSummary() {
    }
}
