/**
 * Plays game sounds on one low-priority background thread that checks the settings and shared
 * static flags every 50 ms. start() creates the single instance, and its constructor launches the
 * thread. Other code steers the loop only by setting static fields through the static methods:
 * paused, holding, trackEvent, bonusActive and pendingState. On each pass the loop creates the
 * player if there is none, reloads sounds when the sound mode changes and syncs the level. It then
 * picks a sound id into queuedSound, and playQueued hands that id to the player. After each
 * successful play, nextSoundTime is set from soundDurations, so queueForState can chain the
 * follow-up sound once the clip has run out.
 */
public final class SoundManager implements Runnable {

	private static Thread workerThread = null;
	private static SoundManager instance = null;
	private static boolean busy = false;
	private static volatile boolean ready = false;
	private static boolean muted = false;
	private static boolean bonusActive = false, suspended = false;
	private static float volume = 0.0f;
	private static int trackEvent = 0;
	private static volatile int pendingState = 0;

	private static volatile boolean paused = false;
	private static volatile long nextSoundTime = 0;

	/**
	 * Sound ids 0 to 7 index this array and soundDurations in parallel. Id 100 stands for
	 * themePath instead.
	 */
	private static String[] soundPaths = new String[] {
		"/sounds/acc_8k.amr",
		"/sounds/acc2_8k.amr",
		"/sounds/dec_8k.amr",
		"/sounds/fade_8k.amr",
		"/sounds/slide_8k.amr",
		"/sounds/l0_8k.amr",
		"/sounds/l1_8k.amr",
		"/sounds/acc3_8k.amr"
	};

	private static String themePath = "/sounds/theme.mid";

	/**
	 * Clip lengths in milliseconds, in the same order as soundPaths. playQueued adds one to
	 * currentTimeMillis to set nextSoundTime.
	 */
	private static int[] soundDurations = new int[] {
		11272,
		5314,
		2350,
		4005,
		2709,
		3502,
		7721,
		5072,
	};

	/**
	 * -1 means nothing is queued; otherwise it holds a soundPaths index or 100. It is cleared only
	 * when player.play returns true, so a failed play is tried again on later passes.
	 */
	private static int queuedSound = -1;
	private static volatile boolean holding = false;
	private static SoundPlayer player = null;

	/**
	 * The mode whose sounds are loaded. It stays -1 until loadSounds succeeds, so the loop's mode
	 * comparison triggers a load.
	 */
	private static int currentMode = -1;
	private static long lastEventTime = 0;


	public SoundManager() {
		// workerThread is assigned before start(), so the thread's identity check in run already
		// matches when the loop begins.
		workerThread = new Thread( this );
		workerThread.setPriority( Thread.MIN_PRIORITY );
		workerThread.start();

		ready = false;
	}


	public static void start() {
		// Repeated calls do nothing; only the first creates the instance and its thread.
		if( instance != null ) {
			return;
		}

		instance = new SoundManager();
	}


	/**
	 * Called from the worker loop and also from requestSound on the caller's thread. The null
	 * check makes later calls no-ops.
	 */
	private static void initPlayer() {
		if( player != null ) {
			return;
		}

		// Times-played values other than 0 or 1 get the kind-2 player.
		if( GameSettings.getTimesPlayed() == 0 ) {
			player = new SoundPlayer();
		} else if( GameSettings.getTimesPlayed() == 1 ) {
			player = new SecondarySoundPlayer();
		} else {
			player = new TertiarySoundPlayer();
		}

		// A sound level of zero means sound is off, so nothing is loaded.
		if( GameSettings.getSoundLevel() == 0 ) {
			return;
		}

		loadSounds();
	}


