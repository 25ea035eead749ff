import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/*
 * Global game settings and persistence class. This class contains static fields and methods for
 * managing game configuration, player preferences, saved game data, and progress tracking.
 * All persistent data is stored in RecordStore (J2ME persistent storage).
 */
public abstract class GameSettings
{
	public static int mode;

	public static int LCD_WIDTH = 160;
	public static int LCD_HEIGHT = 209;
	public static int trackWidth = 210;
	public static int textureFilter = 210;
	public static boolean audioEnabled = true;	// Sound effects enabled flag
	public static int volumeLevel = 2;			// Audio volume level
	public static boolean animationEnabled = true;
	public static boolean proMode = false;
	public static int difficulty = 2;			// Game difficulty level
	private static int MAX_WIDTH = 512;
	private static float MAX_RPM = 90f;
	public static int retryCount = 2;
	public static boolean vibraEnabled = true;	// Vibration feedback enabled flag
	private static int stage = 3;				// Current stage/level ID
	
	// Level score configuration arrays
	// Structure: [side][levelTyp][scoreTypeShift] = score
	private static int[][][] levelScores =
	{
		{
			{ 51, 50, 55, 42, 35 },
			{ 35, 48, 49, 52, 51 },
			{ 5, 2, 1, 6, 35 },
			{ Integer.MAX_VALUE, 2, 1, 6, 35 },
			{ Integer.MAX_VALUE, 2, 1, 6, 35 }
		},
		{
			{ 49, 52, 48, 35, 51 },
			{ 51, 54, 42, 48, 49 },
			{ 1, 6, 2, 5, 35 },
			{ Integer.MAX_VALUE, 6, 2, 5, 35 },
			{ Integer.MAX_VALUE, 6, 2, 5, 35 }
		},
		{
			{ 42, 48, 54, 51, 49 },
			{ 49, 50, 35, 57, 42 },
			{ 2, 5, 6, 1, 35 },
			{ Integer.MAX_VALUE, 5, 6, 1, 35 },
			{ Integer.MAX_VALUE, 5, 6, 1, 35 }
		}
	};
	
	public static int gold = 0;
	public static float PHY_PIXLE_INCREMENT = 1.0f;	// Physics pixel increment scale
	public static float PHY_HEIGHT_INCREMENT = 1.0f;	// Physics height increment scale
	private static byte soundVolume = 0;
	public static int repeatMode = 2;
	private static int saveVersion = 1;			// Save data format version number
	private static int id = 1;
	public static int track = 2;
	public static boolean SECRET_LEVEL = false;
	private static int portRoad = 1;
	private static String playerName = "";		// Player's name
	public static boolean gameFinished = false;
	private static boolean rewardGiven = false;
	public static boolean CONTINUING = false;
	private static int side = 0;
	private static int laneOffset = 0;
	private static int checkpoint = 1;			// Checkpoint progress marker
	private static int BEST_TOTAL_DISTANCE = 0;	// Best total distance record
	public static String serverURI = "http://www.game-server.example/n.php";		// Server base URL
	public static String onlinescore = "http://www.game-server.example/o.php5";
	/**
	 * Built once when the class initializes. Later changes to serverURI do not reach these two
	 * URLs.
	 */
	private static String unlockURL = serverURI + "?a=a";	// Unlock feature URL
	private static String clearServerDataURL = serverURI + "?a=ca";	// Clear server data URL
	private static int coins = 0;
	public static String session = "";			// Current session identifier
	private static String serverSession = "";	// Server-provided session token
	private static int soundMode = 2;
	private static boolean introShown = false;
	private static String deviceID = "";			// Device identifier
	private static String pNumber = "";
	private static String deviceaddress = "";
	public static int loudSpeaker = 0;
	private static boolean purchased = false;
	private static boolean rated = false;
	public static int maxLevel = 2;
	private static int taxiPlayed = 0;			// Total game sessions played
	public static boolean hasSeenAds = false;
	public static String jwsData = "";
	public static String jadData = "";
	private static int jrSeed = -1;				// Random seed, generated on first use
	private static boolean firstRunDone = false;	// First run completed flag
	public static byte m3FXVolume = 1;
	public static String gCountry = "EN";		// Country setting
	public static boolean flashLoading = false;
	public static boolean preNLSUnlocked = false;
	private static int progress = 2;	// Progress counter
	/**
	 * trackWidth is copied in when the class initializes (210). Later changes to trackWidth leave
	 * these entries unchanged.
	 */
	public static int[][] curStageHighScore =
	{
		{ 2, 1, 0, 0, 0, 0, 3, 2, 0, 0, 0, trackWidth },
		{ 2, 1, 0, 1, 0, 1, 2, 2, 0, 0, 0, trackWidth },
		{ 2, 1, 0, 2, 0, 2, 2, 2, 0, 1, 0, trackWidth }
	};
	/**
	 * These flags are not part of the record save() writes, so load() never restores them.
	 */
	public static boolean[] gotAchievement = {false, false, false, false, false, false, false, false};	// Achievement unlock status flags
	private static String[] achevmentIconsDefault;
	// Achievement icons
	public static String[]	achevmentIcons = achevmentIconsDefault = new String[]
	{
		"/images/baller_s.png",		// $ 50000 from $ packages
        "/images/steroids_s.png",		// All Turbo, Slowdown and Oh no bonuses at once
        "/images/cops_s.png",			// Reach Level 5
        "/images/catcher_s.png",		// Collect 15 consecutive gifts
        "/images/eagle_s.png",			// Perform a jump more than 300 feet
        "/images/timekeeper_s.png",	// Gather 150 seconds of time
        "/images/turboman_s.png",		// Get 10 x Turbo bonus
        "/images/cup_s.png"			// Upload the best score of the last 24 hours
	};
	// Large achievement badge images
	public static String[]	achevmentIconsLarge =
	{
		"/images/baller_l.png",		// $ 50000 from $ packages
        "/images/steroids_l.png",		// All Turbo, Slowdown and Oh no bonuses at once
        "/images/cops_l.png",			// Reach Level 5
        "/images/catcher_l.png",		// Collect 15 consecutive gifts
        "/images/eagle_l.png",			// Perform a jump more than 300 feet
        "/images/timekeeper_l.png",	// Gather 150 seconds of time
        "/images/turboman_l.png",		// Get 10 x Turbo bonus
        "/images/cup_l.png"			// Upload the best score of the last 24 hours
	};

