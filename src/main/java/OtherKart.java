/*
 * Behaves as Kart; its constructor hands every argument unchanged to Kart's.
 */
import java.io.InputStream;

public class OtherKart extends Kart {
    public OtherKart(TextureCache textures, InputStream stream, int playerIndex, TileMap track, int slotIndex) {
        super(textures, stream, playerIndex, track, slotIndex);
    }
}
