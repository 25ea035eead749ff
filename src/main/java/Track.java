/*
 * Loads one track tile from a binary resource and its models, and turns the model mesh into 2D
 * edge segments. loadTrack reads the header, vertices, indices, points and side flags in a fixed
 * order. It then calls loadTextures, builds a Collider and replaces the file's geometry with the
 * mesh's boundary edges, stored as index pairs. placeOnSlope and createSpawns cross those segments
 * with a horizontal row to find gaps between edges. hitTest probes each segment through static
 * CollisionState. unitSize, cellSize, trackWidth, sharedBox and the min/max scratch values are
 * static and shared by every Track.
 */
import java.io.IOException;
import java.io.InputStream;

public final class Track {

	/**
	 * Evaluated once in order: cellSize 30 and trackWidth 60. Changing unitSize later does not
	 * update the other two.
	 */
	public static float unitSize = 30, cellSize = 1 * unitSize, trackWidth = cellSize * 2;

	private String	trackPath;
	private String	tileName;
	private String	texturePack;
	private boolean alternate;

	private Model		mainModel;
	private Sprite3D	markerModel, spareModel;

	private Vec3[]	vertices;
	/**
	 * After loadTrack, each consecutive pair in indices is one segment into vertices.
	 */
	private int[]	indices, pointFlags;
	/**
	 * Every entry is 1000; hitTest passes pointLimits[i] as the probe range for segment i.
	 */
	private float[]	pointLimits;

	private boolean[]	sideFlags, altSideFlags;
	private int			activeSides;
	private boolean		loaded;

	/**
	 * Scratch state shared by all instances and overwritten on each hitTest call.
	 */
	private static Quat	sharedBox	= new Quat();
	private static float minX		= 0, minY = 0, maxX = 0, maxY = 0;

	public static boolean	hasBonus = false;
	private		Collider	collider	= null;

	private static byte[] spawnData = new byte[] {
		-1,0,-1,
		1,0,-1,
		0,0,0,
		1,0,1,
		-1,0,1,
		-1,0,1,
		-1,0,-1,
		0,0,0
	};

	private byte[] lineData = new byte[] {
		0,0,
		2,0,
		1,1,
		2,2,
		0,2,
		0,2,
		0,0,
		1,1
	};

	public Track() {
		mainModel = null;
		markerModel = null;
		spareModel = null;

		vertices = null;
		indices = null;

		pointFlags = null;
		pointLimits = null;

		sideFlags = null;
		altSideFlags = null;

		trackPath = null;
		loaded = false;

		activeSides = 0;

		tileName = "";
		texturePack = "";
		alternate = false;

		sideFlags = new boolean[4];
		altSideFlags = new boolean[4];
	}


	public Track( String track ) {
		this();

		trackPath = track;
	}

	private void allocVertices( int num ) {
		// A count of zero or less keeps the previous array.
		if( num > 0 ) {
			vertices = new Vec3[num];
		}
	}


	public final void loadTextures( boolean halfRes ) {
		String model_id = tileName;

		// With lap count 0, tile "vl" uses model "vl1". Alternate tiles add "!" to the model path,
		// and retryCount 2 or more picks the "_h" textures.
		if( model_id.compareTo( "vl" ) == 0 && GameSettings.getLapCount() == 0 ) {
			model_id = "vl1";
		}

		// audioEnabled is forced true, and later proMode false, for the duration of the loads,
		// then restored.
		final boolean stored = GameSettings.audioEnabled;
		GameSettings.audioEnabled = true;

		if( !halfRes ) {
			mainModel = ResourceManager.instance.loadModel( "/tiles/" + model_id + (alternate ? "!" : ""), ((GameSettings.retryCount < 2) ? "/tex/gts.png" : "/tex/gts_h.png"), false, true );
		} else {
			mainModel = ResourceManager.instance.loadModelHalfRes( "/tiles/" + model_id + (alternate ? "!" : ""), ((GameSettings.retryCount < 2) ? "/tex/gts.png" : "/tex/gts_h.png"), false, true );
		}

		if( model_id.compareTo( "5" ) == 0 || model_id.compareTo( "12" ) == 0 ||
		   model_id.compareTo( "8" ) == 0 || model_id.compareTo( "9" ) == 0 ||
		   model_id.compareTo( "10" ) == 0 || model_id.compareTo( "11" ) == 0) {
		}

		GameSettings.audioEnabled = stored;

		final boolean proMode = GameSettings.proMode;
		GameSettings.proMode = false;
		markerModel = ResourceManager.instance.loadModel( "/tiles/" + model_id + "m" + (alternate ? "!" : ""), ((GameSettings.retryCount < 2) ? "/tex/gts3.png" : "/tex/gts3_h.png"), true, false );
		GameSettings.proMode = proMode;

		// Scaled just above unitSize, so the model spans slightly more than one unit.
		mainModel.setScale( unitSize + 0.01f, unitSize + 0.01f, unitSize + 0.01f );
		markerModel.setScale( unitSize + 0.01f, unitSize + 0.01f, unitSize + 0.01f );

		GameSettings.audioEnabled = stored;

		// Check for bonuses
		hasBonus = GameSettings.SECRET_LEVEL;
	}


