/*
 * Runs one game screen through a fixed state sequence held in the static byte gameState: intro
 * pages, a READY countdown, a staged loading pass, an optional zoom animation, play, pause and
 * game over. startGame builds the level in a fixed order: level file, assets, TileMap, Engine
 * stage, then GameView. update, paint and renderSprites each branch on gameState, and the key and
 * pointer handlers pass input to the stage only while playing. finishLevel saves the result into
 * GameSettings. Static helpers read the shared level format, either only to total the bitCursor
 * points or also to draw the tiles into an Image.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;

/**
 * Many fields are static, so their values are shared by every instance and persist across scene
 * rebuilds; the second constructor and initLevel reset only some of them.
 */
public class GameScene extends BaseScreen{
	
    protected int value;
   protected int startIndex = 0;          
    protected int itemCount = 0;
    protected String[] itemNames = null;      
    protected int[] itemValues = null;  
     
    /**
     * Code compares states with <= and >=, so the numeric order of the SCENE_ constants (18 to 27)
     * is part of the logic, not only their identity.
     */
    public static byte gameState = GameScene.SCENE_LOADING;
    protected String levelName = "";        
    protected TileMap level = null;         
    protected int bonus = 0;

	protected Engine stage = null;  
    public static int sceneType = 0;               
    
    /**
     * Byte offset skipped in the file at dataPath before reading this level's record.
     */
    public static int pendingLevel = 0;    
    /**
     * The value -10 marks it as unset, so loadLevelData then replaces it with the value read from
     * the file.
     */
    public static int selectedIndex = 0;   
    public static String levelId = null;
    public static int unusedCounter = 0; 
    public static int mode = 0;            
    public static int loadStage = 0;      
    public static int extraCount = 0;  
    /**
     * Filled by loadLevelData; initLevel reads its first extraCount entries as indices into
     * TextTable.names.
     */
    public static int[] choices = null;   
    public static int category = 0;       
    public static int hits = 0;             
    public static int misses = 0;          
    
    public static boolean hardMode = false;  
    public static String dataPath = "";  
    public static boolean dataLoaded = false;
	public static int elapsed = 0;         
	private Background background = null;    
	private float progress = 0.0f;         
	private float zoom = 0.0f; 
	
	private Sprite[] sprites = null;      
	private int frameCount = 0;      
	private Transform transform = null;   
	/**
	 * The ANIMATING state ends once zoom passes twice this value, that is 14.
	 */
	private float zoomLimit = 7;          
	protected Image iconImage = null;      
	protected Image backImage = null;      
	protected float fadeAmount = 0.0f;    
 	private float timer = 0.0f;             
	private int cursorPos = 64;   
	
    /**
     * The READY timer runs up to this value; at a growth rate of fillTarget*delta*10 it gets there
     * after a total delta of 0.1 whatever the target is.
     */
    protected int fillTarget = 33;    
    /**
     * Counts loading stages from 0 to 5 during startGame; paint divides by 5 to size the reveal of
     * the loading image.
     */
    private int loadStep =0;                                                                                                  
    protected boolean showProgress = true;   
    protected boolean initialized = false; 
    
    /**
     * Text id for the title row of drawDialog.
     */
    protected int titleId = 92; 
	public boolean paused = false;   
	protected static int cursorIndex = 0;    
	protected boolean inputAccepted = false;
	private Image logoImage = null;
	private Image loseImage = null;

    protected boolean quitRequested = false;
    public static int levelCounter = 0;    
    public static boolean resetFlag = false; 
    
    /**
     * Parallel arrays indexed by tile slot, filled by initTiles and read through getTileChance and
     * getTileVariant.
     */
    protected static int[] tileTypes = null;
    protected static int[] tileVariants = null;
    protected static int[] tileChances = null;
    public static int tileCount = 40;
    public static int lastTile = -1;

	public static float globalScale = 0.0f;
	protected boolean newRecord = false;
    
	private Image introImage = null;

	public int limit = 20;
	protected int phase = 0;
	protected int size = 0;
    
	/**
	 * Resets the shared state to SCENE_LOADING and turns Kart assist off.
	 */
	public GameScene() {
		gameState = GameScene.SCENE_LOADING;
		Kart.assistEnabled = false;
	}   
	

	public final void drawStage(Graphics g)
	{
		// States up to SCENE_INTRO_ANIMATION come before the stage is drawn.
		if (gameState <= GameScene.SCENE_INTRO_ANIMATION ) return;
		
		if (stage != null) stage.paintScene(g);
	}
	
	
	public final float getProgress() {
		return progress;
	}
	   