	public static String[]	achevmentStatusIcons_small =
	{
		"/images/lbronze_s.png",
		"/images/lbronze_s.png",
		"/images/lbronze_s.png",
		"/images/lbronze_s.png",
		"/images/lbronze_s.png",
		"/images/lbronze_s.png",
		"/images/lbronze_s.png",
		"/images/lbronze_s.png"
	};
	
	public static String[]	achevmentStatusIcons =
	{
		"/images/lbronze.png",
		"/images/lbronze.png",
		"/images/lbronze.png",
		"/images/lbronze.png",
		"/images/lbronze.png",
		"/images/lbronze.png",
		"/images/lbronze.png",
		"/images/lbronze.png"
	};
	
	public static int[][]	achevmentPositions =
	{			
		{400,50},		// Achievement icon position 0
		{280,10},		// Achievement icon position 1
		{170,50},		// Achievement icon position 2
		{80,120},		// Achievement icon position 3
		{480,145},		// Achievement icon position 4
		{20,235},		// Achievement icon position 5
		{510,250},		// Achievement icon position 6
		{240,175}		// Achievement icon position 7
	};
	
	// Achievement names
	public static String	achevmentName[] =
	{
		"Baller",
		"Steroids",
		"Cops",
		"Catcher",
		"Eagle",
		"Timekeeper",
		"Turboman",
		"Champion"
	};
	
	// Achievement criteria descriptions
	public static String	achevmentCriteria[] =
	{
		"Gain $50000 from $ packages in one race",								
        "Get all Turbo, Slowdown and Oh no bonuses at once",						
        "Reach Level 5",														
        "Collect 15 consecutive gifts, no matter what kind, without missing any", 
        "Perform a jump more than 300 feet long",								
        "Gather 150 seconds of time",											
        "Get 10 x Turbo bonus",													
        "Upload the best score of the last 24 hours"								
	};
	
	public static float	loadingWidth = 0; 		// Loading screen progress bar width
	private static String response = "";
	public static String frontTxt = "This game is provided to you for free thanks to the help of our sponsors. Thank you for your patience while downloading advertisments.";
	public static String frontAdsErrTxt = "Downloading of ads failed. Please check your internet connection or try it again later.";
	public static String AD = "";
	private static String urlAds = "";
	public static Image imgBitd = null;	// Cached image
	public static String moregameAds = "http://store.ovi.com/publisher/ExamplePublisher";
	public static boolean theLoading = false;
	public static boolean theOk = false;
	private static String prevTxt = "";
	public static boolean bmpPresent = false;
	public static float whichSide = 5.0f;

