import java.io.InputStream;

/**
 * Grid of track tiles laid out in a single row.
 * Tiles are generated lazily the first time they are requested.
 */
public final class TileMap{
	/** Number of rows in the map */
	private int rowCount=0;
	
	/** Number of columns in the map */
	private int columnCount=0;
	
	/** 2D array storing all tiles */
	private Tile[][] tiles=null;
	
	/** Pick radius for collision detection */
	private static float pickRadius=Track.trackWidth*(float) Math.sqrt(2.0)/1.5f;
	
	/** Current viewing X coordinate in tile space */
	private int viewTileX=0;
	
	/** Current viewing Y coordinate in tile space */
	private int viewTileY=0;
	
	/** Stamp marking tiles already visited by the current flood fill pass */
	private int visitStamp=0;
	
	private int firstIndex=0;
	
	private int spacing=0;
	
	private float heightOffset=0.0f;
	
	private int lastIndex=-1;
	
	/** Number of tiles in the track row */
	private static int trackLength=70;
	
	/** End height reported by the most recently generated tile */
	private float lastEndHeight=0.0f;
	
	/** Height passed to the next generated tile */
	private float currentHeight=0.0f;
	
	/**
	 * Constructor for TileMap
	 * @param textureCache texture cache reference
	 * @param inputStream input stream for map data (ignored)
	 */
	public TileMap(TextureCache textureCache,InputStream inputStream){
		initialize();
	}
	
	/**
	 * Alternative constructor for TileMap
	 * @param textureCache texture cache reference
	 * @param inputStream input stream for map data (ignored)
	 * @param useCaching ignored
	 */
	public TileMap(TextureCache textureCache, InputStream inputStream, boolean useCaching){
		initialize();
	}
	
	/**
	 * Draws the tile with the given index at the given position
	 * @param origin the origin position
	 * @param tileIndex the index of the tile in the track row
	 * @param flags drawing flags
	 */
	public final void draw(Vec2 origin,int tileIndex,int flags){
		getTile(0,tileIndex).drawAt(origin,flags);
	}
	
	/**
	 * Initializes the map grid and generates the first tiles
	 */
	private void initialize(){
		rowCount=1;
		columnCount=trackLength;
		tiles=new Tile[rowCount][columnCount];
		firstIndex=0;
		spacing=3;
		
		if(!GameSettings.flashLoading){
			// With spacing 3 this pre-generates 6 tiles. The rest are created on first access.
			for(int index=0;index<2*spacing;index++){
				getTile(0,index);
			}
			return;
		}
		// With preloading, all 70 tiles are generated here in index order.
		for(int index=0;index<trackLength;index++){
			getTile(0,index);
		}
	}
	
	/**
	 * Sets the viewing origin for the map
	 * @param origin the point representing the origin position on the map
	 */
	public final void setOrigin(Point origin){
		// Adding 0.5 before the int cast rounds non-negative positions to the nearest tile.
		// Negative values truncate toward zero, e.g. -0.7 + 0.5 = -0.2 becomes 0.
		this.viewTileX=(int) (origin.getX()/Track.trackWidth+0.5f);
		this.viewTileY=(int) (origin.getY()/Track.trackWidth+0.5f);
	}
	
	/**
	 * Flood fill over connected tiles, drawing the karts on each reached tile
	 * @param graphics the graphics context
	 * @param camera the camera
	 * @param players array of players
	 * @param startX starting tile X coordinate
	 * @param startY starting tile Y coordinate
	 * @param depth maximum fill depth
	 */
	private void floodFill(Graphics2 graphics,Camera camera,Kart[] players,int startX,int startY,int depth){
		final int DIRECTION_EAST=0;
		final int DIRECTION_NORTH=1;
		final int DIRECTION_WEST=2;
		final int DIRECTION_SOUTH=3;
		
		if(depth<0){
			return;
		}
		
		Tile currentTile=getTile(startX,startY);
		// The stamp stops a tile from being entered twice within one pass.
		if(currentTile==null||currentTile.getVisitStamp()==visitStamp){
			return;
		}
		
		currentTile.setVisitStamp(visitStamp);
		
		// In pro mode with no laps, karts are drawn on every reached tile before its neighbours.
		// Otherwise they are drawn only where the remaining depth is exactly 0, after the
		// neighbours.
		if(GameSettings.proMode&&GameSettings.getLapCount()<=0){
			currentTile.drawKarts(graphics,players);
		}
		
		if(currentTile.connects(DIRECTION_EAST)){
			floodFill(graphics,camera,players,startX+1,startY,depth-1);
		}
		
		if(currentTile.connects(DIRECTION_NORTH)){
			floodFill(graphics,camera,players,startX,startY-1,depth-1);
		}
		
		if(currentTile.connects(DIRECTION_WEST)){
			floodFill(graphics,camera,players,startX-1,startY,depth-1);
		}
		
		if(currentTile.connects(DIRECTION_SOUTH)){
			floodFill(graphics,camera,players,startX,startY+1,depth-1);
		}
		
		if(depth==0&&(!GameSettings.proMode||GameSettings.getLapCount()>0)){
			currentTile.drawKarts(graphics,players);
		}
	}
	
