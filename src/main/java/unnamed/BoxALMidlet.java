/*
 * Loads a line-based configuration resource into static settings and runs the app's start, pause,
 * resume and exit steps from them. loadConfig reads "/boxal.inf" into a table keyed by each line's
 * leading integer id. loadSettings then copies fields of those lines into the static flags and
 * numbers, and the table is dropped, so the lookup methods only return stored values during that
 * load. doResume runs startup whenever needsReload is set, which it is at class load and after
 * destroyApp. doPause and doResume forward to the canvas only when the loaded flags allow it.
 */
package unnamed;

import midlet.android.J2MEProxy;

import java.io.InputStream;
import java.util.Hashtable;

public class BoxALMidlet extends MIDlet
{
	static boolean			hasToneLimits;
	static int minPitch,maxPitch,minDuration, maxToneVolume;
	static boolean fixedSleep;
	static boolean pauseOnFocus;
	static boolean keepAwake;
	static boolean exitPrompt;
	static boolean saveOnExit;
	static boolean helpShown;
	static boolean creditsOn;
	static boolean rateOn;
	static int fixedSleepTime;
	static String versionTag;
	
	/**
	 * Set by startup to the running object; destroyApp calls platformRequest through it.
	 */
	static BoxALMidlet 		instance							= null;
	
	static boolean widgetOn;
	static boolean sleepOn;
	static int doublePressDelay;
	static boolean touchOn;

    static boolean openUrlOnExit;
    static int volumeLevel;

	static boolean animationLock = false;
	static String platformName = "";
	static int platformId						= 0;
    
    private static final int         PLATFORM_NOKIA				= 1;
    private static final int         PLATFORM_SAMSUNG			= 2;
    private static final int         PLATFORM_MOTOROLA			= 3;
    private static final int         PLATFORM_SHARP				= 4;
    private static final int         PLATFORM_ERICSSON			= 5;
    static final int         PLATFORM_WTK				= 6;
    private static final int         PLATFORM_BENQ				= 7;
    private static final int         PLATFORM_VERTU				= 8;
    private static final int         PLATFORM_SAGEM				= 9;
    static boolean showHud;
    static boolean hudCompact;
	static boolean hudLarge;
	static boolean hasCustomKeyMap;
	static boolean musicEnabled;

    static GameCanvas		gameEngine;

	static int settingsKeyCursor = 0;
	static boolean				bannerOn;

	static boolean menuMusic;
	static boolean allowSkip;
	static boolean pauseOnPaintGap;
	static int paintGapThreshold;
	static boolean scoreOn;
	static int scoreLimit;
	static boolean customSoundModes;
	static int soundModeIndex;
	static int soundModeAltIndex;
	static boolean useVolumeControl;
	static int maxVolume;
    static boolean leaderboardOn;
    static boolean soundBankOn;
    static boolean useSynthTones;
    static boolean useTonePlayer;
    static boolean useSoundThread;

    static String currentSetting;
    
	/**
	 * Maps an Integer id to the whole raw line, id included; it is filled only while loadConfig
	 * runs and set to null afterwards.
	 */
	static Hashtable settings;
	/**
	 * Reads the resource one byte per char and stores each line under the integer before its first
	 * comma; a later line with the same id replaces an earlier one. Any exception ends the load
	 * with false, including an id that does not parse: an empty line gives parseInt(""), and "
	 * 7,x" or "7 ,x" fail too.
	 */
	static boolean loadConfig() {
		try {
			InputStream is = J2MEProxy.openResourceStream("/boxal.inf");
			if (is == null) {
				System.out.println("no stream");
				return false;
			}

			try {
				StringBuffer sb = new StringBuffer();
				settings = new Hashtable();
				
	            while (true) {
	            	int c=is.read();
	            	
	            	// At end of stream a pending partial line is flushed as if by '\n'; the next
	            	// read then finds the buffer empty and breaks.
	            	if (c < 0) {
	            		if (sb.length() == 0) {
	            			break;
	            		}
	            		// a last line with no newline ends here
	            		c = '\n';
	            	}
	            	
	            	char ch = (char) c;
	            	
	            	// Only '\n' ends a line. A trailing '\r' stays in the line and is later
	            	// removed by trim() in getDelimitedField.
	            	if (ch == '\n') {
	            			String line = sb.toString();
	            			int loc = line.indexOf(',');
	            			if (loc == -1) {
	            				// With no comma the id is the line less trailing spaces, so "7\r"
	            				// and "7" parse as 7.
	            				loc = line.trim().length();
	            			}
	            			int num = Integer.parseInt(line.substring(0, loc));
	            			settings.put(new Integer(num), line);
	            		sb.delete(0, sb.length());
	            	} else {
	            		sb.append(ch);
	            	}
	            }
	            
	            is.close();
	            
				// loadSettings must run before the table is cleared; afterwards the lookups fall
				// back to null, -999 or their default.
				loadSettings();
				
				settings = null;
				
			} catch (Throwable t) {
				System.out.println(t.toString());
				is.close();
				return false;
			}

		} catch (Throwable t) {
			System.out.println(t.toString());
			return false;
		}

		return true;
	}

