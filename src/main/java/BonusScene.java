/**
 * The bonus round (BowlingCanvas.startModeOne). The reset argument becomes GameScene.resetFlag,
 * which the base constructor clears: with it set, pickups keep their given offset and a kart
 * reaching the tile five from the end switches to first person.
 */
public class BonusScene extends GameScene {

    public BonusScene(BowlingCanvas canvas, boolean reset) {
        super(canvas);
        resetFlag = reset;
    }

    /**
     * Restart during a bonus round ends it instead: the round is scored and saved like a finished
     * level.
     */
    public void finishBonus() {
        finishLevel();
    }
}
