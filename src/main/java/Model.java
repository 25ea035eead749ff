import java.io.DataInputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.PolygonMode;

/**
 * A textured triangle mesh read from a model file: int vertex count, then x,y,z floats per
 * vertex, then int index count and the indices of a triangle list, all big-endian. A file that
 * cannot be read leaves empty arrays. The geometry is always kept, whatever keep says.
 */
public class Model extends Sprite3D {

    // Cleared, models built afterwards are not back-face culled.
    public static boolean culled = true;

    private float[] vertices = new float[0];
    private int[] indices = new int[0];
    private Appearance appearance = null;

    public Model(TextureCache cache, String modelPath, String texPath, int filter, boolean blend, boolean keep) {
        try {
            DataInputStream in = new DataInputStream(ResourceLoader.open(modelPath));
            float[] v = new float[in.readInt() * 3];
            for (int i = 0; i < v.length; i++) {
                v[i] = in.readFloat();
            }
            int[] idx = new int[in.readInt()];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = in.readInt();
            }
            in.close();
            vertices = v;
            indices = idx;
        } catch (Exception e) {
        }
        if (culled) {
            appearance = createAppearance(cache, texPath, filter, blend);
        } else {
            appearance = createAppearanceCulled(cache, texPath, blend, GameSettings.proMode, PolygonMode.CULL_NONE);
        }
    }

    public float[] getVertices() {
        return vertices;
    }

    public int[] getIndices() {
        return indices;
    }
}