    /**
     * Gives each of the tileCount slots a random type. Slot tileCount - 5 (35 with 40 slots)
     * always gets type 5. Slots 0 to 6 draw from nextInt(3) + 1 and keep variant -1. Later slots
     * redraw while they hit 5, so type 5 appears only in its fixed slot. Later slots of type 3 or
     * lower also get a chance and a variant.
     */
    protected static void initTiles() {
    	tileTypes = new int[tileCount];
    	tileVariants = new int[tileCount];
    	tileChances = new int[tileCount];
    	
         for (int i = 0; i < tileCount; i++) {
        	 
        	 if (i == tileCount - 5) {
        		 tileTypes[i] = 5; 
        		 continue;
        	 } else
        	 if (i <= 6) {
        		 tileTypes[i] = DR.rand.nextInt(3) + 1; 
        	 }else{
	             do {
	            	 tileTypes[i] = DR.rand.nextInt(11) + 1; 
	             }
	             while (tileTypes[i] == 5);
	             
	             if (tileTypes[i] <= 3) {
	            	 // Worked example: a draw of 0.6 gives 0.6/3 + 0.1 = 0.3, which is stored as
	            	 // the fixed-point value 3000 and read back as 0.3 by getTileChance.
	            	 float chance = DR.rand.nextFloat()/3.0f + 0.1f;
	            	 tileChances[i] = (int)(chance*10000);
	            	 tileVariants[i] = DR.rand.nextInt(4);
	            	 
	            	 // Maps the draw 0 to 3 onto variants 2 to 5, so a tile that has a chance
	            	 // never keeps variant 0 or 1.
	            	 if (tileVariants[i] == 0) tileVariants[i] = 2; else
	            	 if (tileVariants[i] == 1) tileVariants[i] = 3; else
	            	 if (tileVariants[i] == 2) tileVariants[i] = 4; else
	            	 if (tileVariants[i] == 3) tileVariants[i] = 5;
	            	 
	             	continue;
	             }
        	 }
             
        	 // Reached by slots 0 to 6 and by later slots with a type above 3; -1 matches the "no
        	 // variant" default of getTileVariant.
        	 tileVariants[i] = -1;
         }
    }
    
    /**
     * Turns the stored fixed-point value back into a fraction. Returns 0.3 when initTiles has not
     * run or the index is past the end.
     */
    public static float getTileChance(int index) {
    	if (tileChances != null && index < tileChances.length) return tileChances[index] / 10000.0f;
    	return 0.3f;
    }
    
    /**
     * Returns -1, as for tiles without a variant, when the arrays are missing or the index is past
     * the end.
     */
    public static int getTileVariant(int index) {
    	if (tileVariants != null && index < tileVariants.length)
    		return tileVariants[index];
    	return -1;
    }


	/**
	 * Clears dataLoaded so the next initLevel reads the level record again, and puts the session
	 * name into playerNames slot 0.
	 */
	public GameScene(BowlingCanvas midlet) {
		gameState = GameScene.SCENE_LOADING;
		dataLoaded = false;
		this.canvas = midlet;
		applyPlayerName();
		Kart.assistEnabled = false;
		resetFlag = false;
	}

    /**
     * Reads ints in a fixed order: mode, hard flag, selected index, category and extra count. It
     * then fills choices with values that differ from one another and from selectedIndex,
     * redrawing until each one passes.
     */
    public void loadLevelData() throws IOException {
        InputStream in = ResourceLoader.open(dataPath);
        
        // Moves to the record for pendingLevel; the reads below depend on this position.
        in.skip(pendingLevel);
        loadStage = 1;
        mode = StreamUtil.readInt(in);
        hardMode = StreamUtil.readInt(in) > 0;
        if (selectedIndex == -10) {
            selectedIndex = StreamUtil.readInt(in);
        } else {
            // The value is still read so that the stream stays aligned for category and
            // extraCount.
            StreamUtil.readInt(in);
        }
        category = StreamUtil.readInt(in);
        extraCount = StreamUtil.readInt(in);
        // At least 5 slots, because slot 4 is written whenever extraCount is above 3.
        choices = new int[Math.max(extraCount, 5)];
        
        boolean valid;

        // With more than three extras, slots 0 to 3 take distinct nextInt(5) draws other than
        // selectedIndex, and slot 4 holds selectedIndex itself.
        if (extraCount > 3) {

            for (int i = 0; i < 4; i++) {

                do {
                    valid = true;
                    choices[i] = DR.rand.nextInt(5) ;

                    if (choices[i] == selectedIndex) {
                    	valid = false;
                    } else {
                        for (int j = 0; j < i; j++) {
                            if (choices[i] == choices[j])
                            	valid = false;
                        }
                    }

                } while (!valid);

            }

            choices[4] = selectedIndex;
            
        } else {

            for (int i = 0; i < extraCount; i++) {

                    do {
                    	valid = true;
                    	
                    	// The candidate is base + nextInt(4) - 1, then remapped 3→2, 4→3, 5→4,
                    	// 2→5. Example: category 3 becomes base 4; a draw of 2 gives 5, which maps
                    	// to 4.
                    	int base = category;
                    	if (base == 3) base = 4;
                    	int potential = base + DR.rand.nextInt(4) - 1;
                    	
                    	if (potential == 3) potential = 2;	else 
                    	if (potential == 4) potential = 3;	else
                    	if (potential == 5) potential = 4; else
                    	if (potential == 2) potential = 5; 
                        choices[i] = potential;

                        if (choices[i] == selectedIndex) {
                        	valid = false;
                        } else {
                            for (int j = 0; j < i; j++) {
                                if (choices[i] == choices[j])
                                	valid = false;
                            }
                        }

                    } while (!valid);

                }
        }

        in.close();
    }
    
