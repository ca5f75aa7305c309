/*
 * Runs the game's frame loop and turns platform canvas events into calls on the GameCore engine
 * held in the static game field. The constructor starts run() either on its own thread or through
 * callSerially. Each pass of run() advances the game with onFrame, repaints through pollPlatform,
 * and sleeps so that a pass lasts about frameDelay milliseconds. onPaint handles long paint gaps,
 * shows a reorientation message when the screen shape is wrong, and can double every pixel. Key
 * and pointer callbacks feed the engine and the shared static bit masks, while pauseGame and
 * resumeGame keep GameCore.elapsedTime in step across hides, paint gaps and reorientation. Most of
 * this state sits in static fields shared by the loop and the callbacks.
 */
package unnamed;

public class BoxALCanvas extends ScreenCanvas implements Runnable {
    /**
     * Thread that owns the loop; run() stops when the thread running it is no longer this one, and
     * finishMainThread sets it to null.
     */
    static Thread mainThread;
    /**
     * Milliseconds spent in the last pass of run() before its sleep, measured from the previous
     * wake-up.
     */
    static long frameDuration;
    /**
     * Milliseconds the last sleep in run() actually took.
     */
    static long sleepDuration;
    /**
     * isCurrent() result from the previous pass, used to spot the canvas gaining or losing the
     * screen when pauseWhenNotCurrent is set.
     */
    static boolean wasCurrent;
    /**
     * Cleared to stop the loop; while false, run() skips pollPlatform and, on leaving, destroys
     * the game instead of scheduling another pass.
     */
    static boolean running = true;
    /**
     * Set by the first correctly oriented paint or by prepareDisplay; run() calls initEngine only
     * after this and the first paint have both happened.
     */
    static boolean displayReady = false;
    static BoxALCanvas instance = null;
    static Display display = null;
    /**
     * True until run() first sees a game, at which point game.onInit() supplies frameDelay.
     */
    static boolean frameDelayPending = true;
    /**
     * Target milliseconds per loop pass; 45 until onInit replaces it.
     */
    static long frameDelay = 45;
    /**
     * Lower bound on each computed sleep, so in the non-fixed mode the loop yields for at least 3
     * ms even when a pass overruns.
     */
    static int minSleep = 3;
    static boolean reservedFlag = false;
    static int reservedInterval = 2000;
    /**
     * Wake-up time of the last pass; -9999 means no pass has finished yet, which resumeGame
     * checks.
     */
    static long lastFrameTime = -9999;
    static boolean reservedState = false;
    static String exitUrl = null;
    static GameCore game = null;
    /**
     * True while onPaint shows the reorientation message; key input and onFrame are skipped
     * meanwhile.
     */
    static boolean reorientRequired = false;
    /**
     * Value of reorientRequired at the previous paint, so that pause and resume happen only on the
     * transitions.
     */
    static boolean wasReorienting = reorientRequired;
    /**
     * The first paint only measures the screen and lays it out; nothing is drawn on it.
     */
    static boolean firstPaint = true;
    /**
     * Time of the last paint, for the paint-gap check; -1 means none yet.
     */
    static long lastPaintTime = -1;
    static boolean loadKeyMapDone = false;
    static boolean started;
    /**
     * Image the game draws into when doublePixels is set, before onPaint doubles it onto the
     * canvas.
     */
    static Image scaleBuffer;
    /**
     * Time pauseGame last ran; resumeGame adds the time since then to elapsedTime.
     */
    static long pauseTime = -9999;
    /**
     * Set when resumeGame makes this canvas current, so showNotify can ignore a show that arrives
     * within 2 * frameDelay of it.
     */
    static long lastShowTime = -1;
    /**
     * Copied from getState() on each pass once a game exists.
     */
    static int cpuLoad = 0;
    /**
     * softKeyBits holds soft-key masks set on press and cleared on release. numericKeyBits holds
     * bit n while digit key n is down. pressedKeyBits only gains bits in this class.
     */
    static int softKeyBits = 0;
    static int numericKeyBits = 0;
    static int pressedKeyBits = 0;
    /**
     * Row of keyMapTable for loadKeyMap; 4567 selects no row, and it is the same value
     * detectDevice returns when no device rule matches.
     */
    static int modelId = 4567;
    /**
     * Ten rows of platform key codes indexed by modelId; detectDevice's results 0 to 9 each pick
     * one of them.
     */
    public static final int[][] keyMapTable = {{0, -1, -2, -21, -22, -5, -6, 0, -20}, {0, -1, -3, -6, -7, -4, -2, 0, -5}, {0, -1, -3, -7, -6, -4, -2, 0, -5}, {0, -1, -3, -202, -203, -4, -2, 0, -5}, {0, -59, -61, -1, -4, -62, -60, 0, -26}, {0, 1, 2, 21, 22, 5, 6, 0, 20}, {0, 1, 2, 21, 22, 5, 6, 0, 8}, {0, -1, -2, -21, -22, -5, -6, 0, -8}, {0, -1, -3, 105, 106, -4, -2, 0, -5}, {0, -1, -3, -7, -8, -4, -2, 0, -5}};
    /**
     * Set by pauseGame only when a game exists, and cleared by resumeGame after game.onResume.
     */
    boolean gamePaused = false;