	public final void loadTrack( TextureCache texCache ) {
		// An "a" past the first character marks an alternate tile; the last character of the path
		// is dropped. trackPath must be set by the String constructor.
		if( trackPath.indexOf("a") > 0 ) {
			// Alt tile
			trackPath = trackPath.substring( 0, trackPath.length() - 1 );
			alternate = true;
		}
		// Opens the input stream
		final InputStream in;
		in = ResourceLoader.open( trackPath );

		// Read in the tile name
		tileName = trackPath.substring( 7, trackPath.length() - 3 );

		// Skipped string
		StreamUtil.readString( in );

		// Texture pack name
		texturePack = StreamUtil.readString( in );
		texturePack.indexOf( "texpack.png" );

		// Skipped value
		StreamUtil.readInt( in );

		// The following value tells us how many vert we have
		allocVertices( StreamUtil.readInt( in ) );

		for( int i = 0; i < vertices.length; i++ ) {
			// Vert coords as percentages of the track width
			Vec3 vert = new Vec3( trackWidth * StreamUtil.readInt( in ) / 100.0f,
								 trackWidth * StreamUtil.readInt( in ) / 100.0f,
								 0 );
			vertices[i] = vert;
		}

		// Next is how many verts indices in geometry
		final int numIndices = StreamUtil.readInt( in );
		if( numIndices > 0 ) {
			indices = new int[numIndices];
		}

		for( int i = 0; i < indices.length; i++ ) {
			// int values are the index to a vert
			indices[i] = StreamUtil.readInt( in );
		}

		// Next is how many points of interest we use
		final int numPoints = StreamUtil.readInt( in );
		if( numPoints > 0 ) {
			pointFlags = new int[numPoints];
		}
		pointLimits = new float[pointFlags.length];

		for( int i = 0; i < pointFlags.length; i++ ) {
			// Point data is read but not used
			StreamUtil.readInt( in );
			pointFlags[i] = 0;

			pointLimits[i] = 1000;
		}

		// Read the side flags
		for( int i = 0; i < 4; i++ ) {
			// activeSides counts the true flags and is not reset, so each call adds to it.
			sideFlags[i] = StreamUtil.readInt( in ) != 0;
			if( sideFlags[i] ) {
				activeSides++;
			}
		}

		// Optional second set of side flags
		if( StreamUtil.readInt( in ) != 0 ) {
			for( int i = 0; i < 4; i++ ) {
				altSideFlags[i] = StreamUtil.readInt( in ) != 0;
			}
		} else {
			for( int i = 0; i < 4; i++ ) {
				altSideFlags[i] = sideFlags[i];
			}
		}

		// Reads a trailing value to finish the record.
		StreamUtil.readInt( in );

		// Close stream and load required textures
		try {
			in.close();
		} catch( IOException e ) {}

		loadTextures( false );

		// Create collider for the tile model
		collider = new Collider( mainModel );

		// Ready to render
		loaded = true;

		// Sized from the model's flat vertex array, which holds three floats per vertex.
		allocVertices( mainModel.getVertices().length );

		int vertI = 0, indI = 0;

		// Keep the model edges used by a single triangle, except those on the top or bottom border
		for( int i = 0; i < mainModel.getIndices().length; i++ ) {
			int p1, p2, ps1, ps2;

			p1 = mainModel.getIndices()[i];
			if( i % 3 == 2 ) {
				p2 = mainModel.getIndices()[i - 2];
			} else {
				p2 = mainModel.getIndices()[i + 1];
			}

			int numRepeat = 0;
			for( int j = 0; j < mainModel.getIndices().length; j++ ) {
				ps1 = mainModel.getIndices()[j];
				if( j % 3 == 2 ) {
					ps2 = mainModel.getIndices()[j - 2];
				} else {
					ps2 = mainModel.getIndices()[j + 1];
				}

				if( (p1 == ps1 && p2 == ps2) || (p1 == ps2 && p2 == ps1) ) {
					numRepeat++;
				}
			}

			if( (mainModel.getVertices()[(p1 * 3) + 1] >= 1.0f && mainModel.getVertices()[(p2 * 3) + 1] >= 1.0f) ||
			   (mainModel.getVertices()[(p1 * 3) + 1] <= 0.0f && mainModel.getVertices()[(p2 * 3) + 1] <= 0.0f) ) {
				numRepeat = 0;
			}

			if( numRepeat == 1 ) {
				Vec3 vert = new Vec3( trackWidth * (1.0f - (mainModel.getVertices()[(p1 * 3)])),
									 trackWidth * (1.0f - (mainModel.getVertices()[(p1 * 3) + 1])),
									 0 );
				vertices[vertI] = vert;
				indices[indI] = vertI;
				vertI++;
				indI++;

				vert = new Vec3( trackWidth * (1.0f - (mainModel.getVertices()[(p2 * 3)])),
								trackWidth * (1.0f - (mainModel.getVertices()[(p2 * 3) + 1])),
								0 );
				vertices[vertI] = vert;
				indices[indI] = vertI;
				vertI++;
				indI++;
			}
		}

		// Trims the reused index array to the indI entries written.
		int[] replaceIndices = indices;

		indices = new int[indI];

		for( int i = 0; i < indices.length; i++ ) indices[i] = replaceIndices[i];
	}