	static boolean tryLoadConfig() {
		return loadConfig();
	}
	
	/**
	 * Checks if a given string contains a given substring. Case is ignored.
	 * 
	 * @param source					The string to search in.
	 * @param needle					The search string. 
	 * @return							True if the source string contains needle, false otherwise.
	 */
	static boolean containsIgnoreCase(String source, String needle)
	{
		return ( source.toLowerCase().indexOf( needle.toLowerCase() ) >= 0 );
	}
	
	
	/**
	 * Tests the name against the substrings in the order written, ignoring case, and keeps the
	 * first hit, so a name containing both "nokia" and "j2me" gets the Nokia id; with no hit
	 * platformId keeps its previous value, 0 at start. Device detection and key map loading on the
	 * canvas run after platformId is set.
	 */
	static void detectPlatform()
	{
		if ( platformName == null )
		{
			platformName = "NULL";
		}
		
		if ( containsIgnoreCase( platformName, "nokia" ) )
		{
			platformId = PLATFORM_NOKIA;
		}
		else if ( containsIgnoreCase( platformName, "samsung" ) )
		{
			platformId = PLATFORM_SAMSUNG;
		}
		else if ( containsIgnoreCase( platformName, "motorola" ) )
		{
			platformId = PLATFORM_MOTOROLA;
		}
		else if ( containsIgnoreCase( platformName, "sharp" ) )
		{
			platformId = PLATFORM_SHARP;
		}
		else if ( containsIgnoreCase( platformName, "ericsson" ) )
		{
			platformId = PLATFORM_ERICSSON;
		}
		else if ( containsIgnoreCase( platformName, "j2me" ) )
		{
			platformId = PLATFORM_WTK;
		}
		else if ( containsIgnoreCase( platformName, "vs" ) )
		{
			platformId = PLATFORM_VERTU;
		}
		else if ( containsIgnoreCase( platformName, "benq" ) )
		{
			platformId = PLATFORM_BENQ;
		}
		else if ( containsIgnoreCase( platformName, "sagem" ) )
		{
			platformId = PLATFORM_SAGEM;
		}

		BoxALCanvas.modelId = BoxALCanvas.instance.detectDevice();
		
		BoxALCanvas.loadKeyMap();
	}
	
	/**
	 * Gives -999 when the table is gone or the line, the field or its text is missing; otherwise
	 * it parses the field, so text that is not a number throws and ends loadConfig with false.
	 * Example: line "2,30" read at field 1 gives 30.
	 */
	static int getIntSetting(int id, int field) {
		int result = -999;
		
		if (settings == null) {
			return result;
		}
		
		String out = getSettingValue(id, field);
		if (out != null) {
			if (out.equals("")) {
			} else {
				result = Integer.valueOf(out).intValue();
			}
		}
		
		return result;
	}
	
	static int currentSettingId = -1;
	