    /**
     * Must run after createStage, because it asks the stage for cars 0 to itemCount-1 and adds
     * each one as a player of the new view.
     */
    protected void buildView() {
		view = new GameView(canvas.getWidth(), canvas.getHeight());
		view.setBackground(null);
		for (int i = 0; i < itemCount; i++) {
			view.addPlayer(stage.getCar(i));
		}
		view.setMode((byte)0);
	}
    
    public final int getStartIndex() {
        return startIndex;
    }
    
    public final int getItemCount() {
        return itemCount;
    }
    
    /**
     * Slots at or past itemCount return "" instead of reading the array.
     */
    public final String getItemName(int slot) {
        if (slot >= itemCount) return "";
        return itemNames[slot];
    }
    
    /**
     * Slots at or past itemCount return -1.
     */
    public final int getItemValue(int slot) {
        if (slot >= itemCount) return -1;
        return itemValues[slot];
    }
    
    public final TileMap getLevel() {
        return level;
    }
    
    public final int getBonusBase() {
        return 0;
    }

    /**
     * inputAccepted is cleared so a touch from the previous screen cannot act on the dialog. The
     * READY state then starts the timer that update uses to call startGame.
     */
    public void startLevel() {
    	inputAccepted = false;
        if (!initialized) {
            initLevel();
        }
        gameState = GameScene.SCENE_READY;
        timer = 0.0f;
    }
    
