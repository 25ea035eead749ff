/**
 * The ground plane under a point: unit normal (nx, ny, nz), with nz <= 0 pointing up, and
 * offset d, so that nx*x + ny*y + nz*z + d = 0 on the plane.
 */
public class GroundContact {
    final float nx;
    final float ny;
    final float nz;
    final float d;

    public GroundContact(float nx, float ny, float nz, float d) {
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        this.d = d;
    }

    public final float getNormalX() {
        return nx;
    }

    public final float getNormalY() {
        return ny;
    }

    public final float getNormalZ() {
        return nz;
    }
}