	/**
	 * Releases the cached image.
	 */
	public static void clearCachedImage()
	{
		imgBitd = null;
	}

	/**
	 * Opens the store page (moregameAds) using platform request in the
	 * device's web browser.
	 */
	public static void openStoreUrl()
	{
		try
		{
			DR.self.platformRequest(moregameAds);
		}
		catch (Exception e)
		{
			// Ignore - request failure
		}
	}
	
	/**
	 * Logs a message to the console output.
	 * @param log Message string to log
	 */
	public static void log(String log)
	{
		System.out.println(log);
		
	}

	/**
	 * Returns true when the preNLSUnlocked flag is set and the progress count
	 * exceeds its limit.
	 */
	public static boolean canContinue()
	{
		// The comparison is strict, so a count equal to limit still returns false.
		if (preNLSUnlocked && GameProgress.count > GameProgress.limit)
		{
			return true;
		}
		return false;
	}

	/**
	 * Checks whether a specific achievement has been unlocked.
	 * @param i Achievement index (0-7)
	 * @return true if achievement is unlocked, false otherwise
	 */
	public static boolean isAchievementDone(int i)
	{
		return gotAchievement[i];
	}

	/**
	 * Unlocks achievement 4 if it is not unlocked yet and notifies about it.
	 * The argument is not used.
	 * @param key Achievement index
	 */
	public static void unlockSpecial(int key)
	{
		// The guard makes the notification fire only on the first unlock.
		if (!gotAchievement[4])
		{
			gotAchievement[4] = true;
			BowlingCanvas.resetShake(4);
		}
	}

	/**
	 * Gets the current progress counter value.
	 * @return Progress counter
	 */
	public static int getProgress()
	{
		return progress;
	}

	/**
	 * Sets the progress counter value.
	 * @param have New progress counter value
	 */
	public static void setProgress(int have)
	{
		progress = have;
	}
	
	/**
	 * Sets a score value for a specific level and shift position.
	 * @param shift Index of the score position (0-4)
	 * @param dist Score value to set
	 */
	public static void setLevelScore(int shift, int dist)
	{
		// The first call while stage is below 4 seeds row 4 of every side with the current stage's
		// scores. It then moves stage to 4, so getLevelScore reads row 4 from then on. The copy
		// reads row stage before the switch, so it never reads the row being written.
		if (stage < 4)
		{
			for (int k = 0; k < 5; k++)
			{
				levelScores[0][4][k] = getLevelScore(k);
				levelScores[1][4][k] = getLevelScore(k);
				levelScores[2][4][k] = getLevelScore(k);
			}
			stage = 4;
		}
		// All three sides get the same value because getLevelScore chooses the side through
		// getOppositeSide. shift must be 0 to 4.
		levelScores[0][4][shift] = dist;
		levelScores[1][4][shift] = dist;
		levelScores[2][4][shift] = dist;
	}
	
	/**
	 * Checks if the game has been purchased.
	 * @return true if purchased, false otherwise
	 */
	public static boolean getPurchased()
	{
		return purchased;
	}

	/**
	 * Checks if the game has been rated.
	 * @return true if rated, false otherwise
	 */
	public static boolean getRated()
	{
		return rated;	
	}

	/**
	 * Checks if the reward has been given.
	 * @return true if given, false otherwise
	 */
	public static boolean getRewardGiven()
	{
		return rewardGiven;
	}

	/**
	 * Sets the reward given flag.
	 * @param yes true if reward was given, false otherwise
	 */
	public static void setRewardGiven(boolean yes)
	{
		rewardGiven = yes;
	}
	
	/**
	 * Marks the game as purchased and saves the state.
	 */
	public static void purchase()
	{
		// Saved at once so the flag is stored without waiting for another save.
		purchased = true;
		save();
	}

	/**
	 * Marks the game as rated and saves the state.
	 */
	public static void rate()
	{
		rated = true;
		save();
	}
	
	/**
	 * Gets the sound mode.
	 * @return Current sound mode
	 */
	public static int getSoundMode()
	{
		return soundMode;
	}
	
