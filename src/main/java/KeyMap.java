/**
 * Vendor key codes and the canonical (Nokia) codes they stand for: the soft keys of Motorola
 * (-21, -22) and LG (-202, -203, also sent by the touch corners) and Motorola's select (-20).
 */
public final class KeyMap {
    public static KeyMap instance = null;

    private int[] from;
    private int[] to;

    public static void init() {
        KeyMap map = new KeyMap();
        map.from = new int[] { -21, -202, -22, -203, -20 };
        map.to = new int[] { -6, -6, -7, -7, -5 };
        instance = map;
    }

    /**
     * Returns the canonical code, or the code itself when it has no entry.
     */
    public int map(int keyCode) {
        for (int i = 0; i < from.length; i++) {
            if (from[i] == keyCode) {
                return to[i];
            }
        }
        return keyCode;
    }
}