    /**
     * Enters full-screen mode unless skipFullScreen is set, then starts the loop: normally on a
     * new Main Thread, otherwise as one run() pass queued by callSerially, which run() queues
     * again after each pass. instance is assigned after the loop has started.
     */
    public BoxALCanvas() {
        super(false);
        if (!BoxALMidlet.skipFullScreen) {
            setFullScreenMode(true);
        }
        if (!BoxALMidlet.useCallSerially) {
            startMainThread();
        } else {
            getDisplay().callSerially(this);
        }
        GameCore.log(2, "mainthread.start();");
        instance = this;
    }

    /**
     * The display is ready at once unless orientation is checked without a locked width; in that
     * case onPaint marks it ready on the first paint with the correct orientation.
     */
    static void prepareDisplay() {
        displayReady = true;
        if (BoxALMidlet.checkOrientation && !BoxALMidlet.lockScreenWidth) {
            displayReady = false;
        }
    }

    /**
     * Fetches the Display for the midlet on first use and caches it.
     */
    static Display getDisplay() {
        if (display == null) {
            display = Display.getInstance(BoxALMidlet.instance);
        }
        return display;
    }

    /**
     * Creates the canvas and makes it current only once; later calls do nothing while instance is
     * set.
     */
    static void initBoxALCanvas() {
        if (instance == null) {
            GameCore.log(2, "initBoxALCanvas");
            instance = new BoxALCanvas();
            Display.getInstance(BoxALMidlet.instance).setCurrent(instance);
        }
    }

    /**
     * The mask is 8192|16 (8208) for the right soft key and 128|8 (136) for the left. Because
     * invert is always false, the XOR simply equals softRight. The bits go into both softKeyBits
     * and pressedKeyBits, but releaseSoftKey clears them only from softKeyBits.
     */
    private void pressSoftKey(boolean softRight) {
        if (game != null) {
            game.onSoftKeyPressed(softRight);
            int maskBits = softRight ? 8192 : 128;
            boolean invert = false;
            if (softRight ^ invert) {
                maskBits |= 16;
            } else {
                maskBits |= 8;
            }
            softKeyBits |= maskBits;
            pressedKeyBits = maskBits | pressedKeyBits;
        }
    }