	/**
	 * Sound mode 0 loads sounds 0, 1, 2, 5 and 6, mode 1 loads all eight, and other values load none.
	 * currentMode is recorded in every case, so the loop does not reload on each tick.
	 */
	private static void loadSounds() {
		// If any load throws, currentMode is left unchanged, so the loop calls loadSounds again on
		// its next pass.
		try {
			if( GameSettings.getSoundMode() == 0 ) {
				player.load( soundPaths[0] );
				player.load( soundPaths[1] );
				player.load( soundPaths[2] );
				player.load( soundPaths[5] );
				player.load( soundPaths[6] );
			} else if( GameSettings.getSoundMode() == 1 ) {
				for( int i = 0; i < soundPaths.length; i++ ) {
					player.load( soundPaths[i] );
				}
			}

			currentMode = GameSettings.getSoundMode();
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}


	private static void playQueued() {
		if( queuedSound < 0 ) {
			return;
		}

		// Plays the queued sound
		final String path;
		int id;
		// Example: queuedSound 2 plays soundPaths[2] and sets nextSoundTime to now + 2350 - 100,
		// that is, now + 2250 ms. For the theme, the 10000000 ms offset puts the follow-up about
		// 2.8 hours away.
		if( (id = queuedSound) == 100 ) {
			path = themePath;
		} else {
			path = soundPaths[id];
		}

		if( player.play( path, id ) ) {
			lastEventTime = System.currentTimeMillis();
			if( id == 100 ) {
				nextSoundTime = lastEventTime + 10000000;
			} else {
				nextSoundTime = lastEventTime + soundDurations[id] - 100; // Minus offset
			}
			queuedSound = -1;

			player.applyLevel();
		}

	}


	public final void run() {
		// The outer catch reports an error, releases busy, sleeps and re-enters the loop. The inner
		// loop only runs on the worker thread.
		while( true ) {
			try {
				while( Thread.currentThread() == workerThread && !busy ) {
					// Clears any value posted by requestSound; nothing else in this loop reads it.
					if( this.pendingState > 0 ) {
						this.pendingState = 0;
					}

					if( paused || GameSettings.getSoundLevel() <= 0 ) {
						// Pauses only when the player's level is not 0, so a player already at
						// level 0 is left alone on each 50 ms pass.
						if( player != null && player.getLevel() != 0 ) {
							// Stop playback while paused or disabled
							player.pause();
						}
					} else {
						if( player == null ) {
							initPlayer();
						}

						if( currentMode != GameSettings.getSoundMode() ) {
							// Sound mode changed
							loadSounds();
						}

						// busy stays true through the update below. It is released at the end of
						// this branch, or by the outer catch if an exception escapes.
						busy = true;

						if( holding ) {
							player.onHold();
						} else {
							if( player.getLevel() != GameSettings.getSoundLevel() ) {
								// Setting changed
								player.applyLevel();
							}
						}

						// Now update based on state
						if( !holding ) {
							// Mode 2 plays only the theme and queues it again whenever anything
							// else is current.
							if( GameSettings.getSoundMode() == 2 ) {
								if( SoundPlayer.currentSound() != 100 ) {
									// Request theme song
									queuedSound = 100;
									playQueued();
								}
							} else if( GameSettings.getSoundLevel() > 0 ) {
								boolean queued = false;


								// Use special triggers if required
								if( trackEvent != 0 ) {
									if( trackEvent == 1 ) {
										queuedSound = 5;
										queued = true;
									}

									if( trackEvent == 50 ) {
										queuedSound = 0;
										queued = true;
									}

									if( !queued ) {
										if( trackEvent > 2 ) {
											if( SoundPlayer.currentSound() != 2 && SoundPlayer.currentSound() != 5 ) {
												queuedSound = 2;
											}

											queued = true;
										}
									}

									if( !queued ) {
										if( bonusActive ) {
											queuedSound = 0;
											queued = true;
											lastEventTime = System.currentTimeMillis();
										} else if( SoundPlayer.currentSound() == 0 || SoundPlayer.currentSound() == 1 ||
												  SoundPlayer.currentSound() == 7 || SoundPlayer.currentSound() == 6 ) {
											if( System.currentTimeMillis() - lastEventTime > 1000 ) {
												queuedSound = 2;
												queued = true;
											}
										}
									}

									if( !queued ) {
										if( SoundPlayer.currentSound() == 4 ) {
											queuedSound = 2;
										}
									}

									// Queue the follow-up sound once the current one has run out
									if( queuedSound == -1 &&
									   GameSettings.getTimesPlayed() == 0 &&
									   GameSettings.getSoundMode() < 2 &&
									   nextSoundTime > 0 &&
									   System.currentTimeMillis() >= nextSoundTime ) {
										queueForState();
									}
								}

								// Play any saved sounds
								playQueued();
							}
						}
						// Release
						busy = false;
					}

					// Sleep to prevent overusage of resources
					try {
						Thread.sleep( 50 );
					} catch( Exception e ) {}
				}
			} catch( Exception e ) {
				e.printStackTrace();
				busy = false;
				try {
					Thread.sleep( 50 );
				} catch( Exception e2 ) {}
			}
		}
	}


	public static void resume() {
		paused = false;
	}


	/**
	 * Maps the current sound to its follow-up: 100 to 100, 4 to 7, 0 to 1 with the bonus or 6
	 * without it, 1, 6 and 7 to 6, and 2 and 5 to 5. Any other current sound leaves queuedSound
	 * untouched.
	 */
	private static void queueForState() {
		if( SoundPlayer.currentSound() == 100 ) {
			// Theme
			queuedSound = 100;
		}

		if( SoundPlayer.currentSound() == 4 ) {
			queuedSound = 7;
		}

		if( SoundPlayer.currentSound() == 0 ) {
			if( bonusActive ) {
				queuedSound = 1;
			} else {
				queuedSound = 6;
			}
		}

		if( SoundPlayer.currentSound() == 1 ) {
			queuedSound = 6;
		}

		if( SoundPlayer.currentSound() == 7 ) {
			queuedSound = 6;
		}

		if( SoundPlayer.currentSound() == 6 ) {
			queuedSound = 6;
		}

		if( SoundPlayer.currentSound() == 2 ) {
			queuedSound = 5;
		}

		if( SoundPlayer.currentSound() == 5 ) {
			queuedSound = 5;
		}
	}


	/**
	 * Runs on the caller's thread and plays the follow-up at once, without waiting for
	 * nextSoundTime.
	 */
	public static void refresh() {
		queueForState();
		playQueued();
	}


	/**
	 * While holding, each pass calls player.onHold and skips level syncing and sound selection.
	 */
	public static void hold() {
		holding = true;
	}


	public static void release() {
		holding = false;
		if( player != null ) player.resume();
	}


	public static void pause() {
		// The player is stopped right away on the caller's thread. The flag keeps the loop from
		// going on until resume() clears it.
		paused = true;

		if( player != null ) {
			player.pause();
		}
	}


	public static void requestSound( int state ) {
		if( instance == null ) {
			initPlayer();
		}

		// Before start() has run, this also creates the player on the calling thread.
		pendingState = state;
	}


	public static void setBonus( boolean active ) {
		bonusActive = active;
	}


	public static void setTrackEvent( int event ) {
		// run reacts to 1, 50, values above 2 and other non-zero values differently; 0 disables
		// event handling.
		trackEvent = event;
	}

}