	/**
	 * Casts rays from the camera position to determine visible area
	 * @param graphics the graphics context
	 * @param camera the camera
	 * @param players array of players
	 */
	public final void castRays(Graphics2 graphics,Camera camera,Kart[] players){
		int cameraTileX=(int) (camera.getPosition().getX()/Track.trackWidth+0.5f);
		int cameraTileY=(int) (camera.getPosition().getY()/Track.trackWidth+0.5f);
		
		// Passes run from the largest depth down to 0, each with a fresh stamp, so a tile can be
		// reached again in a later pass. Karts on the tiles where the depth runs out are drawn
		// first, and the camera tile is drawn last in the depth-0 pass.
		for(int depth=GameSettings.retryCount;depth>=0;depth--){
			visitStamp=(visitStamp+1)%10000;
			floodFill(graphics,camera,players,cameraTileX,cameraTileY,depth);
		}
	}
	
	/**
	 * Checks if the camera is on or next to a linked tile
	 * @return true if the camera tile or its north or south neighbour is linked
	 */
	public final boolean isNearLinked(){
		float tileX=CameraRig.current.getPosition().getX()/Track.trackWidth+0.5f;
		float tileY=CameraRig.current.getPosition().getY()/Track.trackWidth+0.5f;
		
		int centerTileX=(int) tileX;
		int centerTileY=(int) tileY;
		
		Tile centerTile=getTile(centerTileX,centerTileY);
		if(centerTile==null){
			return false;
		}
		
		if(centerTile.isLinked()){
			return true;
		}
		// Because getTile wraps, index 0 checks slot 69 as its north neighbour.
		if(getTile(centerTileX,centerTileY-1).isLinked()){
			return true;
		}else if(getTile(centerTileX,centerTileY+1).isLinked()){
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if a collision shape collides with the map
	 * @param collisionShape the shape to check collision against
	 * @return true if collision detected
	 */
	public final boolean collidesWith(Shape collisionShape){
		if(viewTileX<0||viewTileY<0||viewTileX>=rowCount||viewTileY>=columnCount){
			return false;
		}
		
		for(int direction=0;direction<4;++direction){
			if(getTile(viewTileX,viewTileY)!=null&&getTile(viewTileX,viewTileY).hasSide(direction)&&getTile(viewTileX,viewTileY).isSlope(direction)){
				if(collisionShape.contains((viewTileX+MathUtil.dirX(direction))*Track.trackWidth,(viewTileY+MathUtil.dirY(direction))*Track.trackWidth,pickRadius/5)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Creates the tile at the given index of the track row
	 * @param index the tile index
	 */
	private void generateTile(int index){
		// Wraps the index into 0..trackLength-1, e.g. 72 goes to slot 2. The tile itself keeps the
		// unwrapped index, so only indices 0..4 are forced to type 1.
		int slot=(index+trackLength)%trackLength;
		int bound;
		// The bound grows by one every five slots and is capped at 13, e.g. slot 20 gives 8 and
		// slot 45 or later gives 13.
		if((bound=4+slot/5)>13){
			bound=13;
		}
		// The discarded draw still advances the shared generator, so the sequence of types depends
		// on flashLoading.
		if(!GameSettings.flashLoading){
			// draws and discards a value
			DR.rand.nextInt(bound);
		}
		// The type is 1, 2 or 3.
		int type=DR.rand.nextInt(3)+1;
		if(index<5){
			type=1;
		}
		// The tile is built with the height before this tile's change is applied. Type 2 raises
		// the next tile's start by 0.5 and type 3 lowers it by 0.5.
		tiles[0][slot]=new Tile(Assets.textureCache,type,2,currentHeight,index);
		if(type==2){
			currentHeight+=0.5f;
		}else if(type==3){
			currentHeight-=0.5f;
		}
		tiles[0][slot].setIndex(index);
		// The end height is read before init() runs.
		lastEndHeight=tiles[0][slot].getEndHeight();
		tiles[0][slot].init();
	}
	
	/**
	 * Gets a tile of the track row, generating it and all tiles before it if needed
	 * @param tileX the tile X coordinate (ignored)
	 * @param tileY the tile index in the row, wrapped to the track length
	 * @return the tile
	 */
	public final Tile getTile(int tileX,int tileY){
		// Wraps into the row for tileY >= -trackLength, e.g. -1 gives slot 69 and 72 gives slot 2.
		// tileX never affects the result.
		int slot=(tileY+trackLength)%trackLength;
		// Slots are generated strictly in order because each new tile starts at the running
		// currentHeight. Generating a later slot first would give it the wrong height.
		for(int index=0;index<slot;index++){
			if(tiles[0][index]==null){
				generateTile(index);
			}
		}
		if(tiles[0][slot]==null){
			// This passes the unwrapped tileY, so the tile's own index can lie outside
			// 0..trackLength-1.
			generateTile(tileY);
		}
		return tiles[0][slot];
	}
	
	/**
	 * Gets the depth of the map
	 * @return 0
	 */
	public final int getDepth(){
		return 0;
	}
	
	/**
	 * Gets the spacing value
	 * @return the spacing
	 */
	public final int getSpacing(){
		return spacing;
	}
	
	/**
	 * Gets the tile value for a specific player
	 * @param player the player to check
	 * @return the tile value
	 */
	public final int getTileValue(Kart player){
		Tile tile=getTile((int) (player.getBody().getX()/Track.trackWidth+0.5f),(int) (player.getBody().getY()/Track.trackWidth+0.5f));
		return tile.valueFor(player);
	}
	
	/**
	 * Selects a slot to the specified slot index
	 * @param slotIndex the slot index to select
	 */
	public final void selectSlot(int slotIndex){
		if(slotIndex<0){
			return;
		}
		int rowIndex=slotIndex/2;
		// Each tile holds two slots, e.g. slot 5 sets flag 1 on tile 2.
		int colIndex=slotIndex%2;
		
		getTile(0,rowIndex).setFlag(colIndex);
	}
	
	/**
	 * Gets the height at a specific world position
	 * @param worldX the world X coordinate
	 * @param worldY the world Y coordinate
	 * @return always 0
	 */
	public final float getHeightAt(float worldX,float worldY){
		Tile tile;
		if((tile=getTile((int) (worldX/Track.trackWidth+0.5f),(int) (worldY/Track.trackWidth+0.5f)))!=null){
			return 0;
		}
		return 0;
	}
	
	/**
	 * Gets the surface properties at a specific world position
	 * @param worldX the world X coordinate
	 * @param worldY the world Y coordinate
	 * @return the surface contact
	 */
	public final GroundContact getSurfaceAt(float worldX,float worldY){
		Tile tile;
		
		float tileX=worldX/Track.trackWidth+0.5f;
		float tileY=worldY/Track.trackWidth+0.5f;
		
		int tileIntX=(int) tileX;
		int tileIntY=(int) tileY;
		
		if((tile=getTile(tileIntX,tileIntY))!=null){
			return tile.sample(tileX-tileIntX,tileY-tileIntY);
		}
		
		return ContactMaker.instance.make(0,0,-1,0);
	}
	
	/**
	 * Positions an entity in the world with slope consideration
	 * @param tileX the starting tile X coordinate
	 * @param tileY the starting tile Y coordinate
	 * @param entity the entity to position
	 */
	public final void positionAt(int tileX,int tileY,Vec2 entity){
		Tile currentTile;
		
		if((currentTile=getTile(tileX,tileY))==null){
			return;
		}
		
		for(int direction=0;direction<4;++direction){
			if(currentTile.hasSide(direction)&&!currentTile.isSlope(direction)){
				int neighborX=tileX+MathUtil.dirX(direction);
				int neighborY=tileY+MathUtil.dirY(direction);
				
				// (direction+2)%4 is the opposite side. If the neighbour has no side facing back,
				// the entity moves one more tile in the same direction.
				if(getTile(neighborX,neighborY)!=null&&!getTile(neighborX,neighborY).hasSide((direction+2)%4)){
					neighborX+=MathUtil.dirX(direction);
					neighborY+=MathUtil.dirY(direction);
				}
				
				// The entity is placed 1/2.01/1.1, about 0.452 of a tile, back from that tile's
				// centre toward the start.
				entity.setX((neighborX-MathUtil.dirX(direction)/2.01f/1.1f)*Track.trackWidth);
				entity.setY((neighborY-MathUtil.dirY(direction)/2.01f/1.1f)*Track.trackWidth);
				return;
			}
		}
	}
	
	/**
	 * Traces the X coordinate along slope tiles
	 * @param startX the starting X coordinate
	 * @param startY the starting Y coordinate
	 * @param unused unused parameter
	 * @return the final X coordinate
	 */
	public final int traceX(int startX,int startY,int unused){
		Tile currentTile=getTile(startX,startY);
		// Two passes are made, and one pass can step several times. The tile is re-fetched after
		// each step, so later directions test the new tile.
		for(int loop=0;loop<2;++loop){
			for(int direction=0;direction<4;++direction){
				if(currentTile.hasSide(direction)&&currentTile.isSlope(direction)){
					startX+=MathUtil.dirX(direction);
					startY+=MathUtil.dirY(direction);
					currentTile=getTile(startX,startY);
				}
			}
		}
		return startX;
	}
	
	/**
	 * Traces the Y coordinate along slope tiles
	 * @param startX the starting X coordinate
	 * @param startY the starting Y coordinate
	 * @param unused unused parameter
	 * @return the final Y coordinate
	 */
	public final int traceY(int startX,int startY,int unused){
		Tile currentTile=getTile(startX,startY);
		for(int loop=0;loop<2;++loop){
			for(int direction=0;direction<4;++direction){
				if(currentTile.hasSide(direction)&&currentTile.isSlope(direction)){
					startX+=MathUtil.dirX(direction);
					startY+=MathUtil.dirY(direction);
					currentTile=getTile(startX,startY);
				}
			}
		}
		return startY;
	}
	
	/**
	 * Builds a pose from the open sides of a tile: the midpoint of its side
	 * centers and a heading angle
	 * @param startX the starting X coordinate
	 * @param startY the starting Y coordinate
	 * @return the pose, or null if the tile has no sides
	 */
	public final Vec3 buildCurve(int startX,int startY){
		Tile currentTile=getTile(startX,startY);
		
		Vec3 curve=null;
		int startDirection=0;
		
		// Rotation starts from the first slope side, or from side 0 if there is none. The result
		// stays null when the tile has no sides.
		for(int direction=0;direction<4;++direction){
			if(currentTile.hasSide(direction)&&currentTile.isSlope(direction)){
				startDirection=direction;
				break;
			}
		}
		
		for(int direction=0;direction<4;++direction){
			int currentDirection=(direction+4+startDirection)%4;
			if(currentTile.hasSide(currentDirection)){
				if(curve==null){
					curve=new Vec3((startX+MathUtil.dirX(currentDirection)/2.f)* Track.trackWidth,(startY+MathUtil.dirY(currentDirection)/2.f)*Track.trackWidth,0);
				}else{
					final Vec3 tempCurve=new Vec3((startX+MathUtil.dirX(currentDirection)/2.f)*Track.trackWidth,(startY+MathUtil.dirY(currentDirection)/2.f)*Track.trackWidth,0);
					tempCurve.add(-curve.getX(),-curve.getY(),0);
					
					// The heading is a quarter turn behind the start side, e.g. start 0 gives
					// 3π/2. It tilts by π/4 only when the two side centres differ on both axes.
					float angle=((startDirection+3)%4)*(float) Math.PI/2;
					
					if(Math.abs(tempCurve.getX())<0.001f||Math.abs(tempCurve.getY())<0.001f){
					}else if(direction==1){
						angle-=(float) Math.PI/4;
					}else{
						angle+=(float) Math.PI/4;
					}
					
					// The pose moves to the midpoint between the current pose and this side's
					// centre.
					curve.set(((startX+MathUtil.dirX(currentDirection)/2.f)*Track.trackWidth+curve.getX())/2,((startY+MathUtil.dirY(currentDirection)/2.f)*Track.trackWidth+curve.getY())/2,angle);
				}
			}
		}
		
		return curve;
	}
	
	/**
	 * Probes the map at a specific position to get height
	 * @param position the position to probe
	 * @param visitId id passed to the tile when positive; otherwise the tile is reset
	 * @return combined height value
	 */
	public final float probeHeight(Point position,int visitId){
		float tileX=position.getX()/Track.trackWidth+.5f;
		float tileY=position.getY()/Track.trackWidth+.5f;
		float height=position.getHeight();
		
		int tileIntX=(int) tileX;
		int tileIntY=(int) tileY;
		
		float blendX=tileX-tileIntX;
		float blendY=tileY-tileIntY;
		
		Tile tile=getTile(tileIntX,tileIntY);
		if(tile==null){
			return 1000;
		}
		
		if(visitId>0){
			tile.markVisited(visitId);
		}else{
			tile.reset();
		}
		
		float baseHeight;
		int side;
		
		// The top height is used only when it is non-negative and the probe is at -0.5 or below.
		// Then the ramp side is the first neighbour whose base rises above the top.
		if(tile.getTopHeight()>=0&&height<=-.5f){
			baseHeight=tile.getTopHeight();
			for(side=0;side<4;side++){
				if(getTile(tileIntX+MathUtil.dirX(side),tileIntY+MathUtil.dirY(side)).getBaseHeight()>tile.getTopHeight()){
					break;
				}
			}
		}else{
			baseHeight=tile.getBaseHeight();
			for(side=0;side<4;side++){
				if(tile.hasSide(side)&&!tile.isSlope(side)){
					break;
				}
			}
		}
		
		// If no side matched, side is 4 and no ramp is added. Otherwise the blend fraction, in
		// [0,1) for non-negative positions, raises the height toward the matched side.
		if(side==0){
			baseHeight+=blendX;
		}else if(side==1){
			baseHeight+=1-blendY;
		}else if(side==2){
			baseHeight+=1-blendX;
		}else if(side==3){
			baseHeight+=blendY;
		}
		
		return baseHeight;
	}
	
	/**
	 * Probes the height at a specific world position
	 * @param worldX the world X coordinate
	 * @param worldY the world Y coordinate
	 * @param ignored unused parameter
	 * @return the height at the position
	 */
	public final float probeHeightAt(float worldX,float worldY,boolean ignored){
		float tileX=worldX/Track.trackWidth+0.5f;
		float tileY=worldY/Track.trackWidth+0.5f;
		
		int tileIntX=(int) tileX;
		int tileIntY=(int) tileY;
		
		float blendX=tileX-tileIntX;
		float blendY=tileY-tileIntY;
		
		Tile tile=getTile(tileIntX,tileIntY);
		if(tile==null){
			return 1000;
		}
		
		float baseHeight=tile.getBaseHeight();
		
		int side;
		for(side=0;side<4;side++){
			if(tile.hasSide(side)&&!tile.isSlope(side)){
				break;
			}
		}
		
		if(side==0){
			baseHeight+=blendX;
		}else if(side==1){
			baseHeight+=1-blendY;
		}else if(side==2){
			baseHeight+=1-blendX;
		}else if(side==3){
			baseHeight+=blendY;
		}
		
		return baseHeight;
	}
	
	/**
	 * Renders all tiles of the map
	 * @param textureCache the texture cache to use
	 */
	public final void render(TextureCache textureCache){
		for(int row=0;row<rowCount;++row){
			for(int column=0;column<columnCount;++column){
				// The first argument is ignored, so this walks all 70 slots and generates any
				// missing tiles.
				if(getTile(row,column)!=null){
					getTile(row,column).render(textureCache);
				}
			}
		}
	}
	
	/**
	 * Flushes all tiles of the map
	 * @param textureCache the texture cache to use
	 */
	public final void flush(TextureCache textureCache){
		for(int row=0;row<rowCount;++row){
			for(int column=0;column<columnCount;++column){
				if(getTile(row,column)!=null){
					getTile(row,column).flush(textureCache);
				}
			}
		}
	}
	
	/**
	 * Gets the last index value
	 * @return the last index
	 */
	public final int getLastIndex(){
		return lastIndex;
	}
	
	/**
	 * Gets the number of rows
	 * @return the row count
	 */
	public final int getRowCount(){
		return rowCount;
	}
	
	/**
	 * Gets the number of columns
	 * @return the column count
	 */
	public final int getColumnCount(){
		return columnCount;
	}
}
