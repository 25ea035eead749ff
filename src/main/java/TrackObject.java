/**
 * An object placed on a lane tile, drawn from a named model and texture.
 */
public abstract class TrackObject {
    protected String name;
    protected String modelName;
    protected String textureName;
    protected boolean dirty;
    protected boolean loaded;
    protected Model detailModel;
    protected boolean solid;

    protected void setSolid(boolean solid) {
        this.solid = solid;
    }
}
