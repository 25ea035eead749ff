/*
 * Adds nothing to Kart; its constructor forwards all five arguments unchanged to Kart.
 */
import java.io.InputStream;

public class PlayerKartVariant extends Kart {
    public PlayerKartVariant(TextureCache textures, InputStream stream, int playerIndex, TileMap track, int slotIndex) {
        super(textures, stream, playerIndex, track, slotIndex);
    }
}