	/**
	 * Sets the sound mode.
	 * @param soundMode New sound mode
	 */
	public static void setSoundMode(int soundMode)
	{
		GameSettings.soundMode = soundMode;
	}
	
	/**
	 * Save The RecordStore here...at the First Index
	 */
	public static void save() 
	{	
		RecordStore rs = null;
		
		byte[] data = null;
		
		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		
		DataOutputStream dos = new DataOutputStream(bais);
		
		try {	
		
				// The write order below is the record format. load() reads the same fields in the
				// same order and types, so any field added, removed or retyped here must change
				// there at the same spot.
				dos.writeInt(saveVersion);
				
				dos.writeInt(id);
				dos.writeInt(track);
				dos.writeInt(difficulty);
				dos.writeInt(retryCount);
				dos.writeBoolean(proMode);
				dos.writeBoolean(audioEnabled);
				dos.writeInt(volumeLevel);
				dos.writeInt(portRoad);
				dos.writeBoolean(vibraEnabled);
				dos.writeInt(stage);
				dos.writeInt(side);
				dos.writeInt(laneOffset);
				// Each writeUTF value must encode to at most 65535 bytes, or writeUTF throws and
				// data is never built.
				dos.writeUTF(deviceID);
				dos.writeInt(BEST_TOTAL_DISTANCE);
				dos.writeInt(checkpoint);
				dos.writeInt(coins);
				dos.writeUTF(session);
				dos.writeUTF(serverSession);
				// Written as a single byte, so soundMode keeps only its low 8 bits and load() reads it
				// back signed, in the range -128 to 127.
				dos.writeByte(soundMode);
				dos.writeBoolean(gameFinished);
				dos.writeBoolean(rewardGiven);
				// Constant slot kept for layout; load() reads and discards it.
				dos.writeBoolean(true);
				dos.writeBoolean(introShown);
				dos.writeUTF(pNumber);
				// Stored negated, but load() discards this slot. hasSeenAds is restored from the
				// slot written at the end of this block.
				dos.writeBoolean(!hasSeenAds);
				// Constant slot kept for layout; load() reads and discards it.
				dos.writeBoolean(true);
				dos.writeBoolean(purchased);
				// This is a byte slot, so a maxLevel above 127 comes back changed; for example 200
				// reloads as -56.
				dos.writeByte(maxLevel);
				dos.writeBoolean(CONTINUING);
				// side is stored twice, as an int above and as a byte here. load() assigns both,
				// and the byte read comes last, so this copy is the one that counts.
				dos.writeByte(side);
				dos.writeBoolean(hasSeenAds);
				
				// Only side 0's row 4 is stored. load() copies it into sides 1 and 2, which
				// setLevelScore always keeps equal.
				for( int i=0; i < 5; i++)
					dos.writeInt( levelScores[0][4][i] );
				
				dos.writeBoolean(SECRET_LEVEL);
				
				// The seed is drawn once from 0 to Integer.MAX_VALUE - 1, so it can never be -1
				// again and stays fixed across saves. saveRecord shares the same seed.
				if ( jrSeed == -1 )
					jrSeed = DR.rand.nextInt(Integer.MAX_VALUE);
				dos.writeInt(jrSeed);
				dos.writeBoolean(firstRunDone);
				dos.writeByte(m3FXVolume);
				dos.writeUTF(playerName);
				dos.writeBoolean(flashLoading);
				dos.writeInt(textureFilter);
				dos.writeInt(progress);
				dos.writeUTF(jwsData);
				dos.writeUTF(jadData);
				dos.writeBoolean(rated);
				
				dos.writeUTF(response);
				
				dos.writeInt( bestScore );
				
				// Writes achievementScores.length ints (21). Changing the array length shifts
				// every later field, and older records then fail to load.
				for( int i = 0 ; i < achievementScores.length ; i ++ )
				{
					dos.writeInt( achievementScores[i] );
				}
				
				dos.writeInt( gamesPlayed );
				dos.writeInt( totalScore );
				dos.writeInt( strikeCount );
				dos.writeInt( spareCount );
				
				// load() reverses this with Codec.decode, so the two calls must stay paired.
				data = Codec.encode(bais.toByteArray());
				
				rs = RecordStore.openRecordStore("DR", true, RecordStore.AUTHMODE_PRIVATE, false);
				// Record 1 holds the whole save. On the first save the store is empty and
				// setRecord throws. The catch then adds the record, which in an empty store gets
				// ID 1.
				rs.setRecord(1, data, 0, data.length);
				
			} catch (Exception err) {
				try{
					rs.addRecord(data, 0, data.length);
					rs.closeRecordStore();
					rs = RecordStore.openRecordStore("DR", true, RecordStore.AUTHMODE_PRIVATE, false);
					rs.setRecord(1, data, 0, data.length);
				}catch(RecordStoreException e){}
			}finally{
				// rs can still be null here if opening the store failed, and the
				// NullPointerException branch catches that case.
				try {
					rs.closeRecordStore();
					dos.close();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();	
				} catch (RecordStoreException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}			
			}		
	}

