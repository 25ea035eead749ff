/**
 * Ground lookup for one tile model: the plane of the model triangle under a point.
 */
public final class Collider {
    private final float[] vertices;
    private final int[] indices;

    public Collider(Model m) {
        vertices = m.getVertices();
        indices = m.getIndices();
    }

    /**
     * The plane of the first triangle whose x,y projection holds (x, y), with its normal
     * turned up (nz <= 0); flat ground (0,0,-1,0) if no triangle does.
     */
    public GroundContact contactAt(float x, float y) {
        for (int i = 0; i + 2 < indices.length; i += 3) {
            int a = indices[i] * 3;
            int b = indices[i + 1] * 3;
            int c = indices[i + 2] * 3;
            float ax = vertices[a], ay = vertices[a + 1], az = vertices[a + 2];
            float bx = vertices[b], by = vertices[b + 1], bz = vertices[b + 2];
            float cx = vertices[c], cy = vertices[c + 1], cz = vertices[c + 2];
            float d1 = (bx - ax) * (y - ay) - (by - ay) * (x - ax);
            float d2 = (cx - bx) * (y - by) - (cy - by) * (x - bx);
            float d3 = (ax - cx) * (y - cy) - (ay - cy) * (x - cx);
            boolean hasNeg = d1 < 0.0f || d2 < 0.0f || d3 < 0.0f;
            boolean hasPos = d1 > 0.0f || d2 > 0.0f || d3 > 0.0f;
            if (hasNeg && hasPos) {
                continue;
            }
            float ux = bx - ax, uy = by - ay, uz = bz - az;
            float vx = cx - ax, vy = cy - ay, vz = cz - az;
            float nx = uy * vz - uz * vy;
            float ny = uz * vx - ux * vz;
            float nz = ux * vy - uy * vx;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (nz == 0.0f) {
                continue;
            }
            if (nz > 0.0f) {
                len = -len;
            }
            nx /= len;
            ny /= len;
            nz /= len;
            return ContactMaker.instance.make(nx, ny, nz, -(nx * ax + ny * ay + nz * az));
        }
        return ContactMaker.instance.make(0.0f, 0.0f, -1.0f, 0.0f);
    }
}
