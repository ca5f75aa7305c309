/*
 * Runs a J2ME-style game's top-level loop on top of GameCore as a state machine keyed by
 * screenState. onFrame reads input, updates the touch slots and then advances the current state:
 * timed boot loading, a timed logo/label screen, menu, map, level loading, play or the paused
 * menu. onPaint draws according to drawMode and overlays the soft-button labels. Every state
 * change goes through switchState, which runs exitState on the old state and then changeState,
 * which sets drawMode and the buttons. Key and pointer callbacks only record bits and coordinates
 * in static fields, which readInput turns into per-frame key sets once per frame; save data, music
 * timing and screen size are also static state shared with GameWorld, Level, LevelMap and
 * MenuScreen.
 */
package unnamed;

import midlet.android.J2MEProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GameCanvas extends GameCore {

    /**
     * Keeps the runLoadSequence do-while going; cleared to end the current time slice.
     */
    static boolean running;
    /**
     * Selects the onFrame branch: 0 boot loading, 1 timed logo/label screen, 2 menu, 3 map, 4
     * level loading, 5 play, 6 paused menu, 7 open buttonUrl and end.
     */
    static int screenState;
    /**
     * Progress counter inside the multi-step states 0 and 4; changeState resets it to 0 on every
     * state change.
     */
    static int stepIndex;
    /**
     * Selects the onPaint branch; set by changeState and by runLoadSequence during boot.
     */
    static int drawMode;
    static int leftButtonWidth;
    static int rightButtonWidth;
    static String vendorName;
    static String appName;
    static String appVersion;
    private static int pendingIndex = 0;
    static String demoFlag;
    static String buttonLabel;
    static String buttonUrl;
    /**
     * Milliseconds between the last two unpaused frames, measured on the pause-free clock built in
     * onFrame.
     */
    static int frameDelta;
    private static String[][] stringTable = null;
    /**
     * Time when onSuspend showed the pause overlay; onFrame adds the time since then to
     * pausedTotal when play resumes.
     */
    static long suspendTime;
    /**
     * Total time spent suspended, subtracted from currentTime() so frameTime and frameDelta do not
     * jump after a pause.
     */
    static long pausedTotal;
    static int loadTick;
    private static int reservedInt3 = 0;
    static int loadTotal;
    static int screenHeight2;
    static int screenWidth2;
    static int centerX;
    static int centerY;
    static long stateStartTime;
    static boolean dirty;
    /**
     * Keys held this frame (keysHeld or keysHeldDelayed), plus 0x1000000 while a double press is
     * still held.
     */
    static int keysCurrent;
    /**
     * Keys that became held this frame, plus 0x200/0x400 for soft keys and 0x1000000 for a double
     * press.
     */
    static int keysPressed;
    /**
     * Held set from the previous readInput, used to find rising edges.
     */
    static int keysPrev;
    static long lastKeyTime;
    static boolean softLeftPressed;
    static boolean softRightPressed;
    static long lastKeyEventTime;
    static int lastNewKeys;
    /**
     * True from a detected double press until the held set stops matching lastNewKeys.
     */
    static boolean keyRepeating = false;
    static int dragDx;
    static int dragDy;
    static int dragStartX;
    static int dragStartY;
    /**
     * Frames left before an unconsumed tap in pointerX/pointerY is discarded; onPointerDown sets
     * it to 2.
     */
    static int tapTimer;
    static long lastTapTime;
    static boolean doubleTapFlag = false;
    static int tapCount = 0;
    static int reservedInt1;
    static int reservedInt2;
    static boolean pointerDown = false;
    static boolean pointerTracking = false;
    /**
     * Position of a pending tap that no hit test has claimed yet; -1 in pointerX or pointerY means
     * there is none.
     */
    static int pointerX = -1;
    static int pointerY = -1;
    public static Throwable lastError;
    /**
     * One id per touch slot; index i matches slotFlags, slotX and slotY.
     */
    static int[] slotIds = { 133, 134, 135, 136, 137, 138, 0x10008A };
    /**
     * Bit 1 means the slot is shown, bit 2 that a press started on it and is still held, and bit 4
     * that a press was released over it and waits for consumeSlotTap.
     */
    static int[] slotFlags = new int[7];
    static int[] slotX = new int[7];
    static int[] slotY = new int[7];
    static boolean slotsActive;
    /**
     * Index of the tune that playMusic started, or -1 after stopMusic; checkMusicRestart and
     * setMusicVolume skip work when negative.
     */
    static int currentTune = -1;
    /**
     * Length in seconds times 1000; its sign chooses looping playback, a one-shot effect or no
     * playback in playMusic.
     */
    static int tuneLengthMs;
    static boolean tuneLoops;
    static boolean tuneNeedsRestart;
    static boolean musicSuspended = false;
    static long tuneStartTime;
    static int musicVolume = 100;
    static int sfxVolume = 100;
    PageCache titleSprite;
    private int animFrameCounter;
    private long animTimer;
    static int savedLeftButton;
    static int savedRightButton;
    static int hintTimer = 0;
    static int lastSlot = -1;
    static boolean completionCalc;
    static boolean dontDrawCompletion;
    static boolean stopAllSounds;
    /**
     * Resource ids decoded once by cacheResources, which then sets the list to null so later calls
     * do nothing.
     */
    static byte[] preloadList = { 0, 2, 4, 5, 6, 7, 8, 12, 17, 31, 32 };
    Image logoImage;
    int logoWidth;
    int logoHeight;
    byte[] leftButtonData = null;
    byte[] rightButtonData = null;
    long memoryDummyA = 0L;
    static String pendingText = null;
    long memoryDummyB = 0L;
    static long peakMemory = 0L;
    private int cursorOffsetValue = 0;
    static PageCache[] spriteTable = new PageCache[206];
    static BitmapFont[] fontTable = new BitmapFont[5];
    static boolean reservedFlag1 = false;
    static boolean reservedFlag2 = false;
    static boolean reservedFlag3 = false;
    static boolean paintAll = true;
    static int keysHeld = 0;
    /**
     * A copy of keysHeld kept for 100 ms when holdKeyEvents is set, so a key pressed and released
     * between two frames still shows up in readInput.
     */
    static int keysHeldDelayed = 0;
    /**
     * Word index of the left soft-button label, or -1 for no button; the right one works the same
     * way.
     */
    static int leftButtonWord = -1;
    static int rightButtonWord = -1;
    static int buttonY = 0;
    static int colorMask = 0xFFFFFF;
    static boolean showDemoButton = true;
    static boolean hasMenuButton = false;
    static boolean hasExitButton = false;
    static int chosenLanguage = 0;
    static boolean soundReady = false;
    /**
     * Pause-free time of the last frame; starts at 1 so the first frameDelta is measured from that
     * value.
     */
    static long frameTime = 1L;
    /**
     * 0 while the game runs and 1 while the pause overlay from onSuspend is shown.
     */
    static int transitionState = 0;
    /**
     * Settings saved with the game: index 0 sound on when above 0, 1 locale, 2 vibration when
     * equal to 1, and 4 and 5 how far the music and effect volumes sit below 100.
     */
    static int[] saveInts = new int[19];
    static int[] levelScores = new int[100];
    static int[] levelStars = new int[100];
    static int loadProgress = 0;
    static int reservedCounter = 0;
    static int initStage = 0;
    static int reservedValue = 0;
    static boolean touchHeldFlag = false;
    static boolean unlockAll;
    static int touchKeysPressed;
    static int touchKeysHeld;
    static boolean useAlternateAbout;
    static boolean introPending;
    static boolean saveStatus;
    static boolean saveStatus2;

    /**
     * initScreenSize runs first so every class that reads the copied screen size has it before any
     * loading starts.
     */
    public GameCanvas() {
        initScreenSize();
        screenState = 0;
        stepIndex = 0;
        drawMode = 0;
        pausedTotal = 0L;
        dirty = false;
        // Each feature turns on when its name appears anywhere in the featureFlags text; with no
        // flags all three keep their default of false.
        if (BoxALMidlet.featureFlags != null) {
            completionCalc = BoxALMidlet.featureFlags.indexOf("COMPLETION_CALCULATE") != -1;
            dontDrawCompletion = BoxALMidlet.featureFlags.indexOf("DONT_DRAW_COMPLETION") != -1;
            stopAllSounds = BoxALMidlet.featureFlags.indexOf("STOP_MUSIC_STOP_ALL_SOUNDS") != -1;
        }
    }

    static void drawBackground(GraphicsCanvas gc, int color) {
        gc.setColor(color);
        // The clip is reset to the whole screen, so the fill covers it even after an earlier draw
        // narrowed the clip.
        gc.setClip(0, 0, screenWidth2, screenHeight2);
        gc.fillRect(0, 0, screenWidth2, screenHeight2);
    }

    static void drawText(GraphicsCanvas gc, byte[] text, int x, int y, int fontIndex, int anchor) {
        fontTable[fontIndex].drawBytesWidth(gc, text, x, y, anchor, false);
    }

    static void logValue(String tag, long value) {
        log(tag + " :" + value);
    }

    static void logPair(String tag, String msg) {
        log(tag + " :" + msg);
    }

    /**
     * The rectangle is [x, right) by [y, bottom). right and bottom are edges, not sizes. A
     * negative pointerX or pointerY means no pending tap.
     */
    static boolean hitTestAndConsume(int x, int y, int right, int bottom) {
        if ((pointerX >= 0) && (pointerY >= 0)) {
            if (pointerX < x)
                return false;
            if (pointerX >= right)
                return false;
            if (pointerY < y)
                return false;
            if (pointerY >= bottom) {
                return false;
            }
            // Clearing the pending tap makes any later hit test fail until the next press, so one
            // tap triggers at most one of the handlers whose rectangles cover it.
            pointerY = -1;
            pointerX = -1;
            return true;
        }
        return false;
    }

    static String passThrough(String s) {
        return s;
    }

    static void setSoundEnabled(boolean enabled) {
        GameCore.setPlaying(enabled);
    }

    /**
     * Starts tune soundIndex and records what checkMusicRestart needs to loop it. With a positive
     * length it plays through playSoundLoop and is restarted by timer. A negative length plays it
     * with playEffect and the loop flag. Zero stops the old tune and starts nothing. An index
     * outside soundNames only updates the tracking fields.
     */
    static void playMusic(int soundIndex, boolean loop) {
        log("PlayMusic( " + soundIndex + " )");
        currentTune = soundIndex;
        tuneLoops = loop;
        tuneNeedsRestart = false;
        musicSuspended = false;
        tuneLengthMs = GameWorld.soundLengths[soundIndex] * 1000;
        tuneStartTime = GameCore.currentTime();
        if (soundIndex < GameWorld.soundNames.length) {
            GameCore.stopTune();
            if (tuneLengthMs > 0)
                GameCore.playSoundLoop(soundIndex);
            else if (tuneLengthMs < 0)
                GameCore.playEffect(soundIndex, loop);
            GameCore.setSoundVolume(soundIndex, musicVolume);
        }
    }

    /**
     * Tests the live pointer position against [x, right) by [y, bottom) while the pointer is down,
     * without consuming anything; updateSlots uses it to keep or drop a slot press during a drag.
     */
    static boolean isPointerInside(int x, int y, int right, int bottom) {
        if (!pointerDown)
            return false;
        if (lastPointerX < x)
            return false;
        if (lastPointerX >= right)
            return false;
        if (lastPointerY < y)
            return false;
        if (lastPointerY >= bottom)
            return false;
        return true;
    }

    static String getText(String key) {
        // Absent properties come back as "", so callers can call string methods on the result
        // without a null check.
        String s = BoxALMidlet.instance.getAppProperty(key);
        if (s == null)
            return "";
        return s;
    }

    static void activateSlot(int i, int x, int y) {
        // A slot that is already shown keeps its flags and position, so calling this every frame
        // does not cancel a press in progress.
        if ((slotFlags[i] & 0x1) == 0) {
            slotFlags[i] = 1;
            slotX[i] = x;
            slotY[i] = y;
        }
    }

    static void resetSlots() {
        for (int i = 0; i < 7; i++)
            slotFlags[i] = 0;
        slotsActive = false;
    }

    /**
     * Moves each shown slot through its press cycle. A pending tap inside the area sets bit 2.
     * While the pointer stays down and inside, the press is kept, and leaving the area drops it.
     * Releasing while bit 2 is set swaps it for bit 4, which marks a finished tap. slotsActive
     * reports whether any slot was pressed this frame.
     */
    static void updateSlots() {
        slotsActive = false;
        for (int i = 0; i < 7; i++) {
            if ((slotFlags[i] & 0x1) != 0) {
                int px = slotX[i];
                int py = slotY[i];
                // The touch area is 72 by 42 px from the slot corner; with largeTouchAreas it
                // grows by half that on every side. Example: a slot at (10, 20) covers x 10..81
                // and y 20..61, or x -26..117 and y -1..82 when enlarged.
                int right = px + 72;
                int bottom = py + 42;
                if (BoxALMidlet.largeTouchAreas) {
                    px -= 36;
                    py -= 21;
                    right += 36;
                    bottom += 21;
                }
                if ((slotFlags[i] & 0x2) == 0) {
                    if (hitTestAndConsume(px, py, right, bottom)) {
                        slotFlags[i] |= 2;
                        slotsActive = true;
                    }
                } else if (pointerDown) {
                    if (!isPointerInside(px, py, right, bottom))
                        slotFlags[i] &= ~2;
                    else
                        slotsActive = true;
                } else
                    slotFlags[i] = (slotFlags[i] & ~2 | 4);
            }
        }
    }

    /**
     * Queues the main resource set and resets loadTick and loadTotal, which the default branch of
     * runLoadSequence uses to step and measure the remaining loading.
     */
    static void enterGameplay() {
        GameWorld.loadResourceSet(ResourceSets.mainSet, 0);
        // Scene 203 is chosen once LevelMap.effectsDone is set, as restored by loadSaveData;
        // otherwise scene 1.
        if (LevelMap.effectsDone)
            GameWorld.selectScene(203);
        else
            GameWorld.selectScene(1);
        loadProgress = 0;
        loadTick = 0;
        loadTotal = GameWorld.countLoadSteps();
    }

    static void initGameData() {
        // Sets default settings; loadSaveData runs right after in boot and overwrites them with
        // any stored values.
        GameCore.allocateSaveSlots(1);
        saveInts[0] = 1;
        setSoundEnabled(true);
        saveInts[1] = 0;
        saveInts[2] = 1;
        saveInts[4] = 0;
        saveInts[5] = 0;
        resetLevelData();
    }

    static void resetLevelData() {
        for (int i = 0; i < 100; i++) {
            levelScores[i] = 0;
            levelStars[i] = 0;
        }
        // saveInts[3] is cleared on reset only when showDemoButton is off.
        if (!showDemoButton)
            saveInts[3] = 0;
        LevelMap.effectsDone = false;
        LevelMap.skipIntro = false;
    }

    /**
     * Reads the save written by saveGameData in the same order: 19 ints, then a score and a star
     * count for each of 100 levels, then two LevelMap flags. The result is then applied to locale,
     * sound and volumes.
     */
    static void loadSaveData() {
        try {
            byte[] data = GameCore.loadSave(0);
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                int i = 0;
                for (; i < 19; i++)
                    saveInts[i] = dis.readInt();
                for (i = 0; i < 100; i++) {
                    levelScores[i] = dis.readInt();
                    levelStars[i] = dis.readInt();
                }
                LevelMap.effectsDone = dis.readBoolean();
                LevelMap.skipIntro = dis.readBoolean();
                GameCore.log(6, "!! Data Loaded !!");
                try {
                    dis.close();
                } catch (Exception ie) { }
            }
        } catch (Throwable e) {
        }
        // The settings below are applied even if nothing was loaded.
        localeIndex = (byte) saveInts[1];
        setSoundEnabled(saveInts[0] > 0);
        // Volumes are stored as the amount below 100. Example: saveInts[4] = 30 gives musicVolume
        // 70.
        sfxVolume = 100 - saveInts[5];
        musicVolume = 100 - saveInts[4];
    }

    /**
     * Writes the record that loadSaveData reads; the field order must match it exactly. 19 ints,
     * 200 ints and two booleans make 878 bytes.
     */
    static void saveGameData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int i = 0;
        try {
            for (; i < 19; i++)
                dos.writeInt(saveInts[i]);
            for (i = 0; i < 100; i++) {
                dos.writeInt(levelScores[i]);
                dos.writeInt(levelStars[i]);
            }
            dos.writeBoolean(LevelMap.effectsDone);
            dos.writeBoolean(LevelMap.skipIntro);
            GameCore.saveData(0, baos.toByteArray());
        } catch (Throwable th) {
            // A failure while writing or storing ends here, so the stream is not closed and no
            // success is logged.
            return;
        }
        try {
            dos.close();
        } catch (Exception ie) { }
        GameCore.log(6, "!! Data Saved !!");
    }

    public static void initSounds() {
        log("InitSound ");
        String[] files = new String[GameWorld.soundNames.length];
        // The file name for sound i is its base name plus .mid or .ogg, chosen by soundIsMidi, so
        // file index i matches sound index i everywhere else.
        for (int i = 0; i < files.length; i++)
            if (GameWorld.soundIsMidi[i])
                files[i] = (GameWorld.soundNames[i] + ".mid");
            else
                files[i] = (GameWorld.soundNames[i] + ".ogg");
        GameCore.setSoundFiles(files);
    }

    static void suspendMusic() {
        log("Suspending Music");
        GameCore.pauseTune();
        musicSuspended = true;
    }

    static void log(String s) {
    }

    static void resumeMusic() {
        log("ResumeMusic()");
        if (musicSuspended) {
            GameCore.resumeTune();
            musicSuspended = false;
            log("ResumeMusic()");
        }
    }

    /**
     * Stops the tune and backdates tuneStartTime so that checkMusicRestart sees it as finished 500
     * ms later and plays it again. Example: tuneLengthMs 30000 at time 100000 sets the start to
     * 70500, so elapsed passes 30000 at 100501. This only takes effect for looping tunes with a
     * positive length.
     */
    static void restartMusicTimer() {
        log("RestartMusic()");
        GameCore.stopTune();
        tuneStartTime = (GameCore.currentTime() + 500L - tuneLengthMs);
        musicSuspended = false;
    }

    static void playSfxOffset(int base, int modulo) {
        playSfx(base + SpriteEffects.randomInt(modulo));
    }

    static void drawSlots(GraphicsCanvas gc) {
        for (int i = 0; i < 7; i++) {
            // Each shown slot draws the shared frame sprite 132 and then its own icon, both using
            // page 1 while pressed and page 0 otherwise.
            int flags = slotFlags[i];
            if ((flags & 1) != 0) {
                int px = slotX[i];
                int py = slotY[i];
                int active = (flags & 2) != 0 ? 1 : 0;
                // The low byte of the id is the sprite index, so 0x10008A gives 138. Bit 0x100000
                // shifts the icon 72 px right and mirrors it (draw flag 512).
                int slotIndex = slotIds[i] & 0xFF;
                int offset = 0;
                int mirror = 0;
                if ((slotIds[i] & 0x100000) != 0) {
                    offset = 72;
                    mirror = 512;
                }
                spriteTable[132].drawPageAt(gc, px, py, active, 0);
                spriteTable[slotIndex].drawPageAt(gc, px + offset, py, active, mirror);
            }
        }
    }

    /**
     * Restarting takes two calls. One call finds that a looping tune has run past tuneLengthMs and
     * sets tuneNeedsRestart, and the next call restarts it from the beginning with the music
     * volume. A suspended tune is never flagged.
     */
    static void checkMusicRestart() {
        if (tuneNeedsRestart) {
            logValue("Restarting tune: ", currentTune);
            GameCore.stopTune();
            GameCore.playSoundLoop(currentTune);
            tuneStartTime = GameCore.currentTime();
            GameCore.setSoundVolume(currentTune, musicVolume);
            tuneNeedsRestart = false;
        }
        if (tuneLoops && (currentTune >= 0) && (tuneLengthMs > 0) && !musicSuspended) {
            long elapsed = GameCore.currentTime() - tuneStartTime;
            if (elapsed > tuneLengthMs) {
                log("Needs Restart");
                tuneNeedsRestart = true;
            }
        }
    }

    /**
     * currentTune -1 stops checkMusicRestart and setMusicVolume from acting on the old tune.
     */
    static void stopMusic() {
        GameCore.stopTune();
        tuneLoops = false;
        tuneNeedsRestart = false;
        currentTune = -1;
        if (stopAllSounds)
            GameCore.stopAllSounds();
    }

    /**
     * Uses contentHeight rather than the full screen height as the play area, and copies the size
     * and center into each class that draws, so they share one set of dimensions.
     */
    private void initScreenSize() {
        screenWidth2 = screenWidth;
        screenHeight2 = contentHeight;
        centerX = (screenWidth2 / 2);
        centerY = (screenHeight2 / 2);
        PageCache.setScreenSize(screenWidth2, screenHeight2);
        PageCache.resetClip();
        GameWorld.screenWidth = screenWidth2;
        GameWorld.screenHeight = screenHeight2;
        GameWorld.centerX = centerX;
        GameWorld.centerY = centerY;
        SpriteEffects.mapWidth = screenWidth2;
        SpriteEffects.mapHeight = screenHeight2;
        SpriteEffects.centerX = centerX;
        SpriteEffects.centerY = centerY;
        LevelMap.screenWidth = screenWidth2;
        LevelMap.screenHeight = screenHeight2;
        LevelMap.centerX = centerX;
        LevelMap.centerY = centerY;
        Level.screenWidth = screenWidth2;
        Level.screenHeight = screenHeight2;
        Level.centerX = centerX;
        Level.centerY = centerY;
        MenuScreen.screenWidth = screenWidth2;
        MenuScreen.screenHeight = screenHeight2;
        MenuScreen.centerX = centerX;
        MenuScreen.centerY = centerY;
    }

    static void clearSlot(int slot) {
        slotFlags[slot] = 0;
    }

    static void cacheResources() {
        GameCore.log(6, "cacheTheGamePals");
        // keepAlive is set before the long decode loop.
        if (preloadList != null) {
            GameCore.keepAlive = true;
            for (int i = 0; i < preloadList.length; i++) {
                PageCache.decodePixels(preloadList[i], 256, 256, 256, 256, -1,
                        0x000000);
            }
            preloadList = null;
        }
    }

    /**
     * Returns true once per finished tap on the slot: it clears bit 4, ends the pointer press so
     * the same touch cannot also register as a drag, and plays sound 24 as feedback.
     */
    static boolean consumeSlotTap(int slot) {
        if ((slotFlags[slot] & 4) != 0) {
            slotFlags[slot] &= ~4;
            pointerDown = false;
            playSfx(24);
            return true;
        }
        return false;
    }

    static void playSfx(int soundIndex) {
        // Indexes at or beyond soundNames are ignored, so a bad index plays nothing.
        if (soundIndex < GameWorld.soundNames.length) {
            log("PlaySFX( " + soundIndex + ": " + GameWorld.soundNames[soundIndex] + " )");
            GameCore.playSoundOnce(soundIndex);
            GameCore.setSoundVolume(soundIndex, sfxVolume);
        }
    }

    /**
     * All values are in KB. The peak is updated on each call, so it only reflects the moments when
     * this runs.
     */
    static String memoryStats() {
        J2MEProxy.noop();
        Runtime rt = Runtime.getRuntime();
        long total = rt.totalMemory() / 1024L;
        long free = rt.freeMemory() / 1024L;
        long used = (rt.totalMemory() - rt.freeMemory()) / 1024L;
        if (used > peakMemory)
            peakMemory = used;
        return "F:" + free + " U:" + used + " P:" + peakMemory + " T:" + total;
    }

    static void stopSfx(int soundIndex) {
        if (soundIndex < GameWorld.soundNames.length)
            GameCore.stopSound(soundIndex);
    }

    /**
     * Font group for the current screen: 0 in states 1, 5 and 6 and 3 otherwise. onPaint also uses
     * it to pick a 20 or 31 px bottom bar height.
     */
    static int currentSlotGroup() {
        return (screenState == 5) || (screenState == 6)
                || (screenState == 1) ? 0 : 3;
    }

    static void setMusicVolume(int volume) {
        musicVolume = volume;
        if (currentTune >= 0)
            GameCore.setSoundVolume(currentTune, musicVolume);
    }

    static void setSfxVolume(int volume) {
        sfxVolume = volume;
    }

    static void vibrateIfEnabled(int durationMs) {
        // Vibrates only when saveInts[2] is 1, the setting that initGameData turns on by default.
        if (saveInts[2] == 1)
            GameCore.vibrate(durationMs);
    }

    static void setPendingIndex(int index) {
        pendingIndex = index;
    }

    @Override
    public void onKeyPressed(int keyCode) {
        // Only key codes of zero or below are handled. -11 sets bit 1024 directly, and the others
        // go through mapKeyToAction. Actions 1 and 6 set bits 4 and 8, and actions 2 and 5 set
        // bits 1 and 2. Pressing one key of a pair clears the other, so both are never held
        // together.
        if (keyCode <= 0) {
            int mapped;
            switch (keyCode) {
                case -11:
                    keysHeld |= 1024;
                    mapped = keyCode;
                    break;
                default:
                    mapped = mapKeyToAction(keyCode);
            }
            switch (mapped) {
                case 1:
                    keysHeld &= ~8;
                    keysHeld |= 4;
                    break;
                case 2:
                    keysHeld &= ~2;
                    keysHeld |= 1;
                    break;
                case 5:
                    keysHeld &= ~1;
                    keysHeld |= 2;
                    break;
                case 6:
                    keysHeld &= ~4;
                    keysHeld |= 8;
                    break;
                case 8:
                    keysHeld |= 16;
            }
            // With holdKeyEvents the held set is copied and time-stamped, so readInput keeps the
            // key for up to 100 ms even if it is released first.
            if (BoxALMidlet.holdKeyEvents) {
                keysHeldDelayed = keysHeld;
                lastKeyEventTime = GameCore.currentTime();
            }
        }
    }

    @Override
    void onPaint(GraphicsCanvas gc) {
        try {
            // The shared graphics object is handed to the other classes only after boot state 0.
            if (screenState > 0) {
                GameWorld.graphics = gc;
                Level.graphics = gc;
                MenuScreen.graphics = gc;
            }
            // While suspended, only state 1 draws the pause screen and the normal frame is
            // skipped.
            if (transitionState > 0) {
                if (transitionState == 1)
                    GameWorld.drawPaused();
            } else {
                paintAll = false;
                switch (drawMode) {
                case 0:
                    drawTitleLogo(gc, false);
                    break;
                case 1:
                    drawTitleLogo(gc, false);
                    break;
                case 2:
                    drawFrame(gc);
                    break;
                case 6:
                    GameWorld.drawLoading(loadProgress);
                    break;
                case 7:
                    MenuScreen.paint(gc);
                    break;
                case 8:
                    LevelMap.paint(gc);
                    break;
                case 9:
                    Level.paint();
                    break;
                case 10:
                    Level.paint();
                    gc.setColor(0);
                    for (int i = -screenWidth2; i < screenHeight2; i += 2) {
                        gc.drawLine(0, i, screenWidth2, screenWidth2 + i);
                    }
                    MenuScreen.paint(gc);
                    break;
                case 11:
                    if (!showDemoButton || hasExitButton) {
                        drawTitleLogo(gc, true);
                    } else if (currentTime() - stateStartTime < 4000L) {
                        drawBackground(gc, 0xFFFFFF);
                        fontTable[currentSlotGroup()].drawString(gc, getWord(42), centerX,
                                centerY, screenWidth2 - 10, 3);
                    } else {
                        drawTitleLogo(gc, true);
                    }
                }
                // Soft-button labels are drawn and hit-tested during paint. A tap on one goes
                // through onSoftKeyPressed, and readInput reports it as a key press on the next
                // frame.
                if (screenState != 0) {
                    drawSlots(gc);
                    int fontGroup = currentSlotGroup();
                    int buttonOffset = fontGroup == 0 ? 20 : 31;
                    // Example: screenHeight2 320 in font group 0 puts the labels at y 300, and a
                    // tap from there to the bottom edge counts.
                    buttonY = (screenHeight2 - buttonOffset);
                    int leftX = (screenWidth2 / 3);
                    // The right label sits 2 px from the right edge: on a 240 px screen a 40 px
                    // label starts at x 198.
                    int rightX = screenWidth2 - 2 - rightButtonWidth;
                    gc.setClip(0, 0, screenWidth2, screenHeight2);
                    if (leftButtonWord != -1) {
                        drawText(gc, leftButtonData, 2, buttonY, fontGroup,
                                20);
                        if (hitTestAndConsume(2, buttonY,
                                2 + leftButtonWidth, screenHeight2)) {
                            onSoftKeyPressed(false);
                        }
                    }
                    if (rightButtonWord != -1) {
                        drawText(gc, rightButtonData, rightX, buttonY,
                                fontGroup, 20);
                        if (hitTestAndConsume(rightX, buttonY, rightX
                                + rightButtonWidth, screenHeight2)) {
                            onSoftKeyPressed(true);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // A paint failure is recorded in lastError, and the held keys are cleared so the next
            // frames do not act on a stuck key.
            lastError = e;
            keysHeld = 0;
        }
    }

    void drawTitleLogo(GraphicsCanvas gc, boolean forceRedraw) {
        // The logo is centered; subtraction binds tighter than the shift, so a 240 px wide screen
        // and a 100 px logo give x = 140 >> 1 = 70. With no logo loaded only the background is
        // drawn.
        drawBackground(gc, 0xFFFFFFFF);
        if (logoImage != null)
            gc.drawImage(logoImage, screenWidth2 - logoWidth >> 1, screenHeight2
                    - logoHeight >> 1, 20);
    }

    @Override
    void onSoftKeyPressed(boolean softRight) {
        if (softRight)
            softRightPressed = true;
        else
            softLeftPressed = true;
    }

    @Override
    void onSuspend() {
        System.out.println("suspend");
        // Pausing happens only while the game is not already paused and has reached the menu or a
        // later state. The buttons are saved and hidden, non-MIDI sounds are stopped and key state
        // is cleared, so nothing stays held while the pause screen is shown.
        if ((transitionState == 0) && (screenState >= 2)) {
            closeStream();
            suspendMusic();
            for (int i = 0; i < GameWorld.soundNames.length; i++) {
                if (!GameWorld.soundIsMidi[i])
                    GameCore.stopSound(i);
            }
            transitionState = 1;
            suspendTime = GameCore.currentTime();
            savedLeftButton = leftButtonWord;
            savedRightButton = rightButtonWord;
            setButtons(-1, -1, 0);
            keysHeld = 0;
            keysPressed = 0;
            keysCurrent = 0;
        }
    }

    String getLocalizedLabel(String key) {
        String result;
        String s = getText(key);
        if ((s != null) && (s.length() > 0)) {
            // Decode \\uXXXX escapes in place
            if (s.indexOf("\\u") >= 0) {
                StringBuffer text = new StringBuffer(s);
                char[] hexDigits = new char[4];
                int i = 0;
                do
                    if ((text.charAt(i) == '\\') && (text.charAt(i + 1) == 'u')) {
                        int pos = i + 2;
                        text.getChars(pos, pos + 4, hexDigits, 0);
                        char c = (char) Integer.parseInt(new String(hexDigits), 16);
                        text.setCharAt(i, c);
                        text.delete(i + 1, pos + 4);
                    }
                while ((++i) < text.length());
                s = text.toString();
            }
            // Truncation runs after decoding, so the 12 characters count decoded characters.
            if (s.length() > 12) {
                s = s.substring(0, 12);
            }
            result = s;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    protected void onKeyReleased(int keyCode) {
        // Mirrors onKeyPressed: each release clears only the bit its key set.
        if (keyCode <= 0) {
            int mapped;
            switch (keyCode) {
                case -11:
                    keysHeld &= ~1024;
                    mapped = keyCode;
                    break;
                default:
                    mapped = mapKeyToAction(keyCode);
            }
            switch (mapped) {
                case 1:
                    keysHeld &= ~4;
                    break;
                case 2:
                    keysHeld &= ~1;
                    break;
                case 5:
                    keysHeld &= ~2;
                    break;
                case 6:
                    keysHeld &= ~8;
                    break;
                case 8:
                    keysHeld &= ~16;
            }
        }
    }

    /**
     * Stores the label words and encodes and measures them with the font of the current screen's
     * group. For that reason callers set screenState before calling this, as changeState does. -1
     * leaves a side empty with width 0.
     */
    void setButtons(int leftWord, int rightWord, int unused) {
        leftButtonWord = leftWord;
        rightButtonWord = rightWord;
        paintAll = true;
        leftButtonData = null;
        rightButtonData = null;
        leftButtonWidth = 0;
        rightButtonWidth = 0;
        BitmapFont font = fontTable[currentSlotGroup()];
        if (leftWord != -1) {
            leftButtonData = font.encodeString(getWord(leftWord));
            leftButtonWidth = font.measureWidth(leftButtonData);
        }
        if (rightWord != -1) {
            rightButtonData = font.encodeString(getWord(rightWord));
            rightButtonWidth = font.measureWidth(rightButtonData);
        }
    }

    @Override
    void onSoftKeyReleased(boolean softRight) {
    }

    @Override
    public void onFrame() {
        try {
            readInput();
            updateSlots();
            // While the pause screen is up, any new key or a tap anywhere resumes play. The pause
            // length is added to pausedTotal, the saved buttons are restored and the music timer
            // is set to restart the tune.
            if (transitionState > 0) {
                boolean pausedTap = hitTestAndConsume(0, 0, screenWidth2, screenHeight2);
                if ((keysPressed != 0) || pausedTap) {
                    pausedTotal += GameCore.currentTime() - suspendTime;
                    transitionState = 0;
                    setButtons(savedLeftButton, savedRightButton, -1);
                    paintAll = true;
                    restartMusicTimer();
                }
            } else {
                // Example: if the game was paused for 5000 ms, a currentTime() of 20000 gives
                // gameTime 15000, and frameDelta is the gap from the previous gameTime.
                long gameTime = GameCore.currentTime() - pausedTotal;
                long prevTime = frameTime;
                frameTime = gameTime;
                frameDelta = (int) (gameTime - prevTime);
                try {
                    // Music failures are ignored so that they cannot stop the state update.
                    checkMusicRestart();
                } catch (Exception ie) {
                }
                switch (screenState) {
                case 0:
                    runLoadSequence();
                    break;
                case 1:
                    // The screen ends after 4 s when the demo button is off or an exit button
                    // exists, and otherwise after 8 s.
                    if ((currentTime() - stateStartTime >= 4000L)) {
                        if (!showDemoButton || hasExitButton) {
                            startPlaying();
                        } else if ((currentTime() - stateStartTime >= 8000L)) {
                            startPlaying();
                        }
                    }
                    if (hasExitButton) {
                        // Soft-left opens buttonUrl and ends. Soft-right either ends at once or,
                        // in the 8 s case, jumps the clock to the 4 s mark.
                        if ((keysPressed & 0x200) != 0) {
                            GameCore.trySetText(buttonUrl);
                            startPlaying();
                        }
                        if ((keysPressed & 0x400) != 0) {
                            if (!showDemoButton || hasExitButton) {
                                startPlaying();
                            } else if ((currentTime() - stateStartTime < 4000L)) {
                                stateStartTime = (currentTime() - 4000L);
                            } else {
                                startPlaying();
                            }
                        }
                    }
                    break;
                case 2:
                case 6:
                    MenuScreen.update();
                    break;
                case 3:
                    LevelMap.updateState();
                    break;
                case 4:
                    // Level loading runs one step per frame. Step 0 preloads and step 1 sets up
                    // the level and counts its load steps. The default steps then load one piece
                    // each until stepIndex reaches loadTotal.
                    switch (stepIndex) {
                        case 0:
                            cacheResources();
                            GameCore.keepAlive = true;
                            GameWorld.preload();
                            Level.preload();
                            stepIndex++;
                            break;
                        case 1:
                            stopMusic();
                            Level.loadLevel();
                            GameWorld.resetScene();
                            GameWorld.loadResourceSet(ResourceSets.levelSet, 0);
                            GameWorld.startLoading();
                            // stepIndex is 1 here, so loadTotal is one more than the count.
                            // Example: a count of 10 gives loadTotal 11, so stepIndex runs from 2
                            // to 11 over ten load frames.
                            loadTotal = (stepIndex + GameWorld.countLoadSteps());
                            stepIndex++;
                            break;
                        default:
                            {
                                long loadMark = GameCore.currentTime();
                                // The loop body runs exactly once per frame, because loadDone is
                                // false after the first pass.
                                for (boolean loadDone = true; loadDone; loadDone = false) {
                                    GameWorld.loadNextStep();
                                    // Progress uses 256 as full. Example: stepIndex 2 of loadTotal
                                    // 11 gives 512 / 11 = 46.
                                    loadProgress = (stepIndex << 8)
                                            / loadTotal;
                                    if (stepIndex >= loadTotal) {
                                        GameCore.closeStream();
                                        Level.initLevel();
                                        Level.startLevel();
                                        // Entering state 5 starts the level; the streams are
                                        // closed and keepAlive is cleared once loading ends.
                                        switchState(5);
                                        GameCore.keepAlive = false;
                                        GameCore.closeStream();
                                        GameWorld.finishLevelLoad();
                                        GameWorld.finishLoad();
                                    }
                                    stepIndex++;
                                }
                                break;
                            }
                    }
                    break;
                case 5:
                    Level.update();
                    break;
                case 7:
                    // State 7 opens buttonUrl and then ends through startPlaying.
                    GameCore.trySetText(buttonUrl);
                    startPlaying();
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            lastError = e;
            keysHeld = 0;
        }
    }

    @Override
    protected void onPointerDown(int state) {
        // Starts a press at the current pointer position and sets the drag delta to zero.
        pointerDown = true;
        dragStartX = lastPointerX;
        dragStartY = lastPointerY;
        dragDx = 0;
        dragDy = 0;
        if (pointerDown) {
            pointerX = lastPointerX;
            pointerY = lastPointerY;
            long currentTime = GameCore.currentTime();
            // A press within 500 ms of the previous one counts as a double tap. tapTimer 2 lets
            // the tap wait two readInput calls for a hit test to claim it.
            doubleTapFlag = currentTime - lastTapTime <= 500L;
            lastTapTime = currentTime;
            tapTimer = 2;
        }
    }

    @Override
    void onResume(boolean wasPaused) {
        System.out.println("resume");
        // While the pause screen is up, the music is restarted later when onFrame leaves the pause
        // instead.
        if (transitionState == 0) {
            restartMusicTimer();
        }
    }

    void changeState(int stateIndex, int prevState) {
        // stepIndex is reset here so multi-step states start from step 0, and drawMode is chosen
        // for the new state.
        screenState = stateIndex;
        stepIndex = 0;
        switch (stateIndex) {
        case 1:
            // With an exit button, the left label is word 6 or word 26 depending on showDemoButton
            // and the right is word 2. Otherwise no buttons are shown. stateStartTime starts the
            // timers used in onFrame and onPaint.
            loadLogo();
            if (hasExitButton) {
                if (showDemoButton) {
                    setButtons(6, 2, 0);
                } else {
                    setButtons(26, 2, 0);
                }
            } else {
                if (showDemoButton) {
                    setButtons(-1, -1, 0);
                } else {
                    setButtons(-1, -1, 0);
                }
            }
            stateStartTime = currentTime();
            drawMode = 11;
            break;
        case 2:
            // lowerY is three quarters of the height. Example: 320 gives 160 + 80 = 240.
            GameWorld.lowerY = ((screenHeight2 >> 1) + (screenHeight2 >> 2));
            // The menu gets mode 3 when coming back from the map, and mode 0 otherwise.
            MenuScreen.enterScreen(prevState == 3 ? 3 : 0);
            drawMode = 7;
            break;
        case 3:
            drawMode = 6;
            GameWorld.setSelection(-1, -1);
            stopMusic();
            // LevelMap.init gets 0 when the map opens from the menu, and 1 from anywhere else.
            LevelMap.init(prevState == 2 ? 0 : 1);
            break;
        case 4:
            setButtons(-1, -1, -1);
            loadProgress = 0;
            drawMode = 6;
            break;
        case 5:
            // Playing resets a saved menu index, hides the buttons and resumes music suspended by
            // the paused menu.
            MenuScreen.savedIndices[1] = 0;
            setButtons(-1, -1, -1);
            Level.enter();
            resumeMusic();
            Level.resume();
            drawMode = 9;
            break;
        case 6:
            // State 6 pauses the level and music and shows the menu over the hatched level from
            // drawMode 10.
            suspendMusic();
            Level.pause();
            MenuScreen.enterScreen(2);
            drawMode = 10;
            break;
        }
    }

    void drawFrame(GraphicsCanvas gc) {
        if (titleSprite != null) {
            // The title sprite is drawn over a filled background only while it is loaded;
            // exitState clears it when boot ends.
            SpriteEffects.drawFilled(gc, 0, screenHeight2, 0x35C3FF, 0x1B036E);
            titleSprite.drawPage(gc, centerX, centerY, 3);
        }
        animFrameCounter++;
        animTimer = GameCore.currentTime();
        // The spinner sits 24 px in from the bottom-right corner, and animFrameCounter moves it on
        // one step per paint.
        int cx = screenWidth2 - 24;
        int cy = screenHeight2 - 24;
        drawSpinner(gc, cx, cy, animFrameCounter, 20);
    }

    /**
     * Three 45-degree wedges turn back 45 degrees per frame, completing a full turn every 8
     * frames. frame = 1 starts the wedges at -45, 0 and 45 degrees.
     */
    void drawSpinner(GraphicsCanvas gc, int cx, int cy, int frame, int size) {
        gc.setColor(0xD6D06F);
        // A disc one pixel larger on each side forms the outer ring around the dark base disc; the
        // wedges are inset one pixel inside the base.
        gc.fillArc(cx - 1, cy - 1, size + 2, size + 2, 0, 360);
        gc.setColor(0x3B0724);
        gc.fillArc(cx, cy, size, size, 0, 360);
        gc.setColor(0xD6D06F);
        gc.fillArc(cx + 1, cy + 1, size - 2, size - 2, -frame * 45, 45);
        gc.setColor(0xA39D54);
        gc.fillArc(cx + 1, cy + 1, size - 2, size - 2, -frame * 45 + 45, 45);
        gc.setColor(0x706C3B);
        gc.fillArc(cx + 1, cy + 1, size - 2, size - 2, -frame * 45 + 90, 45);
    }

    /**
     * Runs boot steps in time slices. Each call runs steps from stepIndex until 200 ms have
     * passed, step 6 ends the slice or loading finishes, and the next frame continues where it
     * stopped. This keeps frames and the spinner going during a long load.
     */
    public void runLoadSequence() {
        long sliceStart = System.currentTimeMillis();
        running = true;
        do {
            switch (stepIndex) {
                case 0:
                    PageCache.initResources("/res.dat");
                    loadLogo();
                    drawMode = 1;
                    // stateStartTime starts the 4 s logo wait that step 6 checks.
                    stateStartTime = currentTime();
                    GameCore.keepAlive = true;
                    break;
                case 1:
                    MenuScreen.attachGame(this);
                    break;
                case 2:
                    LevelMap.setGame(this);
                    break;
                case 3:
                    GameWorld.attach(this);
                    break;
                case 4:
                    Level.attachGame(this);
                    break;
                case 5:
                    SpriteEffects.initQueues(this);
                    titleSprite = PageCache.openPage(126);
                    titleSprite.finishLoad();
                    break;
                case 6:
                    long now = currentTime();
                    // Step 6 waits until 4 s have passed or a key bit in the 0x20210 mask, such as
                    // soft-left 0x200, is pressed. Then it drops the logo and switches to the
                    // spinner frame.
                    if ((now - stateStartTime < 4000L)
                            && ((keysPressed & 0x20210) == 0)) {
                        // Undoes the stepIndex increment at the end of the loop so that step 6
                        // runs again on the next call.
                        stepIndex -= 1;
                    } else {
                        unloadLogo();
                        drawMode = 2;
                        stateStartTime = now;
                    }
                    // Step 6 always ends the slice, so the screen is redrawn between checks.
                    running = false;
                    break;
                case 7:
                    loadAppProperties();
                    // initGameData must run before loadSaveData, because loading only overwrites
                    // the defaults it sets.
                    initGameData();
                    loadSaveData();
                    break;
                case 8:
                    GameWorld.loadFonts();
                    break;
                case 9:
                    initSounds();
                    initStage = 1;
                    soundReady = false;
                    paintAll = true;
                    transitionState = 0;
                    enterGameplay();
                    break;
                case 10:
                    GameWorld.loadFirstPart();
                    break;
                case 11:
                    GameWorld.loadSecondPart();
                    break;
                case 12:
                    GameWorld.loadThirdPart();
                    break;
                case 13:
                    GameWorld.loadFourthPart();
                    break;
                default:
                    GameWorld.loadNextStep();
                    loadTick += 1;
                    // Example: loadTotal 8 and loadTick 2 give 512 / 8 = 64 of 256. When loadTick
                    // reaches loadTotal, the sequence ends and the menu opens.
                    loadProgress = (loadTick << 8) / loadTotal;
                    if (loadTick >= loadTotal) {
                        running = false;
                        closeStream();
                        switchState(2);
                        GameCore.keepAlive = false;
                        GameCore.closeStream();
                        GameWorld.finishLoad();
                    }
                    break;
            }
            // Increments after every step, including the last one before a state change.
            stepIndex += 1;
            if (running) {
                long deltaMs = System.currentTimeMillis() - sliceStart;
                if (deltaMs > 200L)
                    running = false;
            }
        } while (running);
    }

    void loadAppProperties() {
        vendorName = getText("MIDlet-Vendor");
        appName = getText("MIDlet-Name");
        appVersion = "v" + getText("MIDlet-Version");
        chosenLanguage = detectLanguage();
        try {
            // C2M-BuySetup turns on the menu and exit buttons when its lower-case value contains
            // "menu" or "exit". loadLanguage turns both off again when no URL is set.
            String str2 = getText("C2M-BuySetup").toLowerCase();
            if (str2.indexOf("menu") != -1) {
                hasMenuButton = true;
            } else {
                hasMenuButton = false;
            }
            if (str2.indexOf("exit") != -1) {
                hasExitButton = true;
            } else {
                hasExitButton = false;
            }
        } catch (Exception ie) {
            // no-op
        }
        try {
            demoFlag = getText("C2M-Demo");
            // showDemoButton turns off when the trimmed C2M-Demo value has this exact hash; any
            // other value leaves it on.
            int hc = demoFlag.trim().hashCode();
            if (hc == -617740400)
                showDemoButton = false;
        } catch (Exception e) {
            GameCore.log(6, "loadAppProperties()" + e);
        }
        if (showDemoButton) {
        }
        String platform = J2MEProxy.getSystemProperty("microedition.platform");
        String upperCase = platform.toUpperCase();
        log("platform = " + upperCase);
        if (upperCase != null) {
            // On a platform string containing JAVASDK, pointerYOffset is set to 56.
            if (upperCase.indexOf("JAVASDK") >= 0) {
                pointerYOffset = 56;
            }
        }
    }

    void loadLogo() {
        String name = passThrough("/C2M_logo.png");
        try {
            // If the image fails to load, logoImage is null and drawTitleLogo draws only the
            // background.
            logoImage = Image.loadResource(name);
            logoWidth = logoImage.getWidth();
            logoHeight = logoImage.getHeight();
        } catch (Throwable e) {
            logoImage = null;
        }
    }

    void unloadLogo() {
        logoImage = null;
    }

    void loadLanguage(int langIndex) {
        initBabble("/language", null, langIndex);
        setPendingIndex(langIndex);
        // The URL and label properties are looked up by the locale code, with the key name plus
        // the code as the property name. Without a URL, both buttons that would use it are turned
        // off.
        buttonUrl = getText("C2M-URL-" + localeCodes[langIndex]);
        if ((buttonUrl == null) || (buttonUrl.length() == 0)) {
            hasMenuButton = false;
            hasExitButton = false;
        }
        buttonLabel = getLocalizedLabel("C2M-Label-" + localeCodes[langIndex]);
        // When no label property is given, the label falls back to word 27 with the demo button on
        // and word 26 without it.
        if (buttonLabel == null) {
            buttonLabel = getWord(showDemoButton ? 27 : 26);
        }
    }

    void startPlaying() {
        // Ends the app: the MIDlet is paused and then destroyed, after setting state 1 and
        // hintTimer.
        screenState = 1;
        hintTimer = 3;
        BoxALMidlet.instance.pause();
        destroyMidlet();
    }

    void readInput() {
        // Rising edges are keys held now but not in the previous frame. The delayed copy from
        // onKeyPressed is dropped 100 ms after the last key event.
        keysCurrent = (keysHeld | keysHeldDelayed);
        int newKeys = ((keysHeld | keysHeldDelayed) & ~keysPrev);
        keysPressed = newKeys;
        keysPrev = (keysHeld | keysHeldDelayed);
        if (GameCore.currentTime() - lastKeyEventTime > 100L) {
            keysHeldDelayed = 0;
        }
        // Soft keys arrive from onSoftKeyPressed and are reported as one-frame presses on bits
        // 0x200 (left) and 0x400 (right).
        if (softLeftPressed)
            keysPressed |= 0x200;
        if (softRightPressed)
            keysPressed |= 0x400;
        softLeftPressed = false;
        softRightPressed = false;
        // A double press is the same set of new keys again within the delay, which is 400 ms
        // unless doublePressDelay is set to something other than -999. It sets 0x1000000 in
        // keysPressed, and keysCurrent keeps that bit while exactly those keys stay held.
        if (newKeys != 0) {
            int delay = BoxALMidlet.doublePressDelay != -999 ? BoxALMidlet.doublePressDelay : 400;
            if ((newKeys == lastNewKeys)
                    && (GameCore.currentTime() - lastKeyTime < delay)) {
                keysPressed |= 0x1000000;
                keyRepeating = true;
            } else
                lastNewKeys = newKeys;
            lastKeyTime = GameCore.currentTime();
        }
        if ((keyRepeating) && (keysCurrent == lastNewKeys))
            keysCurrent |= 0x1000000;
        else {
            keyRepeating = false;
        }
        updatePointerTrack();
    }

    void resetKeys() {
        // Clears held keys and ends any pointer press, dropping the drag delta.
        keysHeld = 0;
        clearKeys();
    }

    void clearKeys() {
        onPointerUp(0);
    }

    void updatePointerTrack() {
        // An unclaimed tap expires when tapTimer runs out, so it cannot trigger a button in a
        // later frame.
        if (tapTimer > 0) {
            tapTimer--;
            if (tapTimer == 0) {
                pointerY = -1;
                pointerX = -1;
            }
        }
        if ((pointerDown) || (pointerTracking)) {
            // The drag delta accumulates until onPointerUp resets it.
            dragDx += lastPointerX - dragStartX;
            dragStartX = lastPointerX;
            dragDy += lastPointerY - dragStartY;
            dragStartY = lastPointerY;
        }
    }

    @Override
    protected void onPointerUp(int w) {
        // Ends the press so isPointerInside fails and updateSlots turns a held slot press into a
        // finished tap, and resets the drag delta.
        pointerDown = false;
        currentTime();
        dragDx = 0;
        dragDy = 0;
    }

    void switchState(int target) {
        // screenState is read before changeState overwrites it, so exitState gets the old state
        // and changeState gets it as prevState.
        exitState(screenState);
        changeState(target, screenState);
    }

    void exitState(int currentState) {
        // Frees what the old state held: the logo and title sprite after boot, the menu lists, or
        // the map.
        switch (currentState) {
        case 0:
            unloadLogo();
            titleSprite = null;
            break;
        case 2:
            MenuScreen.clearLists();
            break;
        case 3:
            LevelMap.dispose();
            break;
        }
    }
}