	/**
	 * Gets the maximum selectable level number.
	 * @return Maximum level allowed
	 */
	public static int getMaxLevel()
	{
		return maxLevel;
	}
	
	/**
	 * Sets the maximum selectable level number.
	 * @param maxLevel New maximum level value
	 */
	public static void setMaxLevel(int maxLevel)
	{
		GameSettings.maxLevel = maxLevel;
	}

	/**
	 * Gets the unique device identifier.
	 * @return Device ID string
	 */
	public static String getDeviceId()
	{
		return deviceID;
	}

	/**
	 * Sets the unique device identifier.
	 * @param id Device ID string to set
	 */
	public static void setDeviceId(String id)
	{
		deviceID = id;
	}

	/**
	 * Loads all saved game data from RecordStore.
	 * Reads all persistent game settings, scores, achievements, and player data.
	 * Creates new save if loading fails or is first time.
	 */
	public static void load()
	{
		RecordStore rs = null;
		DataInputStream dis = null;
		
		try {
			// With createIfNecessary false, a missing store throws on first run, and the catch
			// writes a fresh record from the current defaults.
			rs = RecordStore.openRecordStore("DR", false, RecordStore.AUTHMODE_PRIVATE, false);
			byte[] b = rs.getRecord(1);
			byte[] data = Codec.decode(b); 
			
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			
			saveVersion = dis.readInt();
			id = dis.readInt();
			track = dis.readInt();
			difficulty = dis.readInt();
			retryCount = dis.readInt();
			proMode = dis.readBoolean();
			audioEnabled = dis.readBoolean();
			volumeLevel = dis.readInt();
			portRoad = dis.readInt();
			vibraEnabled = dis.readBoolean();
			stage = dis.readInt();
			side = dis.readInt();
			laneOffset = dis.readInt();
			deviceID = dis.readUTF();
			BEST_TOTAL_DISTANCE = dis.readInt();
			checkpoint = dis.readInt();
			coins = dis.readInt();
			session = dis.readUTF();
			serverSession = dis.readUTF();
			soundMode = dis.readByte();
			gameFinished = dis.readBoolean();
			rewardGiven = dis.readBoolean();
			// Discards the constant slot written by save().
			dis.readBoolean();
			introShown = dis.readBoolean();
			pNumber = dis.readUTF();
			// Discards the negated hasSeenAds slot and the constant slot after it.
			dis.readBoolean();
			dis.readBoolean();
			purchased = dis.readBoolean();
			maxLevel = dis.readByte();
			CONTINUING = dis.readBoolean();
			// Overwrites the int side read earlier, so the byte copy is the effective value.
			side = dis.readByte();
			hasSeenAds = dis.readBoolean();
			
			for( int x=0; x < 5; x++ )
			{
				// Sides 1 and 2 get the same row as side 0, matching what setLevelScore maintains.
				levelScores[0][4][x] = dis.readInt();
				levelScores[1][4][x] = levelScores[0][4][x];
				levelScores[2][4][x] = levelScores[0][4][x];
			}
			
			SECRET_LEVEL = dis.readBoolean();
			
			jrSeed = dis.readInt();
			firstRunDone = dis.readBoolean();
			m3FXVolume = dis.readByte();
			playerName = dis.readUTF();
			flashLoading = dis.readBoolean();
			
			textureFilter = dis.readInt();
			progress = dis.readInt();
			jwsData = dis.readUTF();
			// An empty jwsData leaves ScoreUploader.statusMessage as it was.
			if( jwsData.length() > 0 )
			{
				ScoreUploader.statusMessage = jwsData;
			}
			jadData = dis.readUTF();
			rated = dis.readBoolean();
			
			response = dis.readUTF();
			bestScore = dis.readInt();
			for( int i = 0 ; i < achievementScores.length ; i ++ )
			{
				achievementScores[i] = dis.readInt();	
			}
			
			gamesPlayed = dis.readInt();
			totalScore = dis.readInt();
			strikeCount = dis.readInt();
			spareCount = dis.readInt();
			
		}
		catch (Exception err) 
		{
			// Any failure stops reading midway, including a missing store or a shorter record in
			// an older layout. Fields already read keep their loaded values and the rest keep
			// their current values. save() then rewrites the record in the full layout.
			save();
		}
		finally{
			try {
				
				// Either object can be null if an earlier step threw.
				if(rs!=null)
					rs.closeRecordStore();
				
				if(dis!=null)
					dis.close();
				
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}	
		}
	}

