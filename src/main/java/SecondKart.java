/*
 * A Kart with no added behaviour; construction passes every argument through unchanged.
 */
import java.io.InputStream;

public class SecondKart extends Kart {
    public SecondKart(TextureCache textures, InputStream stream, int playerIndex, TileMap track, int slotIndex) {
        super(textures, stream, playerIndex, track, slotIndex);
    }
}