	public final boolean isLoaded() {
		return loaded;
	}


	public final void render( Graphics2 g2d, int dir, float x, float y, float z ) {
		// dir counts quarter turns about z: dir 1 gives 90 degrees.
		mainModel.setRotation( (dir * 90.0f), 0, 0, 1 );
		mainModel.setTranslation( x, y, z );
		g2d.draw( mainModel );

		markerModel.setRotation( (dir * 90.0f), 0, 0, 1 );
		markerModel.setTranslation( x, y, z );
		g2d.draw( markerModel );
	}

	// Places the location between a random pair of track edges on the given row
	public final void placeOnSlope( Vec2 loc, int slopeData, float posOffset ) {
		// slopeData 0, 1 and 2 give rows at y = 10, 30 and 50 for trackWidth 60. The half-open y
		// test counts a vertex lying on the row only once. Crossings are stored in hitPoints,
		// which holds 20.
		float checkY = trackWidth * (0.5f + ((slopeData - 1) * (1.0f / 3.0f)));
		float[] hitPoints = new float[20];
		int j = 0;

		for( int i = 0; i < (indices.length / 2); i++ ) {
			if( ((vertices[indices[i * 2]].getY() <= checkY) && ((vertices[indices[(i * 2) + 1]].getY() > checkY))) ||

			   ((vertices[indices[(i * 2) + 1]].getY() <= checkY) && ((vertices[indices[(i * 2)]].getY() > checkY))) ) {
				hitPoints[j] = vertices[indices[i * 2]].getX() +

				((vertices[indices[(i * 2) + 1]].getX() - vertices[indices[i * 2]].getX()) *

				(checkY - vertices[indices[i * 2]].getY()) /

				(vertices[indices[(i * 2) + 1]].getY() - vertices[indices[i * 2]].getY()));

				j++;
			}

		}

		sortFloats( hitPoints, j );

		// After sorting, crossings pair up into gaps (0,1), (2,3) and so on, and one gap is picked
		// at random.
		final int cp = DR.rand.nextInt( j / 2 );
		final float origin;
		final float min = hitPoints[cp << 1];
		final float max = hitPoints[(cp << 1) + 1];
		final float baseScale;
		float width = Math.abs( max - min );

		// Midpoint between the two edges
		origin = ((max + min) / 2.0f);

		baseScale = width * 0.0f * 0.9f;

		// The result is shifted back by cellSize on both axes.
		loc.setX( origin + posOffset + baseScale - cellSize );
		loc.setY( checkY - cellSize );
	}