	/**
	 * Sets the server session token.
	 * @param token Server session token
	 */
	public static void setServerToken(String token)
	{
		serverSession = token;
	}

	/**
	 * Gets the current game session token.
	 * @return Session token string
	 */
	public static String getSessionToken()
	{
		return session;
	}

	/**
	 * Sets the music/sound volume level.
	 * @param soundVolume Volume level
	 */
	public static void setMusicVolume(byte soundVolume)
	{
		// soundVolume is not in the saved record, so load() never restores it.
		GameSettings.soundVolume = soundVolume;
	}

	/**
	 * Marks the first run as completed and saves the state.
	 */
	public static void setFirstRunDone()
	{
		// Saves only on the first transition, so repeated calls do not rewrite the store.
		if (!firstRunDone)
		{
			firstRunDone = true;
			save();
		}
	}

	/**
	 * Checks if the first run has been completed.
	 * @return true if first run is complete, false otherwise
	 */
	public static boolean getFirstRunDone()
	{
		return firstRunDone;
	}
	
	/**
	 * Gets the current music/sound volume level.
	 * @return Volume level
	 */
	public static byte getMusicVolume()
	{
		return soundVolume;
	}
	
	/**
	 * Sets the save data format version.
	 * @param recordVersion Version number to set
	 */
	public static void setRecordVersion(int recordVersion)
	{
		saveVersion = recordVersion;
	}

	/**
	 * Gets the current save data format version.
	 * @return Save version number
	 */
	public static int getRecordVersion()
	{
		return saveVersion;
	}
	
	/**
	 * Sets the current session ID.
	 * @param id Session ID to set
	 */
	public static void setSessionId(int id)
	{
		GameSettings.id = id;
	}

	/**
	 * Gets the current session ID.
	 * @return Session ID
	 */
	public static int getSessionId()
	{
		return id;
	}
	
	/**
	 * Sets the lap count.
	 * @param track Lap count to set
	 */
	public static void setLapCount(int track)
	{
		GameSettings.track = track;
	}

	/**
	 * Gets the lap count.
	 * @return Lap count
	 */
	public static int getLapCount()
	{
		return track;
	}
	
	/**
	 * Sets the retry count.
	 * @param retryCount Retry count to set
	 */
	public static void setRetryCount(int retryCount)
	{
		GameSettings.retryCount = retryCount;
	}

	/**
	 * Gets the retry count.
	 * @return Retry count
	 */
	public static int getRetryCount()
	{
		return retryCount;
	}
	
	/**
	 * Sets the current difficulty level.
	 * @param difficulty Difficulty level to set
	 */
	public static void setDifficulty(int difficulty)
	{
		GameSettings.difficulty = difficulty;
	}

	/**
	 * Gets the current difficulty level.
	 * @return Difficulty level
	 */
	public static int getDifficulty()
	{
		return difficulty;
	}

	/**
	 * Sets the professional mode enabled state.
	 * @param proMode true to enable pro mode, false to disable
	 */
	public static void setProMode(boolean proMode)
	{
		GameSettings.proMode = proMode;
	}
	
	/**
	 * Gets the professional mode enabled state.
	 * @return true if pro mode is enabled, false otherwise
	 */
	public static boolean getProMode()
	{
		return proMode;
	}

	/**
	 * Sets the sound effects enabled state.
	 * @param sfxEnabled true to enable sound effects, false to disable
	 */
	public static void setSfxEnabled(boolean sfxEnabled)
	{
		GameSettings.audioEnabled = sfxEnabled;
	}

	/**
	 * Gets the sound effects enabled state.
	 * @return true if sound effects are enabled, false otherwise
	 */
	public static boolean getSfxEnabled()
	{
		return audioEnabled;
	}

