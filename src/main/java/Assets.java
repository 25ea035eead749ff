/**
 * The shared texture cache of a game. load() makes a fresh one for every game, so a changed
 * detail or effects setting takes hold on the next game.
 */
public class Assets {

    public static TextureCache textureCache = null;

    public static void load() {
        textureCache = new TextureCache();
    }
}
