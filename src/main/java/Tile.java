/**
 * One tile of the lane row: the tile at slot index, centred on (0, index * trackWidth). Every
 * tile shows the one shared lane Track, loaded once; the tile type only changes heights.
 */
public final class Tile {
    /** The lane shared by every tile */
    private static Track lane = null;

    /** Quarter turns of the lane model about z */
    public int side;

    private TextureCache set;
    private int type;
    private float height;
    private int index;
    private Track track;
    private int visitStamp = -1;
    private int flags = 0;
    private int visitor = 0;

    public Tile(TextureCache set, int type, int side, float height, int index) {
        this.set = set;
        this.type = type;
        this.side = side;
        this.height = height;
        this.index = index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** Type 2 rises by 0.5 and type 3 falls by 0.5 over the tile. */
    public float getEndHeight() {
        if (type == 2) {
            return height + 0.5f;
        }
        if (type == 3) {
            return height - 0.5f;
        }
        return height;
    }

    public void init() {
        if (lane == null) {
            lane = new Track("/tiles/1.td");
            lane.loadTrack(set);
        }
        track = lane;
    }

    /** Puts loc on the given row (0..2) of the tile, in tile-local coordinates. */
    public void drawAt(Vec2 loc, int row) {
        track.placeOnSlope(loc, row, 0.0f);
    }

    public int getVisitStamp() {
        return visitStamp;
    }

    public void setVisitStamp(int stamp) {
        visitStamp = stamp;
    }

    public void drawKarts(Graphics2 g, Kart[] players) {
        track.render(g, side, 0.0f, index * Track.trackWidth, 0.0f);
    }

    public boolean connects(int d) {
        return hasSide(d);
    }

    public boolean hasSide(int d) {
        return track.isSideActive((d - side + 4) % 4);
    }

    public boolean isSlope(int d) {
        return track.isAltSide((d - side + 4) % 4);
    }

    public boolean isLinked() {
        return false;
    }

    public int valueFor(Kart k) {
        return type;
    }

    public void setFlag(int slot) {
        flags |= 1 << slot;
    }

    /** The ground at fractions (fx, fy) of the tile; the lane model lies turned half a turn. */
    public GroundContact sample(float fx, float fy) {
        GroundContact c = track.getSurfaceAt(1.0f - fx, 1.0f - fy);
        return ContactMaker.instance.make(-c.nx, -c.ny, c.nz, c.d + c.nx + c.ny);
    }

    public void markVisited(int id) {
        visitor = id;
    }

    public void reset() {
        visitor = 0;
    }

    /** -1: the tile has no upper deck. */
    public float getTopHeight() {
        return -1.0f;
    }

    public float getBaseHeight() {
        return height;
    }

    /** The y of the tile's centre. */
    public float getHeight() {
        return index * Track.trackWidth;
    }

    public void render(TextureCache cache) {
        track.loadTextures(false);
    }

    public void flush(TextureCache cache) {
        track.loadTextures(false);
    }
}