	/**
	 * Field 0 is the id itself and is never empty for a stored line, so isSettingEnabled(id, 0) is
	 * true whenever a line for id exists. A missing line or field keeps the default, which is
	 * false except for id 111; only an empty field, as in "5,,x" read at field 1, gives false
	 * outright.
	 */
	static boolean isSettingEnabled(int id, int field) {
		boolean result = false;
		
		// exception for settings that are on by default, unless there's a value to override that
		if (id == 111) {
			result = true;
		}
		
		if (settings == null) {
			return result;
		}
		
		String out = getSettingValue(id, field);
		if (out != null) {
			if (out.equals("")) {
				result = false;
			} else {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Caches the last line looked up, so reading several fields of one id in a row needs one table
	 * lookup; an unknown id resets the cache to -1 and returns null.
	 */
	static String getSettingValue(int id, int field) {
		
		if (settings == null) {
			return null;
		}
		
		if (currentSettingId != id) {
			currentSetting = (String) settings.get(new Integer(id));
			if (currentSetting == null) {
				currentSettingId = -1;
				return null;
			}
			
			currentSettingId = id;
			
		}
		
		return getDelimitedField(currentSetting, field, ',');
	}

	
	/**
	 * Each feature is switched on by the presence of its id's line (field 0), and its numbers come
	 * from fields 1 and up; for example "68,100,2000,50,80" sets hasToneLimits true, minPitch 100,
	 * maxPitch 2000, minDuration 50 and maxToneVolume 80.
	 */
	static void loadSettings() {
		musicEnabled = BoxALMidlet.isSettingEnabled(1, 0);

		fixedSleep = BoxALMidlet.isSettingEnabled(2, 0);
		fixedSleepTime = getIntSetting(2, 1);
		
		effectsEnabled = BoxALMidlet.isSettingEnabled(3, 0);
		skipHostPauseAndResume = BoxALMidlet.isSettingEnabled(11, 0);
		vibrateLevel = getIntSetting(11, 1);
		
		skipHostPause = BoxALMidlet.isSettingEnabled(12, 0);
		
		pauseWithHost = isSettingEnabled(13, 0);
		
		gameSpeed = isSettingEnabled(14, 0);
		
		hardMode = isSettingEnabled(21, 0);
		hintLevel = getIntSetting(21, 1);
		hintCount = getIntSetting(21, 2);
		
		showFps = isSettingEnabled(22, 0);
		debugLog = isSettingEnabled(23, 0);
		
		showAds = isSettingEnabled(25, 0);
		showHud = isSettingEnabled(26, 0);
		hudCompact = isSettingEnabled(27, 0);
		hudLarge  = isSettingEnabled(28, 0);
		
        hasCustomKeyMap = isSettingEnabled(41, 0);
        if (hasCustomKeyMap) {
        	for (int i=0; i<19; i++) {
        		String out = getSettingValue(41, i+1);
        		if (out == null) {
        			// a missing pair reads as empty, so both its values become -999
        			out = "";
        		}
        		String temp_out = getDelimitedField(out,0,':');
        		try {
        			customKeyCodes[i][0] = Integer.parseInt(temp_out);
        		} catch (NumberFormatException fail) {
        			customKeyCodes[i][0] = -999;
        		}
        		temp_out = getDelimitedField(out,1,':');
        		try {
        			customKeyCodes[i][1] = Integer.parseInt(temp_out);
        		} catch (NumberFormatException fail) {
        			customKeyCodes[i][1] = -999;
        		}
        	}
        }
        
		bannerOn = isSettingEnabled(42, 0);
		
		menuMusic = BoxALMidlet.isSettingEnabled(43, 0);
		
		allowSkip = BoxALMidlet.isSettingEnabled(60, 0);
		pauseOnPaintGap = BoxALMidlet.isSettingEnabled(61, 0);
		paintGapThreshold = getIntSetting(61, 1);
		scoreOn = BoxALMidlet.isSettingEnabled(63, 0);
		scoreLimit = getIntSetting(63, 1);
		
		customSoundModes = isSettingEnabled(65, 0);
		soundModeIndex = getIntSetting(65, 1);
		soundModeAltIndex = getIntSetting(65, 2);
		
		hasToneLimits = isSettingEnabled(68, 0);
		minPitch = getIntSetting(68, 1);
		maxPitch = getIntSetting(68, 2);
        
        minDuration = getIntSetting(68, 3);
        maxToneVolume = getIntSetting(68, 4);
        
		pauseOnFocus = BoxALMidlet.isSettingEnabled(73, 0);
		
		useVolumeControl = BoxALMidlet.isSettingEnabled(74, 0);
		maxVolume = getIntSetting(74, 1);
		// The values read for id 74 are replaced here, so after loading useVolumeControl is true
		// and maxVolume is 100.
		useVolumeControl = true;
		maxVolume = 100;
		
        keepAwake = BoxALMidlet.isSettingEnabled(76, 0);
		exitPrompt = BoxALMidlet.isSettingEnabled(77, 0);
		saveOnExit = BoxALMidlet.isSettingEnabled(78, 0);
		
		helpShown = BoxALMidlet.isSettingEnabled(79, 0);
		creditsOn = BoxALMidlet.isSettingEnabled(80, 0);
		
		rateOn = BoxALMidlet.isSettingEnabled(81, 0);
		
		widgetOn = BoxALMidlet.isSettingEnabled(82, 0);
		sleepOn = BoxALMidlet.isSettingEnabled(83, 0);
		doublePressDelay = getIntSetting(101, 1);
        touchOn = BoxALMidlet.isSettingEnabled(102, 0);
        
        openUrlOnExit = BoxALMidlet.isSettingEnabled(103, 0);
        volumeLevel = getIntSetting(103, 1);

        tutorialOn = BoxALMidlet.isSettingEnabled(111, 0);
        tutorialSkip = BoxALMidlet.isSettingEnabled(112, 0);
        
        adsFree = BoxALMidlet.isSettingEnabled(113, 0);
        
        leaderboardOn = BoxALMidlet.isSettingEnabled(114, 0);
        cloudSave = BoxALMidlet.isSettingEnabled(115, 0);

        featureFlags = getSettingValue(200,1);
       
        soundBankOn = BoxALMidlet.isSettingEnabled(131, 0);
        useSynthTones = getIntSetting(131,1) == 1;
        useTonePlayer = getIntSetting(131,1) == 2;
        useSoundThread = getIntSetting(131,1) == 3;
        
        if (featureFlags != null) {
        	stopSoundInPause = (featureFlags.indexOf(FEATURE_STOP_SOUND_IN_PAUSEAPP) != -1);
        }
        
        if (customSoundModes) {  
        	// Indices outside soundModes (-999 when unset) leave the mode unchanged.
        	if (soundModeIndex >= 0 && soundModeIndex < GameCore.soundModes.length) {
        		GameCore.soundMode = GameCore.soundModes[soundModeIndex];
        	}
            if (soundModeAltIndex >= 0 && soundModeAltIndex < GameCore.soundModes.length) {
            	GameCore.soundModeAlt = GameCore.soundModes[soundModeAltIndex];
            }
        }
        
        analyticsOn = isSettingEnabled(229, 0);
        analyticsA = getIntSetting(229, 1);
        analyticsB = getIntSetting(229, 2);

        hdAssets = isSettingEnabled(242, 0);
        lowMemory = isSettingEnabled(232, 0);
        debugOverlay = isSettingEnabled(243, 0);
        proMode = isSettingEnabled(244, 0);
        betaFeatures = isSettingEnabled(245, 0);
        
        substituteVersion = isSettingEnabled(246, 0);
        versionTag = getSettingValue(246,1);
	}

	private void startup() {
		
		instance = this;
		
		try {
	        needsReload = false;

	        if (!tryLoadConfig()) {
	        	destroyApp(true);
	        }
	        
	        BoxALCanvas.prepareDisplay();
	        
	        
	        
	        if (!debugLog) {
	        	if (BoxALCanvas.started) {
	        		initEngine();		
	        	}
	        }
	        
	        BoxALCanvas.initBoxALCanvas();
	        
	        
	        // getSystemProperty never returns null, so platformName is non-null here.
	        platformName = getSystemProperty("microedition.platform");
	        detectPlatform();
		} catch (Throwable t) {
			System.out.println(t.toString());
		}
		
	}

	public static int[][] customKeyCodes = new int[19][2];
	static String featureFlags;
	static boolean tutorialOn;
	static boolean tutorialSkip;
	static boolean adsFree;
	static boolean cloudSave;
	static boolean stopSoundInPause;
	
    static boolean analyticsOn;
    static int analyticsA;
    static int analyticsB;
    static boolean hdAssets;
    static boolean lowMemory;
    static boolean debugOverlay;
    static boolean proMode;
    static boolean betaFeatures;
    static boolean substituteVersion;
    static boolean showFps;
	static boolean debugLog;
	static boolean showAds;
	static boolean pauseWithHost;
	static boolean gameSpeed;
	static boolean hardMode;
	static int hintLevel;
	static int hintCount;
	static boolean skipHostPauseAndResume;
	static int vibrateLevel;
	static boolean skipHostPause;
	static boolean effectsEnabled;
	static boolean skipFullScreen, useCallSerially, checkOrientation, lockScreenWidth, requirePortrait, requireLandscape, sizeFromClip;
	static boolean releaseOnHide, doublePixels, drawLetterbox, useOffscreenPaint, waitForDisplay, ignoreShowNotify, pauseWhenNotCurrent;
	static int letterboxWidth, letterboxHeight, fixedWidth, fixedHeight;
	static boolean useFixedSize, useDeviceSize, halveSize, realizeAfterLoad, useLocalFile, noVibration, skipLocaleCheck;
	static boolean loadSoundsOnPlay, reloadEveryPlay, stopBeforeReload, prepareBeforePlay, capEndlessLoop, resetAfterStop, dataFileInMemory;
	static boolean dataInMemory, noFrameCache, largePagesAsPixels, preferImages, cacheAsImages;
	static boolean holdKeyEvents, largeTouchAreas, altClickSound, silentClicks, showExtraInfo, hideScreen7Option;

	// returns the index-th field of the delimited string, or null if it has fewer fields
	static String getDelimitedField(String string, int index, char charDelimiter) {
		// Example: ("2,30,x", 1, ',') steps past the comma at 1, finds the next one at 4 and
		// returns "30"; index 0 returns the text before the first delimiter, and the last field
		// runs to the end of the string.
		int delimiterLocation = -1;
		
		for (int i=0; i<index; i++) {
			delimiterLocation = string.indexOf(charDelimiter, delimiterLocation +1);
			if (delimiterLocation == -1) {
				return null;
			}
		}
		
		int nextDelimiter = string.indexOf(charDelimiter, delimiterLocation +1);
		
		if (nextDelimiter == -1) {
			return string.substring(delimiterLocation+1).trim();
		}
		
		return string.substring(delimiterLocation+1, nextDelimiter).trim();
	}
	
	/**
	 * Creates a new GameCanvas and shares it with BoxALCanvas through its static game field; each
	 * call replaces both references.
	 */
	static void initEngine()
	{
		gameEngine = new GameCanvas();
		BoxALCanvas.game = gameEngine;
	}

	String getSystemProperty( String key )
	{
		String value = J2MEProxy.getSystemProperty( key );

		if ( value != null )
		{
			return value; 
		}
		else
		{
			return "NULL from " + key;
		}
	}
	
	
	/**
	 * Makes the next doResume run startup, which clears it again.
	 */
	static boolean needsReload = true;
	
	/**
	 * The game is paused only when pauseWithHost is on, skipHostPause and skipHostPauseAndResume
	 * are off, startup has run since the last destroyApp, and the canvas exists. Sounds stop
	 * whenever stopSoundInPause is set, whatever those conditions are.
	 */
	@Override
	protected void doPause() {
		if (pauseWithHost && !skipHostPause) {
			if (!needsReload) {
				if (BoxALCanvas.instance != null) {
					if (!skipHostPauseAndResume) {
						BoxALCanvas.instance.pauseGame();
					} 
				}
			}
		}

		 if (stopSoundInPause) {
			 GameCore.stopAllSounds();
		 }

	}


	/**
	 * Resumes under the same conditions as doPause, except that skipHostPause is not checked;
	 * right after a successful startup needsReload is already false, so the resume follows at
	 * once.
	 */
	@Override
	protected void doResume() {
		if (needsReload) {
			startup();
		}
		
		if (pauseWithHost) {
			if (!needsReload) {
				if (BoxALCanvas.instance != null) {
					if (!skipHostPauseAndResume) {
						BoxALCanvas.instance.resumeGame(true);
					} 
				}
			}
		}
	}
	
	@Override
	public void destroyApp(boolean unconditional) {
		needsReload = true;
		if (openUrlOnExit) {
			if (volumeLevel == 2) {
				if (BoxALCanvas.exitUrl != null) {
					try {
						instance.platformRequest(BoxALCanvas.exitUrl);	
					} catch (Throwable t) {
						
					}
				}
			}
		}

	}
    
    // platform settings flag tags
    public static final String FEATURE_STOP_SOUND_IN_PAUSEAPP		= "STOP_SOUND_IN_PAUSEAPP";

	
}