	/**
	 * Sets the vibration feedback enabled state.
	 * @param vibraEnabled true to enable vibration, false to disable
	 */
	public static void setVibraEnabled(boolean vibraEnabled)
	{
		GameSettings.vibraEnabled = vibraEnabled;
	}
	
	/**
	 * Gets the vibration feedback enabled state.
	 * @return true if vibration is enabled, false otherwise
	 */
	public static boolean getVibraIsEnabled()
	{
		return vibraEnabled;
	}
	
	/**
	 * Sets the audio volume level.
	 * @param volumeLevel Volume level
	 */
	public static void setSoundLevel(int volumeLevel)
	{
		GameSettings.volumeLevel = volumeLevel;
	}

	/**
	 * Gets the audio volume level.
	 * @return Volume level
	 */
	public static int getSoundLevel()
	{
		return volumeLevel;
	}
	
	/**
	 * Sets the port road value.
	 * @param portRoad Value to set
	 */
	public static void setPortRoad(int portRoad)
	{
		GameSettings.portRoad = portRoad;
	}
	
	/**
	 * Gets the port road value.
	 * @return Port road value
	 */
	public static int getPortRoad()
	{
		return portRoad;
	}
	
	/**
	 * Sets the current stage/level ID.
	 * @param id Stage ID to set
	 */
	public static void setStage(int id)
	{
		stage = id;
	}
	
	/**
	 * Gets the current stage/level ID.
	 * @return Stage ID
	 */
	public static int getStage()
	{
		return stage;
	}
	
