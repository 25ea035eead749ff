/**
 * Progress counter and its limit, compared by GameSettings.canContinue.
 */
public final class GameProgress {
    public static int count = 0;
    public static int limit = 0;
}
