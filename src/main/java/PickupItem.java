/**
 * Places a collectable item on a track tile, loads two models for it and tests whether a kart has
 * picked it up. Either constructor works out a lateral offset and a height from the tile, sets the
 * asset name and calls load(), which fills model and detailModel. render(Tile) scales and
 * translates both models and records position. renderAgainst and isCollectedBy read that position,
 * so render must run first or they work from the origin.
 */
public final class PickupItem extends TrackObject {
    private float spin;
    private Vec3 position;
    private int type;
    private float offsetX;
    private float offsetY;
    private float baseOffset;
    private Model model;

    public PickupItem(int kind, Tile tile, int lane, float offset) 
    {
        spin = 0.0F;
        position = new Vec3(0.0F, 0.0F, 0.0F);
        type = 0;
        offsetX = 0.0F;
        offsetY = 0.0F;
        baseOffset = 0.0F;
        model = null;
        // With GameScene.resetFlag set, the caller's offset is used as it is and there is no lane
        // shift; otherwise the lane picks the shift and x is random.
        if(GameScene.resetFlag)
        {
            baseOffset = 0.0F;
            offsetX = offset;
        } else
        {
            // Lane 0 gives -0.67 cellSize, lane 1 gives 0 and lane 2 gives +0.67 cellSize; the x
            // offset below stays within half a cell either side.
            baseOffset = (-0.67F + 0.67F * lane) * Track.cellSize;
            offsetX = (DR.rand.nextFloat() - 0.5F) * Track.cellSize;
        }
        // The lane shift is added to the tile height, so it also raises or lowers the item.
        offsetY = tile.getHeight() + baseOffset;
        type = 0;
        // Kinds outside 0 to 5 keep this default asset name.
        String path = "gift";
        if(kind == 0)
            path = "su";
        else
        if(kind == 1)
            path = "watch";
        else
        if(kind == 2)
            path = "sw";
        else
        if(kind == 3)
        {
            path = "un";
            // Only this kind gets a non-zero spin, which is passed to rotate on every
            // renderAgainst call.
            spin = 30F;
        } else
        if(kind == 4)
            path = "ro";
        else
        if(kind == 5)
            path = "sl";
        name = path;
        load(Assets.textureCache);
    }

    public PickupItem(Tile tile, float x, float y, float scale) 
    {
        spin = 0.0F;
        position = new Vec3(0.0F, 0.0F, 0.0F);
        type = 0;
        offsetX = 0.0F;
        offsetY = 0.0F;
        baseOffset = 0.0F;
        model = null;
        baseOffset = y - Track.cellSize;
        // The jitter factor 0.25 - 0.5r lies in (-0.25, 0.25], so with the 0.9 factor x moves at
        // most 0.225 times scale; both coordinates are also shifted back by one cellSize.
        offsetX = x + (0.25F - 0.5F * DR.rand.nextFloat()) * scale * 0.9F - Track.cellSize;
        offsetY = tile.getHeight() + baseOffset;
        type = 4;
        String path = null;
        path = "ro";
        name = path;
        load(Assets.textureCache);
    }

    public final int getType()
    {
        return type;
    }

    public final void load(TextureCache cache)
    {
        modelName = name;
        textureName = name + ".png";
        dirty = false;
        setSolid(false);
        // The name with an "l" suffix fills model and the plain name fills detailModel; both use
        // the same texture.
        model = ResourceManager.instance.loadModel("/models/" + modelName + "l", "/tex/" + textureName, true);
        detailModel = ResourceManager.instance.loadModel("/models/" + modelName, "/tex/" + textureName, true);
        loaded = true;
    }

    public final void render(Tile tile)
    {
        float screenX = offsetX;
        float screenY = offsetY;
        detailModel.setScale(0.5F, 0.5F, 0.5F);
        model.setScale(0.5F, 0.5F, 0.5F);
        // z is -1.5 whatever the track width, since the width is multiplied by zero.
        position.set(screenX, screenY, 0.0F * Track.trackWidth - 1.5F);
        detailModel.setTranslation(screenX, screenY, position.getZ());
        model.setTranslation(screenX, screenY, position.getZ());
    }

    public final void renderAgainst(Graphics2 g2d, Kart kart)
    {
        // Near the kart the base model is drawn, otherwise the one loaded in load().
        if (Vec2.distance(position, kart.getBody().getPosition()) < 0.5F * Track.trackWidth) {
            detailModel.rotate(spin, 0.0F, 0.0F, 1.0F);
            g2d.draw(detailModel);
        } else {
            model.rotate(spin, 0.0F, 0.0F, 1.0F);
            g2d.draw(model);
        }
    }

    public final boolean isCollectedBy(Kart kart)
    {
        float pickupRadius = Device.pickupRadius;
        Vec3 pos = kart.getBody().getPosition();
        Quat kartQuat = new Quat(pos, kart.getBody().getPreviousPosition());
        Vec2 pickupPos = new Vec2(position.getX(), position.getY());
        float planarDist = kartQuat.distanceTo(pickupPos);
        // Both tests use pickupRadius + 0.5, so for a radius of 1 the kart must come within 1.5.
        // The first uses the kart's current and previous positions; the second also compares
        // heights, position z + 1 (-0.5 after render) against the kart's z.
        if (planarDist < pickupRadius + 0.5F) {
            return true;
        } else {
            float dist = Vec2.distance(position, pos);
            if (dist < pickupRadius + 0.5F && Math.abs(position.getZ() + 1.0F - pos.getZ()) < pickupRadius + 0.5F)
                return true;
            return false;
        }
    }
}