	/**
	 * Gets the active side. Returns the side only while the canvas state is 24.
	 * @return Active side, or 0 otherwise
	 */
	public static int getActiveSide()
	{
		if (GameScene.gameState == 24)
		{
			return side;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Gets the selected side.
	 * @return Selected side
	 */
	public static int getSide()
	{
		return side;
	}
	
	/**
	 * Calculates the rotation angle for the side.
	 * Returns the angle only while the canvas state is 24.
	 * @return Rotation angle in degrees (90 * side), or 0 otherwise
	 */
	public static int getSideAngle()
	{
		if (GameScene.gameState == 24)
		{
			// For example, side 1 gives 90 and side 2 gives 180.
			return side * 90;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Calculates the rotation angle for the side.
	 * @return Rotation angle in degrees (90 * side)
	 */
	public static int getAngle()
	{
		return side * 90;
	}

	/**
	 * Sets the selected side.
	 * @param side Side value
	 */
	public static void setSide(int side)
	{
		GameSettings.side = side;
	}

	/**
	 * Stores the side opposite to the given one (0 stores 1, 1 stores 0).
	 * @param side Side value
	 */
	public static void chooseSide(int side)
	{
		// Values other than 0 and 1 leave side unchanged.
		if (side == 0)
		{
			GameSettings.side = 1;
		} 
		else if (side == 1)
		{
			GameSettings.side = 0;
		}
	}
	
	/**
	 * Gets the opposite side (toggle between 0 and 1).
	 * @return Opposite side value (0 becomes 1, 1 becomes 0, otherwise 1)
	 */
	public static int getOppositeSide()
	{
		// Any side other than 0 or 1 maps to 1, which keeps the result a valid first index into
		// levelScores.
		if (side == 0)
			return 1;
		else if (side == 1)
			return 0;
		else
			return 1;
	}

	/**
	 * Gets the score for the current stage and shift position.
	 * @param shift Index of the score position (0-4)
	 * @return Score value for the specified level and shift
	 */
	public static int getLevelScore(int shift)
	{
		// getOppositeSide only returns 0 or 1, so the third side's table is never read here. stage
		// and shift must both be 0 to 4, or the index throws ArrayIndexOutOfBoundsException.
		return levelScores[getOppositeSide()][stage][shift];
	}
	
	/**
	 * Gets the lane offset value.
	 * @return Lane offset value
	 */
	public static int getLaneOffset()
	{
		return laneOffset;
	}

	/**
	 * Sets the lane offset value.
	 * @param laneOffset Lane offset value to set
	 */
	public static void setLaneOffset(int laneOffset)
	{
		GameSettings.laneOffset = laneOffset;
	}
	
	/**
	 * Gets the best lap/total distance record.
	 * @return Best total distance achievement
	 */
	public static int getBestLap()
	{
		return BEST_TOTAL_DISTANCE;
	}

	/**
	 * Sets the best lap/total distance record.
	 * @param dist Distance value to set
	 */
	public static void setBestLap(int dist)
	{
		BEST_TOTAL_DISTANCE = dist;
	}
	
	/**
	 * Gets the current checkpoint progress marker.
	 * @return Current checkpoint value
	 */
	public static int getCheckpoint()
	{
		return checkpoint;
	}
	
	/**
	 * Sets the checkpoint progress marker.
	 * @param checkpoint Checkpoint value to set
	 */
	public static void setCheckpoint(int checkpoint)
	{
		GameSettings.checkpoint = checkpoint;
	}
	
	/**
	 * Sets the intro shown state.
	 * @param introShown true once the intro has been shown
	 */
	public static void setIntroShown(boolean introShown)
	{
		GameSettings.introShown = introShown;
	}

	/**
	 * Gets the intro shown state.
	 * @return true once the intro has been shown
	 */
	public static boolean getIntroShown()
	{
		return introShown;
	}

	/**
	 * Encodes a string into a request record with marker and seed data.
	 * @param str String to encode
	 * @return Encoded byte array
	 */
	private static byte[] saveRecord(String str)
	{
		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bais);
		
		byte[] data = null;
		
		try {
			dos.writeByte(111);  // Write marker
			dos.writeUTF(str);  // Write string data
			// Shares jrSeed with save(), drawing it first if it was never set.
			if ( jrSeed == -1 )
				jrSeed = DR.rand.nextInt(Integer.MAX_VALUE);
			dos.writeInt(jrSeed);
			data = Codec.encode(bais.toByteArray());
		} catch (IOException e) { }
		
		// Null if writing failed, for example when str exceeds writeUTF's 65535-byte limit.
		return data;
	}
	
	/**
	 * Sets the player's name and saves the state.
	 * @param name Player name string
	 */
	public static void setPlayerName(String name)
	{
		// Every name change rewrites the whole record.
		playerName = name;
		save();	
	}

	/**
	 * Reads a string from the input stream using a byte for length.
	 * @param in Input stream to read from
	 * @return Read string
	 * @throws IOException Input/output error
	 */
	public static String readShortString(DataInputStream in) throws IOException
	{
		// Maps the signed length byte to 0 to 255; for example -56 becomes 200.
		byte[] name = new byte[(in.readByte() + 256) % 256];
		in.readFully(name);
		// Decodes with the platform default charset.
		return new String(name);
	}
	
	/**
	 * Reads a string from the input stream using an integer for length.
	 * @param in Input stream to read from
	 * @return Read string
	 * @throws IOException Input/output error
	 */
	public static String readLongString(DataInputStream in) throws IOException
	{
		// A negative length throws NegativeArraySizeException.
		byte[] name = new byte[in.readInt()];
		in.readFully(name);
		return new String(name);
	}

	/**
	 * Sends a request to clear all server-side saved data.
	 */
	public static boolean clearServerData()
	{
		ScoreUploader.request(clearServerDataURL, false, saveRecord(playerName));
		ScreenManager.showMessage(15);
		// Returns false in every case, after showing message 15.
		return false;
	}

	/**
	 * Sends a request to unlock the full version on the server.
	 * @param s Player name or identifier
	 */
	public static boolean sendUnlockRequest(String s)
	{
		ScoreUploader.request(unlockURL, false, saveRecord(s));
		ScreenManager.showMessage(15);
		// Returns false in every case, after showing message 15.
		return false;
	}

	/**
	 * Gets the maximum speed limit value.
	 * @return Maximum speed limit
	 */
	public static float getSpeedLimit()
	{
		return MAX_RPM;
	}
	
	/**
	 * Gets the total number of sessions played.
	 * @return Sessions played count
	 */
	public static int getTimesPlayed()
	{
		return taxiPlayed;
	}

	/**
	 * Sets the total number of sessions played.
	 * @param tPlayed Sessions played count to set
	 */
	public static void setTimesPlayed(int tPlayed)
	{
		taxiPlayed = tPlayed;
	}
	
	public static int bestScore	= 	0;
	/**
	 * The length is part of the save layout; see save().
	 */
	public static int[] achievementScores 	= 	new int[21];
	public static int gamesPlayed		= 	0;
	public static int totalScore		= 	0;
	public static int strikeCount		= 	0;
	public static int spareCount		= 	0;
	
	public static boolean isAvailable() {
		
		return true;
		
	}
	
}
