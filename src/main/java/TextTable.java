/**
 * Names of the car files under /cars/. Index 2 is the player's ball.
 */
public final class TextTable {
    public static String[] names = { "c0", "c1", "c2", "c3", "c4", "c5", "c6" };
}