 /**
  * Loads the level record only while dataLoaded is false, then builds itemNames: the selected name
  * goes in slot 0 and the extras follow in choices order. itemValues and shuffleOrder both start
  * as the identity 0..itemCount-1.
  */
 public void initLevel() {
        
        try {
            if (!dataLoaded) {
                try {
                    loadLevelData();
                } catch (IOException ex) { }
                // Set even when the read threw, so the file is read again only after the second
                // constructor clears the flag.
                dataLoaded = true;
            }
            levelName = levelId;
            
            startIndex = mode;
            itemCount = extraCount + 1;
            itemNames = new String[itemCount];

            // For selectedIndex 50 or above, slot 0 is left null.
            if (selectedIndex < 50) {
                itemNames[0] = TextTable.names[selectedIndex];	
            }
            
            for (int i = 0; i < extraCount; i++) {
                itemNames[i + 1] = TextTable.names[choices[i]];
            }
            itemValues = new int[itemCount];
            shuffleOrder = new int[itemCount];
            
            for (int i = 0; i < itemCount; i++) {
                itemValues[i] = i;
                shuffleOrder[i] = i;
            }
            
            itemValues[0] = 0;
            itemValues[0] = 0;

            // cursorIndex is static, so this reset also affects any other instance.
            cursorIndex = 0;

            initialized = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getDefaultIndex() {
        return -1;
    }
    
    /**
     * Clears Kart's timers, disposes the stage and drops the view. With initialized set to false,
     * the next startLevel rebuilds the item lists.
     */
    public void releaseResources() {
    	Kart.turnLockTime = 0.0f;
    	Kart.spinTime = 0; Kart.shakeTime = 0;
        if (stage != null) stage.dispose();
        stage = null;

        view = null;
        initialized = false;
        System.gc();
    }

    /**
     * Calls into the stage only in PLAYING or PAUSED, the states startGame reaches after it has
     * created the stage.
     */
    public final void show() {
        if (gameState == GameScene.SCENE_PLAYING || 
                gameState == GameScene.SCENE_PAUSED) {
            stage.onHide();
        }
    }

    /**
     * Only a paused game is resumed; in other states the call does nothing.
     */
    public final void hide() {
        if (gameState == GameScene.SCENE_PAUSED) {
            gameState = GameScene.SCENE_PLAYING;
            stage.resumeGame();
        }
    }

    public static int getGameState() {
        return gameState;
    }
	
	public void updateView(float delta) {
		view.update(delta);
	}

	protected int[] shuffleOrder = null;

	/**
	 * Slot 0 is replaced by the session name whenever GameSettings.session is non-empty.
	 */
	protected String[] playerNames = { "PLAYER1" , "PLAYER2" , "JOHN" ,  "JIMM" , "JAMES" , "JUSTIN" };
	
	
	/**
	 * Runs every frame from update, so a change to the session name shows up on the next frame.
	 */
	protected void applyPlayerName() {
		if (GameSettings.session.length() > 0) playerNames[0] = GameSettings.session;
	}

	public static final byte SCENE_INTRO = 18;
	public static final byte SCENE_INTRO_2 = 19;
	public static final byte SCENE_READY = 20;
	public static final byte SCENE_LOADING = 21;
	public static final byte SCENE_INTRO_ANIMATION = 22;
	public static final byte SCENE_ANIMATING = 23;
	public static final byte SCENE_PLAYING = 24;
	public static final byte SCENE_PAUSED = 25;
	public static final byte SCENE_DIALOG = 26;
	public static final byte SCENE_GAMEOVER = 27;

	/**
	 * Since SCENE_GAMEOVER is the highest state, the >= check stops updates only once the game is
	 * over. In PLAYING the fade branch runs only if stage.update moved the state to game over
	 * during the same call.
	 */
	public void update(float delta) {
		
		applyPlayerName();
		
		if (gameState >= SCENE_GAMEOVER) return;

		if (gameState == GameScene.SCENE_PLAYING) {

			progress += delta;
			stage.update(delta);
			updateView(delta);

			if (gameState == GameScene.SCENE_GAMEOVER) {
				// Fades faster while fadeAmount is high. Example: fadeAmount 1 with delta 0.1
				// gives 1 - 0.1*4*7 = -1.8, which clamps to 0.
				fadeAmount -= delta * (fadeAmount + 3.0f) * 7.0f;
				if (fadeAmount < 0.0f) {
					fadeAmount= 0.0f;
					return;
				}
			}
		}
		else if (gameState == GameScene.SCENE_ANIMATING) {

			// Growth is proportional to zoom itself. Example: zoom 1 with delta 0.1 becomes 1 +
			// 1*0.3*1.3/3.5 ≈ 1.11.
			zoom += zoom * (delta*3) * (zoom + 0.3f) / 3.5f;

			if (zoom > zoomLimit*2)	gameState = GameScene.SCENE_PLAYING;

			return;
		}
		else if (gameState == GameScene.SCENE_READY)
		{
			// Example: with delta 0.05 each frame adds 33*0.05*10 = 16.5, so the second frame
			// reaches 33. The timer is then clamped and startGame runs inside this update call.
			if (timer < fillTarget) {
				
				timer += fillTarget*delta*10.0f;

				if (timer >= fillTarget) {
					timer = fillTarget;
					startGame();
				}
			}
		}
	}
	
	/**
	 * The first image set is used when shuffleOrder[0] is 0, the second one otherwise. Screens
	 * wider than 200 pixels get the larger file. The image is loaded once and cached in its field.
	 */
	protected final void drawLogo(Graphics g) {
		
		if (isFirstInOrder()) {
			if (logoImage == null) {
				try {
					if (Device.screenWidth > 200)
						logoImage = Image.createImage(ResourceLoader.open("/images/w.png"));
					else
						logoImage = Image.createImage(ResourceLoader.open("/images/ws.png"));
				} catch (IOException ex) {
				}
			}
			
			// Side 0 draws the image upright, centred horizontally, at 1/12 of the height.
			// Otherwise transform 5 (Sprite.TRANS_ROT90 in MIDP) rotates it, so its height sets
			// the x offset and its width sets the vertical centring.
			if (GameSettings.getSide() == 0)
				g.drawRegion(logoImage,0,0,logoImage.getWidth(), logoImage.getHeight(),0,(g.getClipWidth()-logoImage.getWidth())/2,g.getClipHeight()/12, Graphics.TOP | Graphics.LEFT);
			else
				g.drawRegion(logoImage,0,0,logoImage.getWidth(), logoImage.getHeight(),5,11*g.getClipWidth()/12 - logoImage.getHeight(),(g.getClipHeight()-logoImage.getWidth())/2, Graphics.TOP | Graphics.LEFT);
		} else {
			if (loseImage == null) {
				try {
					
					if (Device.screenWidth > 200)
						loseImage = Image.createImage(ResourceLoader.open("/images/lo.png"));
					else
						loseImage = Image.createImage(ResourceLoader.open("/images/los.png"));
					
				} catch (IOException ex) {
				}
			}
			
			if (GameSettings.getSide() == 0)
				g.drawRegion(loseImage,0,0,loseImage.getWidth(), loseImage.getHeight(),0,(g.getClipWidth()-loseImage.getWidth())/2,g.getClipHeight()/12, Graphics.TOP | Graphics.LEFT);
			else
				g.drawRegion(loseImage,0,0,loseImage.getWidth(), loseImage.getHeight(),5,11*g.getClipWidth()/12 - loseImage.getHeight(),(g.getClipHeight()-loseImage.getWidth())/2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Picks the 3D render pass by state: a full-screen effect fill at game over, the stage while
	 * playing, and the zooming sprite while animating.
	 */
	public void renderSprites() {
		if (gameState == SCENE_GAMEOVER) {
			Engine.effects.renderFill(canvas.getRenderer());
			return;
		}	   

		if (gameState == SCENE_PLAYING && stage != null)
		{
			stage.render();
			return;
		}
		if (gameState == SCENE_ANIMATING) {
			// Background is set to null first and then to the field, so the renderer takes the new
			// background even if the reference did not change.
			canvas.getRenderer().applyBackground(null);
			canvas.getRenderer().applyBackground(background);
			// The transform is rebuilt from identity every frame. Sprite frameCount is drawn 3
			// units into the screen and scaled by zoom in x and y, with z flattened to 0.
			transform.setIdentity();
			transform.postTranslate(0,0,-3.0f);
			transform.postRotate(0.0f,1,0,0);
			transform.postScale(zoom,zoom,0f);
			sprites[frameCount].draw(canvas.getRenderer(),transform);
			return;
		}
	} 

	
	protected void drawView(Graphics g) {
		if (stage == null) return;
		view.paint(g);
	}
	
	protected void drawSummary(Graphics g) {
	}

	/**
	 * Draws a panel 228 wide and at least 120 tall with a 2-pixel black shadow and a 20-pixel
	 * title bar. Example: an 80-pixel image gives h = 99, which is raised to 120. The four value
	 * columns line up on the width of label 91.
	 */
	public void drawDialog(Graphics g, Image image) {


		int h = 14 + image.getHeight() + 5;
		if (h < 120) h = 120;
		
		int x = (g.getClipWidth()-228)/2;
		int y = (g.getClipHeight()-h)/2;
		
		g.setColor(0x000000);			
		g.fillRect(x+2,y+2,228,h);	
		g.setColor(0xDDDDDD);			
		g.fillRect(x,y,228,h);

		g.setColor(0x444444);
		g.fillRect(x,y,228,20);

		y += 3;

		// The title is right-aligned 5 pixels inside the panel, and the image sits below the bar,
		// 8 pixels from the right edge.
		byte[] text = Device.getText(titleId);
		Font2.draw(g,text,x+228-Font2.width(text)-5,y-1);
		g.drawImage(image,x+228-image.getWidth()-3-5,y+25,Graphics.TOP | Graphics.LEFT);
		
		y += 21;
		
		int labelWidth = 0;
		text = Device.getText(91);
		labelWidth = Font2.width(text);
		// Width of the bitCursor number, so that text 59 can follow it on the same row.
		int numberWidth = Font2.width(bitCursor)+1;
		x += 8;
		
		Font2.draw(g,text,x,y);
		Font2.draw(g,bitCursor,x+labelWidth+5,y);
		Font2.draw(g,Device.getText(59),x+labelWidth+numberWidth+5,y);
		
		y += Font2.getHeight()+5;
		Font2.draw(g,Device.getText(60),x,y);
		Font2.draw(g,extraCount,x+labelWidth+5,y);
		
		y += Font2.getHeight()+5;
		Font2.draw(g,Device.getText(165),x,y);
		// The text id shifts with mode, and on the next row with category, so each value picks its
		// own label.
		Font2.draw(g,Device.getText(76+mode),x+labelWidth+5,y);
		
		y += Font2.getHeight()+5;
		Font2.draw(g,Device.getText(138),x,y);
		Font2.draw(g,Device.getText(133+category),x+labelWidth+5,y);
	}
	
	protected void drawHeader(Graphics g) {
		
		if (GameSettings.getActiveSide() == 0) {
			g.getClipHeight();
		}
	}
	
	
	
	/**
	 * Game over draws the summary, and both intro pages draw only introImage. In PLAYING and later
	 * the stage scene is drawn first. PAUSED stops there and PLAYING adds the view. The remaining
	 * states fall through to the side-0 loading screen.
	 */
	public void paint(Graphics g) {
        if (gameState == GameScene.SCENE_GAMEOVER) {
            drawSummary(g);
        } else if (gameState == GameScene.SCENE_INTRO || gameState == GameScene.SCENE_INTRO_2) {
           
        	g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        	return;
            
        } else {
        	if (gameState >= GameScene.SCENE_PLAYING) {
        		stage.paintScene(g);
        	}
        	
        	if (gameState == GameScene.SCENE_PAUSED) {
        		return;
        	}
        	if (gameState == GameScene.SCENE_PLAYING)
            {
        		drawView(g);
        		return;
            } else {
                
            	if (gameState == GameScene.SCENE_INTRO_ANIMATION || gameState == GameScene.SCENE_LOADING) {
                	drawHeader(g);
                }
            }
            
        	if (GameSettings.getSide() == 0) {
        		if (loadingTop == null) {
        			String suffix = "_l.png";
        			// Screens wider than 320 use _h, wider than 160 use _m, and all others use _l.
        			if (Device.screenWidth > 320) suffix = "_h.png"; else
        			if (Device.screenWidth > 160) suffix = "_m.png"; 
        			try {
            			loadingTop = Image.createImage(ResourceLoader.open("/images/loading"+suffix));
            			loadingBottom = Image.createImage(ResourceLoader.open("/images/loading2"+suffix));
        			} catch (Exception ex) {}
        		}
        		
        		// The loading images are loaded once and kept in static fields, so later scenes
        		// reuse them.
        		g.setColor(0xFFE610);
        		g.fillRect(0,0,g.getClipWidth(),g.getClipHeight());
        		
        		int y = (g.getClipHeight()-loadingTop.getHeight())/2;
        		int x = (g.getClipWidth()-loadingTop.getWidth())/2;
        		
                g.drawImage(loadingTop,x,y, Graphics.TOP | Graphics.LEFT);
                // reveal the second image from the bottom as loading progresses
                g.setClip(0,y+(int)(loadingBottom.getHeight()*1.3f*((5-loadStep)/5.0f)) - (int)(loadingBottom.getHeight()*0.3f),Device.screenWidth,Device.screenHeight);
                // Example with an image 100 tall: loadStep 0 puts the clip top at y + 130 - 30 = y
                // + 100, hiding the whole image, and loadStep 5 puts it at y - 30, showing all of
                // it.
                g.drawImage(loadingBottom,x,y, Graphics.TOP | Graphics.LEFT);
                // Restores the full-screen clip so later drawing is not cut off by the reveal
                // clip.
                g.setClip(0,0,Device.screenWidth,Device.screenHeight);
        	}
        }        
    }
	
	private static Image loadingTop = null;
	private static Image loadingBottom = null;

    /**
     * Sets GAMEOVER before anything else, so the fade step in update sees the new state. A better
     * best score also copies the stage's rolls into achievementScores. Totals are updated on every
     * finish and then saved.
     */
    public final void finishLevel() {
        gameState = GameScene.SCENE_GAMEOVER;
        finalScore = stage.computeScore();
	
        if (finalScore > GameSettings.bestScore) {
        	GameSettings.bestScore = finalScore;
        	
        	for (int i = 0; i < GameSettings.achievementScores.length; i++) {
        		GameSettings.achievementScores[i] = stage.getRoll(i);
        	}
	
        	newRecord = true;
        }
        
        GameSettings.gamesPlayed++;
        GameSettings.totalScore += finalScore;
        GameSettings.strikeCount += stage.getStrikeCount();
        GameSettings.spareCount += stage.getSpareCount();
        GameSettings.save();
    }

    /**
     * Intro page 1 moves to page 2 and loads its image. Page 2 moves to READY and frees the image.
     * While playing, keys go to the stage except game actions -6 and -7, which handleKeyRelease
     * uses for pausing. Any key skips the intro animation.
     */
    public void handleKey(int keyCode) {
    	
    	if (gameState == SCENE_INTRO) {
    		gameState = SCENE_INTRO_2;
			try {
				introImage = Image.createImage(ResourceLoader.open("/images/i2.jpg"));
			} catch (Exception e) {
			}    		
    		return;
    	}
    	if (gameState == SCENE_INTRO_2) {
    		GameSettings.rate();
    		gameState = SCENE_READY;
    		introImage = null;
    		System.gc();
    		return;
    	}
    	if (gameState == SCENE_PLAYING) {
			if (Device.gameAction(keyCode) != -6 && Device.gameAction(keyCode) != -7) {
				stage.onKeyPressed(keyCode);
			}
			return;
		}
		if (gameState == GameScene.SCENE_INTRO_ANIMATION)
		{
			gameState = GameScene.SCENE_PLAYING;
		}
	}
    
    public void requestQuit() {
    	quitRequested = true;
    }

	/**
	 * While playing, releasing a game action of -6 or -7 pauses the game and opens the menu; other
	 * keys go to the stage. Since SCENE_DIALOG is 26, the check covers the dialog and game over
	 * states.
	 */
	public final void handleKeyRelease(int keyCode) {
		
        if (gameState == SCENE_PLAYING) {
    		if (Device.gameAction(keyCode) != -6 && Device.gameAction(keyCode) != -7) {
    			stage.onKeyReleased(keyCode);
    			return;
    		}
    		gameState = SCENE_PAUSED;
    		canvas.pauseToMenu();
    		return;
        }
        if (gameState >= GameScene.SCENE_DIALOG || gameState == GameScene.SCENE_GAMEOVER)
        {
        	// go to menu
        	canvas.returnToMenu();
        }
    }

	/**
	 * Reads the level file only to recompute bitCursor; no tiles are drawn.
	 */
	protected void loadLevel() {
		skipLevelData(ResourceLoader.open("/levels/" + levelName));
	}
	
	protected void createLevel() {
        level = new TileMap(Assets.textureCache, null,hardMode);
    }
	
    /**
     * The order matters. Assets.load must precede createLevel, which reads Assets.textureCache.
     * createStage must precede buildView, which asks the stage for players. The five loadStep
     * increments match the divisor 5 in paint's loading reveal.
     */
    protected void startGame() {
        try {       
            // LOADING makes paint draw the loading screen during the redraws that follow.
            gameState = SCENE_LOADING;
            loadStep = 0;
            loadLevel();
            if (showProgress)
            {
                loadStep++;
                BowlingCanvas.redrawCanvas();
            }
        	if (firstRun) {
        		if (!GameSettings.gameFinished) System.gc();
    			firstRun = false;
        	}
            // Paints and flushes once directly, so the loading screen is shown before the possibly
            // slow Assets.load.
            paint(canvas.getScreenGraphics());
            canvas.flushGraphics();
            Assets.load();
            if (showProgress)
            {
                loadStep++;
                BowlingCanvas.redrawCanvas();
            }
            createLevel();
            if (showProgress)
            {
                loadStep++;
                BowlingCanvas.redrawCanvas();
            }
            createStage();
            
            buildView();
            
            // Runs after buildView, so the view already holds the stage's cars when the game
            // restarts.
            stage.restartGame();
            if (showProgress)
            {
                loadStep++;
                BowlingCanvas.redrawCanvas();
            }
    		gameState = SCENE_PLAYING;
            if (showProgress)
            {
                loadStep++;
                BowlingCanvas.redrawCanvas();
            }
            canvas.requestFrame();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    
    
    
    protected void createStage() {
        stage = new Engine(canvas, this);
    }
    
	/**
	 * The garbage collection pass in startGame happens only on this instance's first load.
	 */
	private boolean firstRun = true; 
	
	
	protected GameView view = null;	
	/**
	 * Holds -100 until finishLevel stores the stage's score.
	 */
	protected int finalScore = -100;
	
    /**
     * Shared by skipLevelData and decodeTileMap and shown in drawDialog. Each non-zero base tile
     * adds 10 and a tile of value 15 adds 20, so tiles 3, 15 and 0 total 30.
     */
    protected static int bitCursor = 0;     

    /**
     * Reads the level format: width, height, then one mask per cell. Mask bit 0 is followed by one
     * data int, and each of bits 1 to 6 by two ints, which are discarded. This must match
     * decodeTileMap's reads, or every following cell is misread.
     */
    public static void skipLevelData(InputStream in) {
    	try {
    		int width = StreamUtil.readInt(in);
    		int height = StreamUtil.readInt(in);
    		bitCursor = 0;
    		for (int j = 1; j < height+1; j++) {
    			for (int i = 1; i < width+1; i++) {
    				byte mask = (byte)StreamUtil.readInt(in);
    				if ((mask & powerOfTwo(0)) != 0) {
    					int data = StreamUtil.readInt(in);
    					if (data > 0) {
    						bitCursor += 10;
    						if (data == 15) {
    							bitCursor += 10;
    						}
    					}
    				}
    				for (int bit = 1; bit <= 6; bit++) {
    					if ((mask & powerOfTwo(bit)) != 0) {
    						StreamUtil.readInt(in);
    						StreamUtil.readInt(in);
    					}
    				}
    			}
    		}
    		in.close();
    	} catch (IOException ex) {
    	}
    }
    
	/**
	 * Smallest power of two at or above size. Example: 100 gives 128, and 0 or 1 gives 1.
	 */
	private static int nextPowerOfTwo(int size) {
		int power = 1;
		while (power < size) {
			power = power << 1;
		}
		return power;
	}
	
	/**
	 * Returns 2 to the power n by repeated doubling, so powerOfTwo(0) is the mask bit 1.
	 */
	private static int powerOfTwo(int n) {
		int i = 1;
		for (int j = 0; j < n; j++) {
			i *= 2;
		}
		return i;
	}

    public static Image loadImage(String mbrFile,String imageFilename,boolean powerOfTwo) {
    	InputStream in = ResourceLoader.open(mbrFile);
    	return decodeTileMap(in,imageFilename,powerOfTwo);
    }
    
	/**
	 * Loads the atlas and pre-rotates it by 90, 180 and 270 degrees. Tile size is the atlas width
	 * divided by 8. The canvas holds width+2 by height+2 tiles, a one-tile border on each side,
	 * rounded up to a power of two when asked and capped at 128. Example: width 10 with 8-pixel
	 * tiles gives 96, rounded up to 128.
	 */
	public static Image decodeTileMap(InputStream in, String imageFilename, boolean powerOfTwo) {
		try {
			int width = StreamUtil.readInt(in);
			int height = StreamUtil.readInt(in);
			InputStream atlas = ResourceLoader.open(imageFilename);
			Image map = Image.createImage(atlas);
			atlas.close();
			Image[] maps = new Image[4];
			maps[0] = map;
			maps[1] = Device.rotate(map,90);
			maps[2] = Device.rotate(map,180);
			maps[3] = Device.rotate(map,270);
			int tileSize = maps[0].getWidth()/8;
			int wsize = powerOfTwo ? nextPowerOfTwo((width+2) * tileSize) : (width+2) * tileSize;
			int hsize = powerOfTwo ? nextPowerOfTwo((height+2) * tileSize) : (height+2) * tileSize;
			if (wsize > 128) wsize = 128;
			if (hsize > 128) hsize = 128;
			Image image = Image.createImage(wsize,hsize);
			Graphics g = image.getGraphics();		
			Random rand = new Random();
			
			// Without power-of-two sizing the background is a framed gradient. With it, the whole
			// texture is first covered with tile 0 in random rotations.
			if (!powerOfTwo) {
				g.setColor(0xEAEAEA);
				g.drawRect(0,0,wsize-1,hsize-1);
				g.setColor(0x888888);
				g.drawRect(1,1,wsize-2,hsize-2);
				Device.fillGradient(g,1,1,wsize-3,hsize-2,0xCCCCCC,0x999999,true);
			} else {
				for (int y = 0; y*tileSize < hsize; y++) {
					for (int x = 0; x*tileSize < wsize; x++) {
						drawTile(maps,g,x,y,0,rand.nextInt(4),tileSize,0,0);
					}
				}
			}	
	
			// Centres the tile grid; any spare space from rounding is split between the two sides.
			int offsetX = (wsize-(width+2)*tileSize)/2;
			int offsetY = (hsize-(height+2)*tileSize)/2;
			
			bitCursor = 0;
			
			// Cells start at index 1, which leaves the border ring of tiles drawn above untouched.
			for (int j = 1; j < height+1; j++) {
				for (int i = 1; i < width+1; i++) {
					byte mask = (byte)StreamUtil.readInt(in);
					if ((mask & powerOfTwo(0)) != 0) {
						int data = StreamUtil.readInt(in);
						drawTile(maps,g,i,j,data,rand.nextInt(4),tileSize,offsetX,offsetY);
						if (data > 0) {
							bitCursor += 10;
							if (data == 15) {
								bitCursor += 10;
							}
						}
					}
					for (int bit = 1; bit <= 6; bit++) {
						if ((mask & powerOfTwo(bit)) != 0) {
							StreamUtil.readInt(in);
							StreamUtil.readInt(in);
						}
					}
				}
			}
			in.close();
			
			// The atlas and its rotations are released before the collection pass; only the
			// composed image is returned.
			maps[0] = map = null;
			maps[1] = null;
			maps[2] = null;
			maps[3] = null;
			
			 if (!GameSettings.gameFinished) System.gc();
			
			return image;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The atlas is an 8-by-8 grid, with idx at column idx%8 and row idx/8. The clip is set to one
	 * cell and the chosen rotated atlas is shifted so that this tile lands there. Example: idx 10
	 * with rotation 0 selects column 2, row 1, drawn at x*size - 2*size.
	 */
	private static void drawTile(Image[] maps,Graphics g,int x,int y,int idx,int rand,int size,int offsetX,int offsetY) {
		int width = g.getClipWidth();
		int height = g.getClipHeight();
		
		// Adding the active side turns every tile by the screen orientation as well as by its
		// random rotation.
		rand = (rand+GameSettings.getActiveSide())%4;
		
		// rotate the tile position to match the screen orientation
		if (GameSettings.getActiveSide() == 1) {
			// Side 1 and side 3 move the grid position by a quarter turn in opposite directions,
			// using the clip size in tiles.
			int tmp = y;
			y = x;
			x = width/size-tmp-1;
		} else if (GameSettings.getActiveSide() == 3) {
			int tmp = y;
			y = height/size-x-1;
			x = tmp;
		}
		g.setClip(offsetX+x*size,offsetY+y*size,size,size);
		if (rand == 0)
			g.drawImage(maps[rand],offsetX+x*size-size*(idx%8),offsetY+y*size-size*(idx/8),Graphics.LEFT | Graphics.TOP);
		else if (rand == 1)
			g.drawImage(maps[rand],offsetX+x*size-size*(7-idx/8),offsetY+y*size-size*(idx%8),Graphics.LEFT | Graphics.TOP);
		else if (rand == 2)
			g.drawImage(maps[rand],offsetX+x*size-size*(7-idx%8),offsetY+y*size-size*(7-idx/8),Graphics.LEFT | Graphics.TOP);
		else if (rand == 3)
			g.drawImage(maps[rand],offsetX+x*size-size*(idx/8),offsetY+y*size-size*(7-idx%8),Graphics.LEFT | Graphics.TOP);
		// Resets the clip to the size saved on entry, so the next tile starts from a full clip.
		g.setClip(0,0,width,height);
	}

    
    /**
     * initLevel sets shuffleOrder to the identity, so this is true unless other code reorders it.
     */
    public boolean isFirstInOrder() {
        if (shuffleOrder[0] == 0) return true; else return false;
    }

    public int getTopValue() {
        return stage.getCar(0).getScore();
    }
    
    public int getMinValue() {
        return 0;
    }
    
    /**
     * Non-positive values return the top score, as do values above a positive top score. Example
     * with top 50: 0 gives 50, 70 gives 50 and 30 stays 30.
     */
    public int clampValue(int value) {
        if (value <=0 || (getTopValue() > 0 && getTopValue() < value)) {
            return getTopValue();
        }
        
        return value;
    }
    
    public int getScoreAt(int storage) {
        return 0;
    }
   
    /**
     * In the dialog and game over states a press sets inputAccepted, which handlePointer requires.
     * Outside play the press counts as handled.
     */
    public final boolean onPointerPressed(int x, int y) {
    	if (gameState >= SCENE_DIALOG) inputAccepted = true;
    	
    	if (gameState != SCENE_PLAYING) {
    		
    		return true;
    	}
    	if (stage == null) return false;
		return stage.onPointerDown(x,y);
    }
    
    /**
     * Drags go to the stage's touch-down handler only during play and only once a stage exists.
     */
    public final void onPointerDragged(int x, int y) {
    	if (gameState != SCENE_PLAYING) {
    		
    		return;
    	}
    	if (stage == null) return;
		stage.handleTouchDown(x,y);
    }
    
    /**
     * In the dialog and game over states, once a press has armed input, corner regions act as keys
     * -202 and -203, placed by side. During play the top-right 80-pixel corner (side 0) or the
     * bottom-right 70-pixel corner releases key -202. All other taps outside play go to the base
     * screen.
     */
    public void handlePointer(int sx,int sy) {
    	if (gameState >= SCENE_DIALOG && inputAccepted) {
    		if (GameSettings.getSide() == 0) {
	    		if (sx < 100 && sy > Device.screenHeight - 150) {
	    			handleKeyPress(-202);
	    		}
	    		
	    		if (sx > Device.screenWidth - 100 && sy > Device.screenHeight - 150) {
	    			handleKeyPress(-203);
	    			return;
	    		}
    		} else {
    			if (sy < 100 && sx < 150) {
	    			handleKeyPress(-202);
	    		}
	    		
	    		if (sy > Device.screenHeight - 100 && sx < 150) {
	    			handleKeyPress(-203);
	    		}
    		}
    		return;
    	}
    	
		if (gameState  != SCENE_PLAYING) {
			if (super.onPointerPressed(sx,sy)) {
				return;
			}
		} else {
			if (GameSettings.getActiveSide() == 0) {
		    	if (sx > Device.screenWidth - 80 && sy < 80) {
		    		handleKeyRelease(-202);
		    		return;
		    	}
			} else {
		    	if (sx > Device.screenWidth - 70 && sy > Device.screenHeight - 70) {
		    		handleKeyRelease(-202);
		    		return;
		    	}
			}
    	}
	}
}