    /**
     * Clearing mainThread makes any loop pass still running stop at its thread check. The exit URL
     * is opened only when openUrlOnExit is set, volumeLevel is 1 and a URL exists, and any
     * exception from platformRequest is ignored.
     */
    static void finishMainThread() {
        mainThread = null;
        if (BoxALMidlet.openUrlOnExit && BoxALMidlet.volumeLevel == 1 && exitUrl != null) {
            try {
                BoxALMidlet.instance.platformRequest(exitUrl);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Without a custom map, keyMap becomes keyMapTable[modelId], and with the default modelId of
     * 4567 the existing keyMap is kept. For example, modelId 1 selects the row whose entries 3 and
     * 4 are -6 and -7.
     */
    static void loadKeyMap() {
        if (!BoxALMidlet.hasCustomKeyMap) {
            if (modelId != 4567) {
                GameCore.keyMap = keyMapTable[modelId];
            }
        } else {
            // Custom maps are built from column 0 (keyMap, keyMapAlt) and column 1 (keyMapAlt2) of
            // customKeyCodes. keyMap keeps 0 at entries 0 and 7, the same layout as keyMapTable
            // rows.
            GameCore.keyMap = new int[]{0, BoxALMidlet.customKeyCodes[3][0], BoxALMidlet.customKeyCodes[5][0], BoxALMidlet.customKeyCodes[0][0], BoxALMidlet.customKeyCodes[1][0], BoxALMidlet.customKeyCodes[6][0], BoxALMidlet.customKeyCodes[4][0], 0, BoxALMidlet.customKeyCodes[2][0]};
            // Both alternate maps take rows 17, 7 to 16 and then 18, in that order, for 12 entries
            // each.
            GameCore.keyMapAlt = new int[]{BoxALMidlet.customKeyCodes[17][0], BoxALMidlet.customKeyCodes[7][0], BoxALMidlet.customKeyCodes[8][0], BoxALMidlet.customKeyCodes[9][0], BoxALMidlet.customKeyCodes[10][0], BoxALMidlet.customKeyCodes[11][0], BoxALMidlet.customKeyCodes[12][0], BoxALMidlet.customKeyCodes[13][0], BoxALMidlet.customKeyCodes[14][0], BoxALMidlet.customKeyCodes[15][0], BoxALMidlet.customKeyCodes[16][0], BoxALMidlet.customKeyCodes[18][0]};
            GameCore.keyMapAlt2 = new int[]{BoxALMidlet.customKeyCodes[17][1], BoxALMidlet.customKeyCodes[7][1], BoxALMidlet.customKeyCodes[8][1], BoxALMidlet.customKeyCodes[9][1], BoxALMidlet.customKeyCodes[10][1], BoxALMidlet.customKeyCodes[11][1], BoxALMidlet.customKeyCodes[12][1], BoxALMidlet.customKeyCodes[13][1], BoxALMidlet.customKeyCodes[14][1], BoxALMidlet.customKeyCodes[15][1], BoxALMidlet.customKeyCodes[16][1], BoxALMidlet.customKeyCodes[18][1]};
        }
    }

    /**
     * Ignored while the reorientation message is up or before a game exists. Mapped codes -6 and
     * -7 become the left and right soft keys; every other key goes to game.onKeyPressed and sets
     * its action bit in pressedKeyBits.
     */
    @Override
    protected void dispatchKeyPressed(int keyCode) {
        if (!reorientRequired) {
            if (game != null) {
                int mappedKey = GameCore.mapKey(keyCode);
                GameCore.log(2, "protected void keyPressed(" + keyCode + ");");
                if (mappedKey == -6) {
                    pressSoftKey(false);
                } else if (mappedKey == -7) {
                    pressSoftKey(true);
                } else {
                    if ((mappedKey >= 48) && (mappedKey <= 57)) {
                        // Digits 48 to 57 set bit key-48, so pressing 5 (code 53) sets bit 5,
                        // value 32.
                        numericKeyBits |= 1 << mappedKey - 48;
                    }
                    game.onKeyPressed(mappedKey);
                    pressedKeyBits = 1 << GameCore.mapKeyToAction(mappedKey) | pressedKeyBits;
                }
            }
        }
    }

    @Override
    protected void sizeChanged(int w, int h) {
        if (game == null) {
        }
    }

    /**
     * Works in this order: paint-gap check, first-paint measuring, a blank screen before the
     * engine exists, the orientation check, then either the reorientation message or the game
     * frame. messageX serves both as the flag for a wrong orientation and as the text's x offset
     * of 4.
     */
    @Override
    public void onPaint(GraphicsCanvas canvas) {
        if (BoxALMidlet.pauseOnPaintGap) {
            // A gap between paints longer than the threshold is treated as a hide and show. The
            // gap is stored in hiddenTime first so the resume can account for it.
            if (lastPaintTime != -1L) {
                int elapsed = (int) (System.currentTimeMillis() - lastPaintTime);
                if (elapsed > BoxALMidlet.paintGapThreshold) {
                    GameCore.hiddenTime = elapsed;
                    pauseGame();
                    // resumeGame(false) keeps hiddenTime as it was just set instead of recomputing
                    // it from lastFrameTime.
                    resumeGame(false);
                }
            }
            lastPaintTime = System.currentTimeMillis();
        }
        if (firstPaint) {
            firstPaint = false;
            // sizeFromClip takes the screen size from the clip of the first paint instead of
            // keeping GameCore's values.
            if (BoxALMidlet.sizeFromClip) {
                GameCore.screenHeight = canvas.getClipHeight();
                GameCore.screenWidth = canvas.getClipWidth();
                GameCore.log(5, "screen size from clip, " + GameCore.screenWidth + "," + GameCore.screenHeight);
            }
            GameCore.updateLayout();
            return;
        }
        // While no game exists and orientation is not checked, a ready display is painted white.
        if ((game == null) && (displayReady) && (!BoxALMidlet.checkOrientation)) {
            canvas.setColor(16777215);
            GameCore.fillRect(canvas, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
            return;
        }
        int messageX = 0;
        if (BoxALMidlet.checkOrientation) {
            if (BoxALMidlet.lockScreenWidth) {
                // With a locked width, any canvas width other than the game's screenWidth counts
                // as the wrong orientation.
                if (getWidth() != GameCore.screenWidth) {
                    messageX = 4;
                }
            } else if (BoxALMidlet.requirePortrait) {
                if (getWidth() > getHeight()) {
                    messageX = 4;
                }
            } else if (BoxALMidlet.requireLandscape) {
                if (getWidth() < getHeight()) {
                    messageX = 4;
                }
            }
        }
        if (BoxALMidlet.checkOrientation) {
            // Recomputed on every paint while orientation is checked, so it clears as soon as the
            // shape is right.
            reorientRequired = false;
        }
        if (messageX > 0) {
            reorientRequired = true;
            // Only the first wrong paint pauses the game; with releaseOnHide it also makes this
            // canvas current again.
            if (!wasReorienting) {
                pauseGame();
                if (BoxALMidlet.releaseOnHide) {
                    Display.getInstance(BoxALMidlet.instance).setCurrent(instance);
                }
            }
            wasReorienting = reorientRequired;
            int w = getWidth();
            int h = getHeight();
            GameCore.setClip(canvas, 0, 0, w, h);
            canvas.setColor(0);
            GameCore.fillRect(canvas, 0, 0, w, h);
            // The second fill covers a square whose side is the largest of the canvas and game
            // sizes. For example, a 240x320 canvas with a 320x240 game gives a 320x320 square, so
            // no old frame shows in either orientation. Failures of either call are ignored.
            if (GameCore.screenWidth > w) {
                w = GameCore.screenWidth;
            }
            if (GameCore.screenHeight > h) {
                h = GameCore.screenHeight;
            }
            if (h > w) {
                w = h;
            }
            try {
                GameCore.setClip(canvas, 0, 0, w, w);
            } catch (Exception ignored) {
            }
            try {
                GameCore.fillRect(canvas, 0, 0, w, w);
            } catch (Exception ignored) {
            }
            canvas.setFont(Font.getFont(0, 0, 8));
            canvas.setColor(16777215);
            // Lines are placed 20 pixels apart around half the canvas height, from 40 above it to
            // 40 below.
            canvas.drawString("Please Reorientate Handset Screen", messageX, (getHeight() >> 1) - 40, 20);
            canvas.drawString("Réorientez l’écran s’il vous plaît", messageX, (getHeight() >> 1) - 20, 20);
            canvas.drawString("Riposiziona Schermo", messageX, getHeight() >> 1, 20);
            canvas.drawString("Bitte richte Display neu aus", messageX, (getHeight() >> 1) + 20, 20);
            canvas.drawString("Reorienta la pantalla del móvil", messageX, (getHeight() >> 1) + 40, 20);
        } else {
            if (wasReorienting) {
                // On leaving the message, if no key map is loaded and the display is not yet
                // ready, the screen size is retaken from this paint's clip before the game
                // resumes.
                if ((!loadKeyMapDone) && (!displayReady)) {
                    GameCore.screenHeight = canvas.getClipHeight();
                    GameCore.screenWidth = canvas.getClipWidth();
                }
                resumeGame(gamePaused);
            }
            wasReorienting = reorientRequired;
            // The first correctly oriented paint only marks the display ready, so game drawing
            // starts on the paint after it, once the loop has made the engine.
            if (!displayReady) {
                displayReady = true;
            } else if (game != null) {
                if (!BoxALMidlet.doublePixels) {
                    game.onPaint(canvas);
                } else {
                    // The game draws into scaleBuffer, which is copied to the top-left of the
                    // canvas and then stretched in place to twice its size.
                    game.onPaint(scaleBuffer.getGraphics());
                    canvas.drawImage(scaleBuffer, 0, 0, 0);
                    canvas.setClip(0, 0, GameCore.screenWidth << 1,
                            GameCore.screenHeight << 1);
                    // Column i is copied to columns 2i and 2i+1, working right to left so that
                    // each source column is read before a later copy overwrites it. With width 3,
                    // column 2 goes to 4 and 5, column 1 to 2 and 3, and column 0 to 0 and 1.
                    for (int i = GameCore.screenWidth - 1; i >= 0; i--) {
                        canvas.drawBitmapRegion(i, 0, 1, GameCore.screenHeight, i << 1, 0, 20);
                        canvas.drawBitmapRegion(i, 0, 1, GameCore.screenHeight, (i << 1) + 1, 0, 20);
                    }
                    // Rows are doubled the same way, bottom up, across the full doubled width.
                    for (int i = GameCore.screenHeight - 1; i >= 0; i--) {
                        canvas.drawBitmapRegion(0, i, GameCore.screenWidth << 1, 1, 0, i << 1, 20);
                        canvas.drawBitmapRegion(0, i, GameCore.screenWidth << 1, 1, 0, (i << 1) + 1, 20);
                    }
                }
                // Blacks out the strips to the right of and below the game area, up to the
                // letterbox size.
                if (BoxALMidlet.drawLetterbox) {
                    canvas.setColor(0);
                    canvas.setClip(0, 0, BoxALMidlet.letterboxWidth, BoxALMidlet.letterboxHeight);
                    canvas.fillRect(0, GameCore.screenHeight, BoxALMidlet.letterboxWidth, BoxALMidlet.letterboxHeight - GameCore.screenHeight);
                    canvas.fillRect(GameCore.screenWidth, 0, BoxALMidlet.letterboxWidth - GameCore.screenWidth, BoxALMidlet.letterboxHeight);
                }
                GameCore.drawSoftKeys(canvas);
            }
        }
    }

    void releaseSoftKey(boolean softRight) {
        if (game != null) {
            // Rebuilds exactly the mask pressSoftKey sets, so the same bits are removed.
            int maskBits = softRight ? 8192 : 128;
            boolean invert = false;
            if (softRight ^ invert) {
                maskBits |= 16;
            } else {
                maskBits |= 8;
            }
            // Subtraction binds tighter than &, so this clears the mask bits from softKeyBits. For
            // example, softRight false clears bits 3 and 7 (136). pressedKeyBits is left unchanged.
            softKeyBits = Integer.MAX_VALUE - maskBits & softKeyBits;
            game.onSoftKeyReleased(softRight);
        }
    }

    /**
     * Applies the same gating and soft-key split as dispatchKeyPressed; pressedKeyBits is not
     * touched on release.
     */
    @Override
    protected void dispatchKeyReleased(int keyCode) {
        if (!reorientRequired) {
            if (game != null) {
                int mappedKey = GameCore.mapKey(keyCode);
                if (mappedKey == -6) {
                    releaseSoftKey(false);
                } else if (mappedKey == -7) {
                    releaseSoftKey(true);
                } else {
                    if ((mappedKey >= 48) && (mappedKey <= 57)) {
                        // 4095 minus the digit's bit clears only that bit among bits 0 to 11, so
                        // releasing 5 ANDs with 4063.
                        numericKeyBits &= 4095 - (1 << mappedKey - 48);
                    }
                    game.onKeyReleased(mappedKey);
                }
            }
        }
    }

    /**
     * With doublePixels, screen coordinates are halved to game coordinates: a touch at (100, 61)
     * becomes (50, 30). pointerYOffset is then added to y. Only a press sets pointerUsed.
     */
    @Override
    protected void onPointerPressed(int x, int y) {
        if (BoxALMidlet.doublePixels) {
            x /= 2;
            y /= 2;
        }
        GameCore.pointerUsed = true;
        GameCore.lastPointerX = x;
        GameCore.lastPointerY = (y + GameCore.pointerYOffset);
        if (game != null) {
            game.onPointerDown(0);
        }
    }

    /**
     * With releaseOnHide, this first makes the canvas current again and records lastShowTime. As
     * an example of the pause branch, a game paused at 1000 ms and resumed at 1600 ms adds 600 to
     * elapsedTime.
     */
    protected void resumeGame(boolean skipTimer) {
        if ((BoxALMidlet.releaseOnHide) && (BoxALMidlet.instance != null) && (instance != null)) {
            lastShowTime = System.currentTimeMillis();
            Display.getInstance(BoxALMidlet.instance).setCurrent(instance);
        }
        // hiddenTime becomes the milliseconds since the last frame, but only once a frame has been
        // recorded (-9999 means none yet).
        if ((skipTimer) && (lastFrameTime != -9999)) {
            GameCore.hiddenTime = (int) (System.currentTimeMillis() - lastFrameTime);
        }
        // Game time advances by the paused span if paused, otherwise by hiddenTime. The flag stays
        // set when there is no game.
        if (gamePaused) {
            GameCore.elapsedTime += System.currentTimeMillis() - pauseTime;
        } else {
            GameCore.elapsedTime += GameCore.hiddenTime;
        }
        if (game != null) {
            game.onResume(gamePaused);
            gamePaused = false;
        }
    }

    /**
     * Returns translateKey's result, or -1879048191 when translateKey throws, so that detectDevice
     * can test whether the platform knows a key code.
     */
    int probeKey(int keyCode) {
        int result = -1879048191;
        try {
            result = translateKey(keyCode);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Converts coordinates the same way as a press, then calls game.onPointerUp(0).
     */
    @Override
    protected void onPointerReleased(int x, int y) {
        if (BoxALMidlet.doublePixels) {
            x /= 2;
            y /= 2;
        }
        GameCore.lastPointerX = x;
        GameCore.lastPointerY = (y + GameCore.pointerYOffset);
        if (game != null) {
            game.onPointerUp(0);
        }
    }

    /**
     * Only updates the stored position; the game is not called.
     */
    @Override
    protected void onPointerDragged(int posX, int posY) {
        if (BoxALMidlet.doublePixels) {
            posX /= 2;
            posY /= 2;
        }
        GameCore.lastPointerX = posX;
        GameCore.lastPointerY = (posY + GameCore.pointerYOffset);
    }

    /**
     * Makes a new thread on each call; run() on an older thread stops at its check because
     * mainThread now refers to the new one.
     */
    void startMainThread() {
        mainThread = new Thread(this);
        mainThread.setName("Main Thread");
        mainThread.start();
    }

    /**
     * Each loop pass uses one of two paint paths. Normally it asks the platform to repaint and,
     * with waitForDisplay, blocks until rendering is idle. With useOffscreenPaint it calls onPaint
     * on the loop thread with getBuffer() and then calls refresh(). A failing paint is printed,
     * not thrown.
     */
    public void pollPlatform() {
        if (!BoxALMidlet.useOffscreenPaint) {
            serviceEvents();
            if (BoxALMidlet.waitForDisplay) {
                waitUntilReady();
            }
        } else {
            try {
                onPaint(getBuffer());
            } catch (Throwable t) {
                t.printStackTrace();
            }
            refresh();
        }
    }

    /**
     * With releaseOnHide, a show within 2 * frameDelay of resumeGame's own setCurrent is ignored,
     * for example within 90 ms at the default 45. Resuming is skipped altogether when
     * ignoreShowNotify or pauseOnPaintGap is set; in the latter case onPaint handles the gaps.
     */
    @Override
    protected void showNotify() {
        if ((!BoxALMidlet.releaseOnHide) || (System.currentTimeMillis() - lastShowTime >= frameDelay << 1)) {
            if ((!BoxALMidlet.ignoreShowNotify) && (!BoxALMidlet.pauseOnPaintGap)) {
                resumeGame(true);
            }
        }
    }

    /**
     * Pauses unless paint gaps are used to detect hiding instead.
     */
    @Override
    protected void hideNotify() {
        GameCore.log(3, "hideNotify = " + System.currentTimeMillis());
        if (!BoxALMidlet.pauseOnPaintGap) {
            pauseGame();
        }
    }

    /**
     * pauseTime is recorded even without a game, but gamePaused is set only after onSuspend has
     * run.
     */
    void pauseGame() {
        pauseTime = System.currentTimeMillis();
        if (game != null) {
            game.onSuspend();
            gamePaused = true;
        }
    }

    /**
     * Picks a keyMapTable row from the platform name and from which key codes translateKey maps to
     * 8; the first matching test wins. Names are matched without case, so any name containing GX
     * gives row 6.
     */
    int detectDevice() {
        int result = 4567;
        if (BoxALMidlet.containsIgnoreCase(BoxALMidlet.platformName, "GX")) {
            result = 6;
        } else {
            if (probeKey(-20) == 8) {
                result = 0;
            } else if (probeKey(20) == 8) {
                result = 5;
            } else if (probeKey(8) == 8) {
                result = 6;
            } else if (probeKey(-8) == 8) {
                result = 7;
            } else if (probeKey(-26) == 8) {
                result = 4;
            } else {
                // -1879048191 marks a key code the platform could not translate
                boolean softKeysFound = (probeKey(-6) != -1879048191) && (probeKey(-7) != -1879048191);
                // Row 3 or 9 needs codes -202 and -203 and a Jbed platform; it is 9 when the name
                // also contains FastBCC.
                boolean altSoftKeysMissing = (probeKey(-202) == -1879048191) || (probeKey(-203) == -1879048191);
                if (!altSoftKeysMissing && BoxALMidlet.containsIgnoreCase(BoxALMidlet.platformName, "Jbed")) {
                    if (!BoxALMidlet.containsIgnoreCase(BoxALMidlet.platformName, "FastBCC")) {
                        result = 3;
                    } else {
                        result = 9;
                    }
                } else if (softKeysFound) {
                    // With -6 and -7 known, a j2me platform at 176x195, 128x142 or 128x144 gives
                    // row 2, and anything else gives row 1.
                    boolean knownScreenSize = false;
                    if (BoxALMidlet.containsIgnoreCase(BoxALMidlet.platformName, "j2me")) {
                        int width = getWidth();
                        int height = getHeight();
                        if ((width == 176) && (height == 195)) {
                            knownScreenSize = true;
                        } else if ((width == 128) && ((height == 142) || (height == 144))) {
                            knownScreenSize = true;
                        }
                    }
                    if (knownScreenSize) {
                        result = 2;
                    } else {
                        result = 1;
                    }
                } else {
                    // Otherwise the result depends on which of the pairs -202/-203 and 105/106 are
                    // known: 105/106 alone gives 8, -202/-203 alone gives 3, and any other case
                    // gives 4567.
                    boolean extraSoftKeysMissing = (probeKey(105) == -1879048191) || (probeKey(106) == -1879048191);
                    if (altSoftKeysMissing && !extraSoftKeysMissing) {
                        result = 8;
                    } else if (!altSoftKeysMissing && extraSoftKeysMissing) {
                        result = 3;
                    } else {
                        result = 4567;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each pass initialises the game once, advances a frame, repaints, calls
     * GameCore.ensureLoaded, then sleeps. In thread mode the loop repeats; in callSerially mode
     * each call does one pass and queues the next. When running is cleared the loop ends and the
     * game is destroyed.
     */
    @Override
    public void run() {
        while (true) {
            if (game != null) {
                if (frameDelayPending) {
                    frameDelayPending = false;
                    frameDelay = game.onInit();
                }
                cpuLoad = instance.getState();
            }
            try {
                if (game != null) {
                    try {
                        if (BoxALMidlet.pauseWhenNotCurrent) {
                            boolean current = isCurrent();
                            if ((wasCurrent) && (!current)) {
                                pauseGame();
                            }
                            if ((!wasCurrent) && (current)) {
                                resumeGame(gamePaused);
                            }
                            wasCurrent = current;
                        }
                        // No frame runs while reorienting or while soundCounter is non-zero.
                        if ((!reorientRequired) && (GameCore.soundCounter == 0)) {
                            game.onFrame();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if ((!firstPaint) && (displayReady)) {
                    BoxALMidlet.initEngine();
                }
                if (running) {
                    pollPlatform();
                }
                GameCore.ensureLoaded();
                long now = System.currentTimeMillis();
                // frameDelta measures only this pass's work, since lastFrameTime was set at the
                // previous wake-up.
                long frameDelta = frameDuration = now - lastFrameTime; //processing cycle.duration
                try {
                    long sleepTime;
                    if (BoxALMidlet.fixedSleep) {
                        Thread.sleep(BoxALMidlet.fixedSleepTime);
                    } else {
                        // The sleep fills the rest of frameDelay, clamped between minSleep and
                        // frameDelay. With frameDelay 45, 30 ms of work sleeps 15 ms and 50 ms of
                        // work sleeps 3 ms. On the first pass lastFrameTime is -9999, so
                        // frameDelta is large and the sleep is minSleep; the upper clamp applies
                        // only if the clock went back.
                        sleepTime = frameDelay - frameDelta;
                        if (sleepTime > frameDelay) {
                            sleepTime = frameDelay;
                        }
                        if (sleepTime < minSleep) {
                            sleepTime = minSleep;
                        }
                        if (sleepTime > 0L) {
                            Thread.sleep(sleepTime);
                        }
                    }
                } catch (Exception ex) {
                    GameCore.log(2, "Exception " + ex);
                    ex.printStackTrace();
                    GameCore.log(2, "EXCEPTION IN FRAMELOCK " + ex);
                }
                long wakeTime = System.currentTimeMillis();
                sleepDuration = wakeTime - now; //sleep.duration.elapsed
                // While reorienting, the whole pass, work and sleep together, is added to
                // elapsedTime.
                if (reorientRequired) {
                    GameCore.elapsedTime += wakeTime - lastFrameTime;
                }
                lastFrameTime = wakeTime;
            } catch (Throwable t) {
                GameCore.log(2, "EXCEPTION IN MAIN FRAME " + t);
                t.printStackTrace();
            }
            // Stops looping in callSerially mode, when another thread has replaced this one, or
            // when running is cleared.
            if ((BoxALMidlet.useCallSerially) || (mainThread != Thread.currentThread()) || (!running)) {
                break;
            }
        }
        // While still running, the next pass is scheduled the same way the constructor started the
        // first one.
        if (running) {
            if (!BoxALMidlet.useCallSerially) {
                instance.startMainThread();
            } else {
                getDisplay().callSerially(this);
            }
        } else {
            game.onDestroy();
            finishMainThread();
        }
    }
}