	public final PickupItem[] createSpawns( Tile map, float ex ) {
		PickupItem[] output = new PickupItem[3];
		int j = 0;


		// Uses the same three rows as placeOnSlope. One PickupItem is placed per row at the
		// midpoint of a random gap, shifted by ex, with the gap width.
		for( int ft = 0; ft < output.length; ft++ ) {
			float checkY = trackWidth * (0.5f + ((ft - 1) * (1.0f / 3.0f)));
			float[] hitPoints = new float[20];
			j = 0;

			for( int i = 0; i < (indices.length / 2); i++ ) {
				if( ((vertices[indices[i * 2]].getY() <= checkY) && ((vertices[indices[(i * 2) + 1]].getY() > checkY))) ||

				   ((vertices[indices[(i * 2) + 1]].getY() <= checkY) && ((vertices[indices[(i * 2)]].getY() > checkY))) ) {
					hitPoints[j] = vertices[indices[i * 2]].getX() +

					((vertices[indices[(i * 2) + 1]].getX() - vertices[indices[i * 2]].getX()) *

					(checkY - vertices[indices[i * 2]].getY()) /

					(vertices[indices[(i * 2) + 1]].getY() - vertices[indices[i * 2]].getY()));

					j++;
				}

			}

			sortFloats( hitPoints, j );

			final int cp = DR.rand.nextInt( j / 2 );
			final float origin;
			final float min = hitPoints[cp << 1];
			final float max = hitPoints[(cp << 1) + 1];
			float width = Math.abs( max - min );

			// Midpoint between the two edges
			origin = ((max + min) / 2.0f);

			// Spawn passed map object
			PickupItem obj;
			DR.rand.nextInt( 6 );

			obj = new PickupItem( map, origin + ex, checkY, width );

			output[ft] = obj;
		}

		return output;
	}

	/**
	 * In-place ascending selection sort of the first size entries.
	 */
	private static final void sortFloats( float[] array, int size ) {
		for( int j = 0; j < size; j++ ) {
			int min = j;

			for( int i = j + 1; i < size; i++ ) {
				if( array[i] < array[min] ) {
					min = i;
				}
			}

			final float temp = array[min];
			array[min] = array[j];
			array[j] = temp;
		}
	}

	public final boolean hitTest( float ax, float ay ) {
		// Returns false before loading or after unload, when indices is null.
		if( indices == null ) {
			return false;
		}

		for( int i = 0; i < (indices.length / 2); i++ ) {
			// minX/maxX hold the first endpoint's x and y, and minY/maxY the second's, offset by
			// (ax, ay) below.
			minX = vertices[indices[i << 1]].getX();
			maxX = vertices[indices[i << 1]].getY();
			minY = vertices[indices[(i << 1) + 1]].getX();
			maxY = vertices[indices[(i << 1) + 1]].getY();

			// Set up the box at the current point
			sharedBox.set( minX + ax, maxX + ay, minY + ax, maxY + ay );

			// Pass the point limit to the collision probe
			CollisionState.probe.setRange( pointLimits[i] );
			CollisionState.box = sharedBox;

			// On the first hit, returns true with CollisionState.box left pointing at sharedBox.
			if( CollisionState.reversed ) {
				if( Quat.hitReversed() ) {
					CollisionState.box = sharedBox;

					return true;
				}
			} else if( Quat.hit() ) {
				CollisionState.box = sharedBox;

				return true;
			}
		}

		return false;
	}

	public final boolean isSideActive( int side ) {
		// Sides outside 0 to 3 count as inactive.
		if( side < 0 || side >= 4 ) {
			return false;
		} else {
			return sideFlags[side];
		}
	}

	public final boolean isAltSide( int side ) {
		if( side < 0 || side >= 4 ) {
			return false;
		} else {
			return altSideFlags[side];
		}
	}


	public final void setLoaded() {
		loaded = true;
	}


	// Returns the surface contact at the given point
	public final GroundContact getSurfaceAt( float x, float y ) {
		// Without a collider, returns a fixed contact made from (0, 0, -1, 0).
		if( collider == null ) return ContactMaker.instance.make( 0.0f, 0.0f, -1.0f, 0.0f );
		else
			return collider.contactAt( x, y );
	}


	// Clears memory usage
	public final void unload() {
		// markerModel and collider are kept.
		mainModel = null;

		vertices = null;
		indices = null;

		pointFlags = null;
		pointLimits = null;

		sideFlags = null;
		altSideFlags = null;
	}

	public final void updateScale() {
		// Rescales only mainModel.
		mainModel.setScale( unitSize + 0.01f, unitSize + 0.01f, unitSize + 0.01f );
	}

}
