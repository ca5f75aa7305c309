/*
 * Runs the game's title menus and its in-game pause pane from static state that is shared by every
 * method here. attachGame must run first because it allocates savedIndices. enterScreen then
 * builds the row lists and the backdrop, and openScreen fills one screen. It does so either from a
 * fixed case or by running a byte script from scriptTable through runScript, which calls setTitle,
 * showText, addOption, layoutItems and the soft-key setters. Each frame, update turns key, touch
 * and drag input into selection, scrolling or an action. An action opens another screen or passes
 * control to the game with switchState. paint draws the backdrop, waves, title, rows, arrows and
 * frame from the same fields, while showPanel and paintPanel show a separate wrapped text box.
 */
package unnamed;

public class MenuScreen {
   static int centerY;
   static String messageText;
   static int screenHeight;
   static GraphicsCanvas graphics;
   /**
    * Chooses which select-key mask update tests: 0x200 when set, 0x20210 otherwise. Script opcode
    * 4 sets it and resetState clears it.
    */
   static boolean usesAltKeys;
   /**
    * Action fired by the select key or touch slot 0. A value of -1 makes update use the
    * highlighted row's own value instead.
    */
   static int pendingSelect;
   /**
    * Action fired by the back key or touch slots 1 and 5. A value of -1, which resetState leaves,
    * makes the press do nothing.
    */
   static int pendingBack;
   static int leftLabel;
   static int rightLabel;
   /**
    * Auto-repeat countdown for held keys. A fresh press sets it to 5, and a hold repeats when it
    * reaches 0, then every 2 frames after that, so a held key repeats at frames 5, 7, 9 and so on.
    */
   static int repeatCounter;
   static byte[] titleBytes;
   static byte[] iconBytes;
   /**
    * labels, values and itemRects are parallel lists. Row i has its encoded text in labels, its
    * action in values and its x0, y0, x1, y1 box in itemRects.
    */
   static MixedList labels;
   static MixedList values;
   static MixedList itemRects;
   static GameCanvas game;
   static int drawnCount;
   /**
    * Number of rows that layoutItems has already placed. Each later call only positions rows added
    * since, and resetState sets it back to 0.
    */
   static int prevItemCount;
   static int screenWidth;
   /**
    * Extra row drawn highlighted next to selectedIndex. update sets it to -1 on every frame that
    * handles row input.
    */
   static int highlightIndex;
   static boolean menuActive;
   static int selectedWidth;
   static int centerX;
   static int iconWidth;
   static int animTick;
   static int titleDrawX;
   static int titleDrawY;
   static int titleX;
   static int titleY;
   static int frameCounter;
   static int optionRowX0;
   static int optionRowX1;
   static int iconRowX;
   /**
    * Selection remembered for screens 0 to 7, so that reopening one of them restores its row.
    * enterScreen mode 1 also copies saveInts 0 and 2 into slots 6 and 7.
    */
   static int[] savedIndices;
   static int currentScreen;
   static int selectedIndex;
   static int itemCount;
   /**
    * Index of the first visible row. update keeps it within 0 to itemCount - visibleRows.
    */
   static int scrollTop;
   static int visibleRows;
   static int rowHeight;
   /**
    * Set to 1 or -1 while a horizontal-mode selection slides. update clears it once slideTimer
    * reaches 8.
    */
   static int slideDirection;
   /**
    * Counts up to 8 during a horizontal slide. With slideDirection 0 it is instead a countdown
    * from 3 that delays a tapped row's action.
    */
   static int slideTimer;
   static int slideFrom;
   /**
    * 0 when idle. It is set to 1 when an action opens a screen and then counts up each frame until
    * it reaches 8 and drops back to 0, which drives the title slide in tickWave and hides arrows
    * in paint.
    */
   static int transitionTimer;
   static boolean hadHeaderImage;
   static int soundBank;
   static int lastSoundBank;
   /**
    * Phase passed to drawOffsetBytes with waveTable for highlighted text. update cycles it from 23
    * down to 0, giving 24 phases, one for each waveTable entry.
    */
   static int blinkTimer;
   static int iconHeight;
   static int knobWidth;
   static int knobHeight;
   /**
    * 0 when no slider is being dragged, 1 while the first slider is dragged and 2 while the second
    * one is.
    */
   static int sliderDrag;
   static int sliderDragStart;
   static int vibrationIconWidth;
   static int vibrationIconHeight;
   static int sliderRowY1;
   static int sliderRowY2;
   static int vibrationRowY;
   /**
    * lineSink, lineFontId and lineCount hold the output state of wrapText and addLine: the list
    * receiving lines, the font used to encode them, and how many lines the last wrapText call
    * produced.
    */
   static MixedList lineSink;
   static int lineFontId;
   static int lineCount;
   static int panelY;
   static int panelWidth;
   static int panelHeight;
   static int panelAnimWidth;
   static int panelAnimHeight;
   static int panelTick;
   static boolean panelAnimated;
   static MixedList panelLines;
   static int arrowWidth;
   static int arrowHeight;
   static int fontHeight;
   static int smallFontHeight;
   static int indent;
   static int topMargin;
   static int screenBottom;
   static int menuAreaHeight;
   static int headerAreaTop;
   static int headerAreaHeight;
   static int paneY;
   static int paneBottom;
   static int paneHeight;
   static int visibleTop;
   static int visibleBottom;
   static int twoThirdsWidth;
   static boolean needsRedraw;
   static boolean hasHeaderImage;
   static boolean hasTitle;
   static boolean horizontalMode;
   static boolean wrapAround;
   static boolean inGame;
   static boolean scrollMode;
   static boolean showArrows;
   /**
    * Both arrays are taken from GameCanvas tables when the class initialises, so the tables must
    * be filled before MenuScreen is first used.
    */
   static PageCache[] sprites = GameCanvas.spriteTable;
   static BitmapFont[] fonts = GameCanvas.fontTable;
   /**
    * Makes the first enterScreen call use mode 1, whatever mode it is given.
    */
   static boolean firstRun = true;
   /**
    * When set, update refreshes selectedWidth and restarts the blink even if the selection did not
    * move.
    */
   static boolean dirtyItems = false;
   /**
    * Table of 24 offsets handed to drawOffsetBytes for highlighted text, with blinkTimer as the
    * phase.
    */
   static int[] waveTable = {0, 0, 0, 0, 0, 0, 0, -1, -1, -2, -2, -1, 0, 2, 4, 5, 4, 2, 0, -2, -4, -5, -4, -2};
   /**
    * Each script below is read by runScript as opcodes followed by their byte arguments, and each
    * one ends with opcode 2.
    */
   static byte[] scriptStart = {1, 19, 17, 31, 19, 19, 2, 19, 20, 4, 19, 25, 5, 22, 0, 21, 23, 26, 18, 24, 27, 16, 19, 2, 14, 11, 80, 2};
   static byte[] scriptHelp = {9, 9, 19, 4, 40, 19, 22, 41, 19, 23, 20, 19, 20, 4, 19, 24, 19, 2};
   static byte[] scriptSound = {9, 19, 19, 29, 6, 19, 47, 7, 19, 49, 8, 11, 50, 12, 0, 2};
   static byte[] scriptSoundOff = {9, 19, 19, 29, 6, 19, 47, 7, 11, 50, 12, 0, 2};
   static byte[] scriptLevel = {9, 20, 19, 51, 9, 19, 52, 10, 19, 53, 11, 19, 54, 12, 24, 55, 13, 11, 50, 12, 0, 2};
   static byte[] scriptScores = {9, 25, 5, 10, 43, 10, 44, 10, 45, 11, 50, 12, 0, 2};
   static byte[] scriptPlay = {9, 30, 19, 7, 33, 19, 8, 32, 11, 50, 19, 3, 2, 11, 101, 2};
   static byte[] scriptPause = {9, 33, 19, 7, 35, 19, 8, 34, 11, 50, 19, 3, 2, 11, 101, 2};
   static byte[] scriptAbout = {9, 49, 10, 36, 11, 50, 14, 36, 15, 2, 4, 2};
   static byte[] scriptExit = {9, 51, 10, 58, 11, 50, 12, 4, 2};
   static byte[] scriptBack = {9, 52, 10, 59, 11, 50, 12, 4, 2};
   static byte[] scriptEmpty = new byte[0];
   static byte[] scriptOptionA = {9, 54, 10, 64, 11, 50, 12, 4, 2};
   static byte[] scriptOptionB = {9, 55, 10, 65, 11, 50, 12, 4, 2};
   static byte[] scriptCredits = {9, 28, 10, 37, 11, 50, 14, 37, 15, 0, 4, 2};
   static byte[] scriptHighScore = {10, 30, 11, 50, 14, 44, 15, 45, 4, 2};
   static byte[] scriptLoad = {9, 27, 10, 41, 17, 6, 38, 18, 3, 0, 4, 2};
   static byte[] scriptSave = {9, 27, 10, 41, 17, 6, 38, 18, 2, 37, 4, 2};
   static byte[] scriptReplay = {9, 26, 10, 40, 17, 8, 38, 18, 7, 0, 4, 2};
   static byte[] scriptRestart = {9, 24, 10, 39, 11, 50, 14, 43, 15, 0, 4, 2};
   static byte[] scriptQuit = {9, 23, 10, 39, 11, 50, 14, 42, 15, 0, 4, 2};
   /**
    * Indexed by screen number: openScreen's default case runs scriptTable[screen], and screen 0
    * runs entry 1 instead while in game.
    */
   static byte[][] scriptTable = {scriptStart, scriptHelp, scriptSound, scriptSoundOff, scriptLevel, scriptScores,
         scriptPlay, scriptPause, scriptAbout, scriptExit, scriptBack, scriptEmpty, scriptOptionA,
         scriptOptionB, scriptCredits, scriptHighScore, scriptLoad, scriptSave, scriptReplay, scriptRestart,
         scriptQuit};
   /**
    * Horizontal wave positions, relative to centerX and stored shifted left 8 bits so that
    * sub-pixel movement builds up between frames.
    */
   static int[] waveOffsets = new int[6];
   /**
    * Y position of each of the six waves, chosen by randomStart.
    */
   static int[] waveBases = new int[6];
   /**
    * Slider knob positions in pixels from 0 to 104. layoutSliders and handleSlider convert them to
    * and from volumes from 0 to 100.
    */
   static int sliderValue1 = 50;
   static int sliderValue2 = 50;
   /**
    * Cleared when screen 45 turns sound off. The first slider drag after that turns sound and
    * music back on.
    */
   static boolean soundOn = true;
   /**
    * Set by showPanel so that paintPanel plays its sound once, on the first paint of a new panel.
    */
   static boolean panelPending = false;

   /**
    * Measures the characters from start up to end of text in the given font, using a substring
    * rather than the whole text.
    */
   public static int textWidth(int fontId, String text, int start, int end) {
      return fonts[fontId].measureString(BitmapFont.substr(text, start, end));
   }

   /**
    * Returns the text unchanged. Message strings pass through it before words are appended to
    * them.
    */
   public static String localize(String text) {
      return text;
   }

   /**
    * Derives the centre, the two-thirds width and the list area from screenWidth and screenHeight,
    * which must already be set.
    */
   static void layoutScreen() {
      centerX = screenWidth >> 1;
      centerY = screenHeight >> 1;
      twoThirdsWidth = screenWidth * 2 / 3;
      // The in-game pane runs from just below the title line to one small-font line above the
      // bottom. It uses indent, fontHeight and smallFontHeight as left by an earlier out-of-game
      // call, because only the other branch sets them.
      if (inGame) {
         paneY = indent + fontHeight;
         paneBottom = screenHeight - smallFontHeight;
         paneHeight = paneBottom - paneY;
      } else {
         int iconSprite;
         // The header sprite is 203 once LevelMap.effectsDone is set and 1 before that. paint and
         // enterScreen make the same choice.
         if (LevelMap.effectsDone) {
            iconSprite = 203;
         } else {
            iconSprite = 1;
         }

         iconWidth = sprites[iconSprite].getFrameWidth();
         iconHeight = sprites[iconSprite].getFrameHeight();
         arrowWidth = sprites[8].getMaxWidth();
         arrowHeight = sprites[8].getMaxHeight();
         fontHeight = fonts[3].getHeight();
         smallFontHeight = fonts[0].getHeight();
         screenBottom = screenHeight;
         // For an icon 64 pixels tall, indent is 8. Screens shorter than 128 pixels always get 1.
         indent = iconHeight / 8;
         if (screenHeight < 128) {
            indent = 1;
         }

         topMargin = screenHeight / 6;
         // With screenBottom equal to screenHeight, the list area is five sixths of the screen;
         // for 320 pixels, topMargin is 53 and menuAreaHeight 267.
         menuAreaHeight = screenBottom - topMargin;
         headerAreaTop = topMargin;
         headerAreaHeight = menuAreaHeight;
         titleX = screenWidth / 2;
         titleX = screenWidth / 3;
         titleY = screenHeight / 4;
         titleDrawY = titleY;

         // Gives each of the six waves a random band below the horizon and a random start:
         // randomInt(2 * screenWidth) minus screenWidth, shifted left 8 bits.
         for(int wave = 0; wave < 6; ++wave) {
            waveBases[wave] = randomStart(wave);
            waveOffsets[wave] = (SpriteEffects.randomInt(screenWidth << 1) - screenWidth) << 8;
         }
      }

      // attachGame sets this flag, and this method clears it once the metrics exist.
      needsRedraw = false;
   }

   /**
    * Mode 1 is the startup path, which may show the language screen. Mode 2 opens the in-game
    * pane. Any other mode starts music and opens screen 0.
    */
   static void enterScreen(int mode) {
      // New lists replace the old ones here, so clearLists must not be called between enterScreen
      // and openScreen.
      labels = new MixedList(2);
      values = new MixedList(0);
      itemRects = new MixedList(1);
      menuActive = true;
      inGame = false;
      if (firstRun) {
         firstRun = false;
         mode = 1;
      }

      int screen;
      if (mode == 1) {
         // savedIndices must already exist, so attachGame has to run before the first enterScreen.
         savedIndices[6] = GameCanvas.saveInts[0];
         savedIndices[7] = GameCanvas.saveInts[2];
         // A negative chosenLanguage (no single language detected) opens language screen 25 first.
         if (GameCanvas.chosenLanguage < 0) {
            screen = 25;
         } else {
            game.loadLanguage(GameCanvas.chosenLanguage);
            // Both branches open screen 15. The demo build also encodes word 15 into iconBytes.
            if (GameCanvas.showDemoButton) {
               iconBytes = fonts[3].encodeString(GameCanvas.getWord(15));
               screen = 15;
            } else {
               screen = 15;
            }
         }
      } else if (mode == 2) {
         inGame = true;
         screen = 1;
      } else {
         GameCanvas.playMusic(0, true);
         screen = 0;
      }

      // Clears the key state so that the press which opened the menu is not read again as a
      // selection on the first update.
      GameCanvas.keysPressed = 0;
      if (!inGame) {
         Backdrop.reset();
         Backdrop.open(MapTables.menuScene, 0);
         if (LevelMap.effectsDone) {
            Backdrop.setBackground(203);
         } else {
            Backdrop.setBackground(1);
         }

         Backdrop.prepare();
         Backdrop.layout();
         int steps = Backdrop.getLoadSteps();
         // The backdrop is loaded step by step within this single call, with GameCore.keepAlive
         // held true for the whole loop and the stream closed afterwards.
         GameCore.keepAlive = true;

         for(int step = 0; step < steps; ++step) {
            Backdrop.loadStep();
         }

         GameCore.keepAlive = false;
         GameCore.closeStream();
      }

      // The layout must come before openScreen, because computeLayout and the key slots read the
      // metrics it sets.
      layoutScreen();
      openScreen(screen);
   }

   /**
    * Builds a screen of a title and one wrapped text, centred with layoutItems(50), whose select
    * key opens screen 2.
    */
   static void openMenu(int titleId, int textId) {
      setTitle(titleId);
      showText(textId);
      layoutItems(50);
      setSelectKey(2);
   }

   // Registers the touch area of an arrow so that it acts like the given key bit.
   static void trackArrowTouch(int x, int y, int keyBit) {
      // The hit box extends arrowWidth and arrowHeight on each side of the arrow's point. A
      // consumed tap sets touchKeysPressed and a resting pointer sets touchKeysHeld, and update
      // reads and clears both on the next frame.
      if (GameCanvas.hitTestAndConsume(x - arrowWidth, y - arrowHeight, arrowWidth + x, arrowHeight + y)) {
         GameCanvas.touchKeysPressed = keyBit;
      }

      if (GameCanvas.isPointerInside(x - arrowWidth, y - arrowHeight, arrowWidth + x, arrowHeight + y)) {
         GameCanvas.touchKeysHeld = keyBit;
      }

   }

   static void drawSliders(GraphicsCanvas canvas) {
      // Each knob sits 7 pixels left of its row x plus its value and 38 pixels below the row top,
      // so a value of 0 to 104 moves it across 104 pixels. handleSlider uses the same boxes for
      // hit tests.
      boolean vibrationOn = GameCanvas.saveInts[2] > 0;
      sprites[147].drawPageAt(canvas, optionRowX0, sliderRowY1, 0, 0);
      sprites[147].drawPageAt(canvas, optionRowX1, sliderRowY2, 0, 0);
      int knobX1 = optionRowX0 - 7;
      sprites[148].drawPageAt(canvas, sliderValue1 + knobX1, sliderRowY1 + 38, 0, 0);
      int knobX2 = optionRowX1 - 7;
      sprites[148].drawPageAt(canvas, sliderValue2 + knobX2, sliderRowY2 + 38, 0, 0);
      sprites[149].drawPageAt(canvas, iconRowX, vibrationRowY, 0, 0);
      // The second icon is drawn over the first one only while saveInts[2] is positive.
      if (vibrationOn) {
         sprites[150].drawPageAt(canvas, iconRowX, vibrationRowY, 0, 0);
      }

   }

   /**
    * Draws at centerX. With wave set, the waveTable offsets are applied using blinkTimer as the
    * phase.
    */
   static void drawCenteredText(GraphicsCanvas canvas, int fontId, byte[] text, int y, boolean wave) {
      if (wave) {
         fonts[fontId].drawOffsetBytes(canvas, text, centerX, y, 17, waveTable, blinkTimer, 24);
      } else {
         fonts[fontId].drawOffsetBytes(canvas, text, centerX, y, 17, null, 0, 0);
      }

   }

   /**
    * Stores the game, asks for a layout pass and allocates the eight-slot savedIndices used by
    * enterScreen and update.
    */
   static void attachGame(GameCanvas canvas) {
      game = canvas;
      needsRedraw = true;
      savedIndices = new int[8];
   }

   /**
    * Keeps labels and values in step: the encoded text and its action take the same index.
    */
   static void addItem(String text, int action) {
      labels.addBytes(fonts[3].encodeString(text));
      values.addInt(action);
   }

   /**
    * Trims the slice before encoding it, so the spaces around a break are never drawn. It adds one
    * to lineCount for showMessage.
    */
   private static void addLine(String text, int start, int end) {
      String line = BitmapFont.substr(text, start, end);
      lineSink.addBytes(fonts[lineFontId].encodeString(line.trim()));
      ++lineCount;
   }

   // Splits the text into lines no wider than maxWidth; '|' and control characters force a line break.
   public static void wrapText(String text, int maxWidth, MixedList sink, int fontId) {
      lineSink = sink;
      lineFontId = fontId;
      lineCount = 0;
      boolean forceBreak = false;
      int pos = 0;
      int breakPos = 0;
      int lineStart = 0;

      // Only spaces, control characters and '|' trigger any work. Ordinary characters just advance
      // pos, so widths are measured once per word.
      while(pos < text.length()) {
         char ch = text.charAt(pos);
         // A plain space at the start of a line is skipped, so leading spaces vanish. '|' and
         // characters below space mark a forced break.
         if (ch <= ' ' || ch == '|') {
            if (ch >= ' ' && ch != '|') {
               if (pos == lineStart) {
                  ++pos;
                  breakPos = pos;
                  lineStart = pos;
                  continue;
               }
            } else {
               forceBreak = true;
            }

            // When the text so far is too wide, it is cut at the last break, breakPos. If the line
            // has no earlier break, the overlong word is cut at pos instead.
            int width = textWidth(fontId, text, lineStart, pos);
            while(width > maxWidth) {
               if (lineStart == breakPos) {
                  breakPos = pos;
               }

               addLine(text, lineStart, breakPos);
               // Skips one space after the cut, so the next line does not begin with it.
               if (text.charAt(breakPos) == ' ') {
                  ++breakPos;
               }

               if (pos > breakPos) {
                  width = textWidth(fontId, text, breakPos, pos);
               } else {
                  width = 0;
               }

               // When nothing remains after the cut, the pending forced break is dropped so that
               // no empty line is emitted.
               if (width == 0) {
                  forceBreak = false;
                  lineStart = breakPos;
                  breakPos = pos;
                  continue;
               }

               lineStart = breakPos;
               breakPos = pos;
            }

            // For "ab|cd", the '|' at pos 2 emits "ab", and the next line starts at 3, after the
            // bar. At the end of the text, "cd" is emitted.
            if (forceBreak) {
               addLine(text, lineStart, pos);
               lineStart = pos + 1;
               breakPos = pos + 1;
               forceBreak = false;
            } else {
               breakPos = pos;
            }
         }

         ++pos;
      }

      // With every character 10 pixels wide and maxWidth 50, "aa bb cc" reaches here with breakPos
      // 5. The 80-pixel total is too wide, so "aa bb" is emitted, lineStart becomes 6 and "cc"
      // follows.
      if (pos > lineStart) {
         if (textWidth(fontId, text, lineStart, pos) > maxWidth && lineStart < breakPos) {
            addLine(text, lineStart, breakPos);
            lineStart = breakPos + 1;
         }

         if (lineStart < pos) {
            addLine(text, lineStart, pos);
         }
      }

   }

   // Runs a menu script: each opcode is followed by up to two byte arguments; opcode 2 ends the script.
   static void runScript(byte[] script) {
      // The arguments persist between opcodes, so an opcode of 8 or below that reaches a
      // two-argument case would see stale values.
      byte secondArg = 0;
      byte firstArg = 0;
      int pos = 0;

      while(true) {
         int next = pos + 1;
         byte op = script[pos];
         // Opcodes above 8 read one argument byte, and those above 16 read a second one. Arguments
         // are signed bytes, so they range from -128 to 127.
         if (op > 8) {
            firstArg = script[next];
            ++next;
         }

         if (op > 16) {
            secondArg = script[next];
            ++next;
         }

         switch(op) {
         case 1:
            hasHeaderImage = true;
            break;
         case 3:
            horizontalMode = true;
            wrapAround = true;
            break;
         case 4:
            usesAltKeys = true;
            break;
         // Shows appName and then a version line. The demo build puts "Demo " before the version.
         case 5:
            showMessage(GameCanvas.appName);
            if (GameCanvas.showDemoButton) {
               messageText = localize("Demo ");
               messageText = messageText + GameCanvas.appVersion;
               messageText = messageText + "\n\n";
               showMessage(messageText);
               break;
            }

            messageText = localize("");
            messageText = messageText + GameCanvas.appVersion;
            messageText = messageText + "\n\n";
            showMessage(messageText);
            break;
         case 9:
            setTitle(firstArg);
            break;
         case 10:
            showText(firstArg);
            break;
         case 11:
            layoutItems(firstArg);
            break;
         case 12:
            setBackKeyCorner(firstArg);
            break;
         case 13:
            setSelectKey(firstArg);
            break;
         case 14:
            setSelectKeyLeft(firstArg);
            break;
         case 15:
            setBackKeyRight(firstArg);
            break;
         case 17:
            setLeftButton(firstArg, secondArg);
            break;
         case 18:
            setRightButton(firstArg, secondArg);
            break;
         case 19:
            addOption(firstArg, secondArg);
            break;
         // Adds the button-label row only when the menu button exists and this is not the demo
         // build.
         case 23:
            if (!GameCanvas.showDemoButton && GameCanvas.hasMenuButton) {
               addItem(GameCanvas.buttonLabel, secondArg);
            }
            break;
         // Only in the demo build: with a menu button, id 27 becomes the button-label row and
         // other ids become normal options. Without a menu button, only id 55 is added.
         case 24:
            if (GameCanvas.showDemoButton) {
               if (GameCanvas.hasMenuButton) {
                  if (firstArg == 27) {
                     addItem(GameCanvas.buttonLabel, secondArg);
                     break;
                  }

                  addOption(firstArg, secondArg);
                  break;
               }

               if (firstArg == 55) {
                  addOption(firstArg, secondArg);
               }
            }
            break;
         default:
            break;
         }

         // Opcode 2 has no case and is only tested after the switch. A script missing it would run
         // past the end of its array and throw ArrayIndexOutOfBoundsException.
         if (op == 2) {
            return;
         }

         pos = next;
      }
   }

   /**
    * Called once per frame. It advances the animations, then resolves input into at most one
    * action, which it passes to openScreen.
    */
   static void update() {
      if (!inGame) {
         animate();
         tickWave();
      }

      // A timer set to 1 reaches 8 after 7 updates and is then reset, so each transition lasts 7
      // frames.
      if (transitionTimer != 0 && ++transitionTimer == 8) {
         transitionTimer = 0;
      }

      if (slideDirection != 0 && ++slideTimer == 8) {
         slideDirection = 0;
         slideTimer = 0;
      }

      // Screen 31 waits for the transition to finish, then stops the music and hands over to game
      // state 3.
      if (currentScreen == 31) {
         if (transitionTimer == 0) {
            GameCanvas.stopMusic();
            game.switchState(3);
         }
      } else {
         // Touch keys are merged with the hardware keys and cleared at once, so each touch event
         // counts for a single frame.
         int pressed = GameCanvas.keysPressed | GameCanvas.touchKeysPressed;
         GameCanvas.touchKeysPressed = 0;
         int held = GameCanvas.keysCurrent | GameCanvas.touchKeysHeld;
         GameCanvas.touchKeysHeld = 0;
         if (currentScreen == 2) {
            handleSlider();
         }

         // Slots 5 and 1 map to the back action and slot 0 to the select action. Slot 0 is checked
         // last, so it wins when two slots fire in the same frame.
         int action = GameCanvas.consumeSlotTap(5) ? pendingBack : -1;
         if (GameCanvas.consumeSlotTap(1)) {
            action = pendingBack;
         }

         if (GameCanvas.consumeSlotTap(0)) {
            action = pendingSelect;
         }

         // A tapped row sets slideTimer to 3 with no slide running. The countdown fires that row's
         // action two updates later, or uses pendingSelect if it is set.
         if (slideDirection == 0 && slideTimer > 0) {
            --slideTimer;
            if (slideTimer == 0 && selectedIndex >= 0) {
               action = pendingSelect;
               if (action == -1) {
                  action = values.getInt(selectedIndex);
               }
            }
         } else {
            highlightIndex = -1;
            boolean touched = false;
            // In list mode, a tap up to 12 pixels outside a row's box selects that row and starts
            // the tap countdown.
            if (!scrollMode) {
               for(int item = 0; item < itemCount; ++item) {
                  int[] rect = itemRects.getInts(item);
                  if (GameCanvas.hitTestAndConsume(rect[0] - 12, rect[1] - 12, rect[2] + 12, rect[3] + 12)) {
                     selectedIndex = item;
                     slideTimer = 3;
                     GameCanvas.playSfx(24);
                     touched = true;
                  }
               }
            }

            // Scrolls scrollTop with the repeat rules described at repeatCounter, clamped to 0 and
            // itemCount - visibleRows.
            if (!touched) {
               boolean down = (0x100008 & pressed) != 0;
               boolean up = (pressed & 0x4004) != 0;
               boolean downHeld = (0x100008 & held) != 0;
               boolean upHeld = (held & 0x4004) != 0;
               if (down) {
                  repeatCounter = 5;
               } else if (downHeld && --repeatCounter <= 0) {
                  repeatCounter = 2;
                  down = true;
               }

               if (up) {
                  repeatCounter = 5;
               } else if (upHeld && --repeatCounter <= 0) {
                  repeatCounter = 2;
                  up = true;
               }

               if (down && scrollTop < itemCount - visibleRows) {
                  ++scrollTop;
               }

               if (up && scrollTop > 0) {
                  --scrollTop;
               }

               // Only drags inside the middle two-thirds column scroll the text: for a 240-pixel
               // width, that is x from 40 to 200. Each full rowHeight of accumulated dragDy moves
               // one row and is taken off dragDy, so with rowHeight 12 a drag of -30 scrolls one
               // row and leaves -18 for the next frame.
               if (scrollMode && GameCanvas.isPointerInside(screenWidth - twoThirdsWidth >> 1, visibleTop, screenWidth + twoThirdsWidth >> 1, visibleBottom)) {
                  if (scrollTop < itemCount - visibleRows && GameCanvas.dragDy < -rowHeight) {
                     ++scrollTop;
                     GameCanvas.dragDy += rowHeight;
                  }

                  if (scrollTop > 0 && GameCanvas.dragDy > rowHeight) {
                     --scrollTop;
                     GameCanvas.dragDy -= rowHeight;
                  }
               }
            }
         }

         // This path handles slot taps and finished tap countdowns. The language screen always
         // goes on to screen 30, whatever the action.
         if (action > -1) {
            if (currentScreen < 8) {
               savedIndices[currentScreen] = selectedIndex;
            }

            transitionTimer = 1;
            if (currentScreen == 25) {
               openScreen(30);
            } else {
               // Leaving screen 2 stores 100 minus each volume: music volume 70 saves 30 in
               // saveInts[4]. Data is written only if a value differs from the stored one.
               if (currentScreen == 2) {
                  int sfxSetting = 100 - GameCanvas.sfxVolume;
                  boolean changed;
                  if (sfxSetting != GameCanvas.saveInts[5]) {
                     GameCanvas.saveInts[5] = sfxSetting;
                     changed = true;
                  } else {
                     changed = false;
                  }

                  int musicSetting = 100 - GameCanvas.musicVolume;
                  if (musicSetting != GameCanvas.saveInts[4]) {
                     GameCanvas.saveInts[4] = musicSetting;
                     changed = true;
                  }

                  if (changed) {
                     GameCanvas.saveGameData();
                  }
               }

               openScreen(action);
            }
         } else {
            // With no tap action pending, bit 0x400 of keysPressed selects the back action. A
            // select key pressed in the same frame overrides it.
            if ((GameCanvas.keysPressed & 0x400) != 0) {
               action = pendingBack;
            }

            if (((usesAltKeys ? 0x200 : 0x20210) & GameCanvas.keysPressed) != 0) {
               action = pendingSelect;
               if (action == -1) {
                  action = values.getInt(selectedIndex);
               }
            }

            // The click sound depends on the BoxALMidlet flags and is never played on screens 15
            // and 25.
            if (action != -1) {
               if (BoxALMidlet.altClickSound) {
                  if (currentScreen != 15 && currentScreen != 25) {
                     GameCanvas.playSfx(0);
                  }
               } else if (!BoxALMidlet.silentClicks && currentScreen != 15 && currentScreen != 25) {
                  GameCanvas.playSfx(24);
               }

               GameCanvas.keysPressed = 0;
               if (currentScreen < 8) {
                  savedIndices[currentScreen] = selectedIndex;
               }

               transitionTimer = 1;
               openScreen(action);
            } else {
               boolean next;
               boolean previous;
               boolean nextHeld;
               boolean previousHeld;
               // Horizontal screens move the selection with a different pair of key masks. The
               // held flags here read keysCurrent only, without touch input.
               if (horizontalMode) {
                  next = (0x40002 & pressed) != 0;
                  previous = (pressed & 0x10001) != 0;
                  nextHeld = (GameCanvas.keysCurrent & 0x40002) != 0;
                  previousHeld = (GameCanvas.keysCurrent & 0x10001) != 0;
               } else {
                  next = (0x100008 & pressed) != 0;
                  previous = (pressed & 0x4004) != 0;
                  nextHeld = (GameCanvas.keysCurrent & 0x100008) != 0;
                  previousHeld = (GameCanvas.keysCurrent & 0x4004) != 0;
               }

               if (!scrollMode) {
                  int previousIndex = selectedIndex;
                  // The selection is kept in view: with 5 rows, 3 visible and scrollTop 0, moving
                  // from row 2 to row 3 sets scrollTop to 1.
                  if (next) {
                     if (selectedIndex < itemCount - 1) {
                        ++selectedIndex;
                        if (selectedIndex > scrollTop + visibleRows - 1) {
                           scrollTop = selectedIndex - visibleRows + 1;
                        }
                     } else if (wrapAround) {
                        selectedIndex = 0;
                        scrollTop = 0;
                     }
                  }

                  // Wrapping back from row 0 with 5 rows and 3 visible selects row 4 and sets
                  // scrollTop to 2.
                  if (previous) {
                     if (selectedIndex > 0) {
                        --selectedIndex;
                        if (selectedIndex < scrollTop) {
                           scrollTop = selectedIndex;
                        }
                     } else if (wrapAround) {
                        selectedIndex = itemCount - 1;
                        if (scrollTop < itemCount - visibleRows) {
                           scrollTop = itemCount - visibleRows;
                        }
                     }
                  }

                  // Restarts the blink on every change. Horizontal screens also start a slide in
                  // the direction of the move.
                  if (selectedIndex != previousIndex || dirtyItems) {
                     blinkTimer = 0;
                     if (horizontalMode) {
                        slideDirection = next ? 1 : -1;
                        slideTimer = 1;
                        slideFrom = previousIndex;
                     }

                     if (selectedIndex >= 0) {
                        selectedWidth = fonts[3].measureWidth(labels.getBytes(selectedIndex));
                     }

                     // On the language screen, moving the selection switches localeIndex at
                     // once and refreshes the buttons.
                     if (currentScreen == 25) {
                        GameCanvas.localeIndex = (byte)values.getInt(selectedIndex);
                        game.setButtons(leftLabel, -1, -1);
                     }

                     dirtyItems = false;
                  }
               } else {
                  // Text screens have no selection, so next and previous only scroll, with the
                  // same repeat rules.
                  if (next) {
                     repeatCounter = 5;
                  } else if (nextHeld && --repeatCounter <= 0) {
                     repeatCounter = 2;
                     next = true;
                  }

                  if (previous) {
                     repeatCounter = 5;
                  } else if (previousHeld && --repeatCounter <= 0) {
                     repeatCounter = 2;
                     previous = true;
                  }

                  if (next && scrollTop < itemCount - visibleRows) {
                     ++scrollTop;
                  }

                  if (previous && scrollTop > 0) {
                     --scrollTop;
                  }
               }

               // The blink only advances on frames where no action fired, cycling 23 down to 0.
               if (--blinkTimer < 0) {
                  blinkTimer = 23;
               }
            }
         }
      }

   }

   /**
    * Sets the select action and places touch slot 0 at one third of the width, minus 36 pixels, at
    * the list's bottom edge.
    */
   static void setSelectKeyLeft(int action) {
      pendingSelect = action;
      GameCanvas.activateSlot(0, screenWidth / 3 - 36, visibleBottom);
   }

   /**
    * The backdrop scrolls 5 units per frame once LevelMap.effectsDone is set, and 1 unit per frame
    * before that.
    */
   static void animate() {
      if (LevelMap.effectsDone) {
         Backdrop.scrollPosition += 5;
      } else {
         ++Backdrop.scrollPosition;
      }

      animTick = SpriteEffects.sineScale(frameCounter & 0x7f, 128, 10);

      for(int wave = 0; wave < 6; ++wave) {
         // Lower waves move faster: with horizonY 100 and a base of 150, each frame moves (50 <<
         // 8) / 100 = 128, half a pixel. Backdrop.horizonY must not be 0.
         waveOffsets[wave] -= (waveBases[wave] - Backdrop.horizonY << 8) / Backdrop.horizonY;
         // A wave that has drifted a full screen width left of centre comes back at the right with
         // a new random band.
         if (waveOffsets[wave] >> 8 < -screenWidth) {
            waveOffsets[wave] = screenWidth << 8;
            waveBases[wave] = randomStart(wave);
         }
      }

   }

   /**
    * Sets the back action and places touch slot 1 at two thirds of the width, minus 36 pixels, at
    * the list's bottom edge.
    */
   static void setBackKeyRight(int action) {
      pendingBack = action;
      GameCanvas.activateSlot(1, screenWidth * 2 / 3 - 36, visibleBottom);
   }

   /**
    * resetState clears the lists before they are set to null. After this, enterScreen must
    * recreate the lists before openScreen runs again.
    */
   static void clearLists() {
      resetState();
      labels = null;
      values = null;
      itemRects = null;
   }

   /**
    * Negative screens are ignored, which is how -1 and the -2 rows do nothing. Every other screen
    * resets the state before its case runs.
    */
   static void openScreen(int screen) {
      if (screen >= 0) {
         // The value is captured before resetState clears values, so that screen 30 can read the
         // language chosen on screen 25.
         int selectedValue = selectedIndex >= 0 && selectedIndex < values.size() ? values.getInt(selectedIndex) : 0;
         resetState();
         currentScreen = screen;
         switch(screen) {
         case 0:
            // Inside the game, screen 0 becomes screen 1, so it runs that script and remembers its
            // selection under slot 1.
            if (inGame) {
               currentScreen = 1;
            }

            runScript(scriptTable[currentScreen]);
            break;
         case 2:
            setTitle(19);
            // Rows with action -2 are drawn right-aligned and never highlighted. The first three
            // rows are the places for the sliders and the vibration icon.
            addOption(435, -2);
            addOption(436, -2);
            addOption(47, -2);
            addOption(49, 8);
            if (GameCanvas.langEnabledCount > 1) {
               addOption(437, 25);
            }

            layoutItems(50);
            // Must come after layoutItems, because it reads the boxes of rows 0 to 2.
            layoutSliders();
            setBackKeyCorner(0);
            break;
         case 11:
            setTitle(53);
            if (BoxALMidlet.showExtraInfo) {
               showText(447);
            }

            if (GameCanvas.useAlternateAbout) {
               showText(446);
            } else {
               showText(60);
            }

            if (GameCanvas.hasMenuButton && !GameCanvas.showDemoButton) {
               messageText = localize("");
               messageText = messageText + GameCanvas.buttonLabel;
               messageText = messageText + GameCanvas.getWord(61);
               showMessage(messageText);
            }

            if (GameCanvas.showDemoButton) {
               messageText = localize("");
               messageText = messageText + GameCanvas.buttonLabel;
               messageText = messageText + GameCanvas.getWord(62);
               showMessage(messageText);
            }

            showText(63);
            layoutItems(50);
            setBackKeyCorner(4);
            break;
         case 25:
            for(int language = 0; language < GameCanvas.langEnabled.length; ++language) {
               if (GameCanvas.langEnabled[language]) {
                  // localeIndex is switched to each language before its row is added, so that
                  // row's label is fetched while that language is current.
                  GameCanvas.localeIndex = (byte)language;
                  addOption(0, language);
               }
            }

            // The locale is set to the first listed language, so the screen starts out in that
            // language.
            selectedIndex = 0;
            GameCanvas.localeIndex = (byte)values.getInt(selectedIndex);
            setLeftButton(1, 30);
            break;
         case 30:
            // Loads the chosen language and then opens screen 15 through a nested call. The return
            // skips the common tail, because that nested call has already run it.
            GameCanvas.chosenLanguage = selectedValue;
            game.loadLanguage(GameCanvas.chosenLanguage);
            if (GameCanvas.showDemoButton) {
               iconBytes = fonts[3].encodeString(GameCanvas.getWord(15));
            }

            openScreen(15);
            return;
         case 31:
            return;
         case 32:
            // Screens 32 to 35 change a setting only when it differs from the saved one, save it,
            // and then show a confirmation through openMenu.
            if (GameCanvas.saveInts[0] == 0) {
               GameCanvas.saveInts[0] = 1;
               GameCanvas.setSoundEnabled(true);
               GameCanvas.saveGameData();
               GameCanvas.tuneStartTime = 0L;
            }

            openMenu(30, 31);
            break;
         case 33:
            if (GameCanvas.saveInts[0] == 1) {
               GameCanvas.saveInts[0] = 0;
               GameCanvas.setSoundEnabled(false);
               GameCanvas.saveGameData();
            }

            openMenu(30, 32);
            break;
         case 34:
            if (GameCanvas.saveInts[2] == 0) {
               GameCanvas.saveInts[2] = 1;
               GameCanvas.saveGameData();
               GameCanvas.vibrate(100);
            }

            openMenu(33, 34);
            break;
         case 35:
            if (GameCanvas.saveInts[2] == 1) {
               GameCanvas.saveInts[2] = 0;
               GameCanvas.saveGameData();
            }

            openMenu(33, 35);
            break;
         case 36:
            // Resets the level data and saves it before showing the confirmation.
            GameCanvas.resetLevelData();
            GameCanvas.saveGameData();
            openMenu(49, 38);
            break;
         case 37:
            // This case and the others that return hand control to the game without building a
            // menu, so the lists stay empty.
            game.switchState(1);
            GameCanvas.stopMusic();
            return;
         case 38:
            game.switchState(7);
            GameCanvas.stopMusic();
            return;
         case 40:
            game.switchState(5);
            return;
         case 41:
            Level.restart();
            game.switchState(5);
            return;
         case 42:
            Level.clear();
            game.switchState(3);
            return;
         case 43:
            Level.clear();
            game.switchState(2);
            return;
         case 44:
            // Turns sound on, restarts the music and then shows the main script, entry 0.
            GameCanvas.saveInts[0] = 1;
            GameCanvas.setSoundEnabled(true);
            GameCanvas.playMusic(0, true);
            runScript(scriptTable[0]);
            break;
         case 45:
            GameCanvas.saveInts[0] = 0;
            soundOn = false;
            GameCanvas.setSoundEnabled(false);
            runScript(scriptTable[0]);
            break;
         case 46:
            // Sets a GameCanvas flag and then reopens screen 0 through a nested call.
            GameCanvas.saveStatus = true;
            openScreen(0);
            return;
         case 47:
            GameCanvas.saveStatus2 = true;
            openScreen(0);
            return;
         case 48:
            GameCanvas.introPending = true;
            game.switchState(3);
            return;
         default:
            runScript(scriptTable[screen]);
            break;
         }

         // Places any rows that the case did not lay out itself. Rows already placed are skipped
         // because of prevItemCount.
         layoutItems(50);
         itemCount = labels.size();
         selectedIndex = 0;
         if (currentScreen < 8) {
            // Restores the selection remembered for screens 0 to 7. Other screens start at row 0.
            selectedIndex = savedIndices[currentScreen];
         }

         if (selectedIndex >= 0) {
            selectedWidth = fonts[3].measureWidth(labels.getBytes(selectedIndex));
         }

         // Recomputes the row metrics for all rows, now that showArrows, visibleRows and the
         // visible edges depend on the full count.
         computeLayout(itemCount);
         scrollTop = 0;

         // With selectedIndex 5 and 3 visible rows, scrollTop ends at 3, so the restored row is
         // the last visible one.
         while(selectedIndex >= scrollTop + visibleRows) {
            ++scrollTop;
         }

         // Input is cleared so that the press which opened this screen does not act on it. The
         // soft-key labels are then passed to the game.
         GameCanvas.touchKeysHeld = 0;
         GameCanvas.keysPressed = 0;
         game.setButtons(leftLabel, rightLabel, -1);
      }
   }

   /**
    * Sets only the label and the select action. No touch slot is placed here.
    */
   static void setLeftButton(int label, int action) {
      leftLabel = label;
      pendingSelect = action;
   }

   /**
    * The frame is at least three small-font lines tall. With smallFontHeight 10 and height 14, it
    * is 30 tall and starts 8 pixels higher, so the content stays centred, then 2 pixels of padding
    * are added on each side.
    */
   static void drawPanelFrame(int y, int width, int height) {
      int frameHeight = smallFontHeight * 3;
      if (height < frameHeight) {
         y -= frameHeight - height >> 1;
      } else {
         frameHeight = height;
      }

      int x = centerX - (width >> 1) - 2;
      y -= 2;
      int frameWidth = width + 4;
      frameHeight += 4;
      // Fills the body, then draws a light top and right edge and a dark left and bottom edge,
      // with single-pixel corners. It draws on the graphics field, not on a canvas argument.
      graphics.setColorRgb(85, 168, 255);
      graphics.fillRect(x, y, frameWidth, frameHeight);
      graphics.setColorRgb(179, 222, 217);
      graphics.fillRect(x, y - 2, frameWidth, 2);
      graphics.fillRect(x + frameWidth, y, 2, frameHeight);
      graphics.fillRect(x - 1, y - 1, 1, 1);
      graphics.fillRect(x + frameWidth, y - 1, 1, 1);
      graphics.setColorRgb(99, 115, 179);
      graphics.fillRect(x - 2, y, 2, frameHeight);
      graphics.fillRect(x, y + frameHeight, frameWidth, 2);
      graphics.fillRect(x - 1, y + frameHeight, 1, 1);
      graphics.fillRect(x + frameWidth, frameHeight + y, 1, 1);
   }

   /**
    * Draws one menu frame. handleSlider and the arrow touch tracking depend on this method running
    * each frame, because they use the positions drawn here.
    */
   static void paint(GraphicsCanvas canvas) {
      if (!inGame) {
         Backdrop.draw();
         drawWaves(canvas);
         SpriteEffects.update();
      }

      int threeQuarterWidth = screenWidth * 3 / 4;
      if (inGame) {
         // The in-game frame is 7/8 of the screen wide. When arrows show, it grows by one arrow
         // height above and one below.
         int frameTop = visibleTop;
         int frameHeight = visibleBottom - visibleTop;
         if (showArrows) {
            frameTop -= arrowHeight;
            frameHeight += arrowHeight << 1;
         }

         drawPanelFrame(frameTop, screenWidth * 7 >> 3, frameHeight);
      }

      if (hasHeaderImage) {
         int headerSprite = 1;
         if (LevelMap.effectsDone) {
            headerSprite = 203;
         }

         if (sprites[headerSprite] != null) {
            sprites[headerSprite].drawPageAt(canvas, 40, 150, 0, 20);
         }
      }

      if (hasTitle) {
         drawCenteredText(canvas, 3, titleBytes, indent, false);
      }

      if (currentScreen == 2) {
         drawSliders(canvas);
      }

      int textY = visibleTop;

      for(int item = 0; item < itemCount; ++item) {
         byte[] label = labels.getBytes(item);
         int[] rect = itemRects.getInts(item);
         int value = values.getInt(item);
         boolean highlighted = false;
         // Text lines are drawn one after another from visibleTop, and only those inside the
         // scroll window. Option rows are drawn at their fixed box.
         if (value == -1) {
            if (item >= scrollTop && item < scrollTop + visibleRows) {
               fonts[0].drawOffsetBytes(canvas, label, rect[0], textY, 20, null, 0, 0);
               textY = rowHeight + textY;
            }
         } else {
            int font;
            // The selected row uses font 3 with the wave offsets and the others use font 4. Rows
            // with action -2 are never highlighted.
            if (value != -2 && (item == selectedIndex || item == highlightIndex)) {
               font = 3;
               highlighted = true;
            } else {
               font = 4;
            }

            if (highlighted) {
               fonts[font].drawOffsetBytes(canvas, label, rect[0], rect[1], 20, waveTable, blinkTimer, 24);
            } else {
               fonts[font].drawOffsetBytes(canvas, label, rect[0], rect[1], 20, null, 0, 0);
            }
         }
      }

      // Arrows are hidden during a transition. Text screens show them by scroll position, and list
      // screens by selection or wrapAround.
      if (showArrows && transitionTimer == 0) {
         boolean canGoBack;
         if (scrollMode) {
            canGoBack = scrollTop > 0;
         } else {
            canGoBack = selectedIndex > 0 || wrapAround;
         }

         boolean canGoForward;
         if (scrollMode) {
            canGoForward = scrollTop + visibleRows < itemCount;
         } else {
            canGoForward = selectedIndex < itemCount - 1 || wrapAround;
         }

         if (horizontalMode) {
            if (slideDirection == 0) {
               // The gap is clamped between half of centerX and centerX minus half an arrow. With
               // centerX 120, selectedWidth 60 and arrowWidth 10, the offset 40 is raised to 60,
               // putting the arrows at x 60 and 180.
               int offset = (selectedWidth >> 1) + arrowWidth;
               int minOffset = centerX >> 1;
               int maxOffset = centerX - (arrowWidth >> 1);
               if (offset < minOffset) {
                  offset = minOffset;
               }

               if (offset <= maxOffset) {
                  maxOffset = offset;
               }

               int arrowY = visibleTop + visibleBottom >> 1;
               // If the arrow row would fall within the bottom band, whose height is that of
               // fonts[currentSlotGroup()], it is moved up by that height.
               if (arrowY >= screenHeight - fonts[GameCanvas.currentSlotGroup()].getHeight()) {
                  arrowY -= fonts[GameCanvas.currentSlotGroup()].getHeight();
               }

               if (canGoBack) {
                  sprites[8].drawPageAt(canvas, centerX - maxOffset, arrowY, 2, 0);
                  trackArrowTouch(centerX - maxOffset, arrowY, 1);
               }

               if (canGoForward) {
                  sprites[8].drawPageAt(canvas, centerX + maxOffset, arrowY, 3, 0);
                  trackArrowTouch(centerX + maxOffset, arrowY, 2);
               }
            }
         } else {
            // Vertical arrows sit just above visibleTop and just below visibleBottom. Their
            // touches map to key bits 4 and 8, while horizontal arrows use bits 1 and 2.
            if (canGoBack) {
               sprites[8].drawPageAt(canvas, centerX, visibleTop - (arrowHeight >> 1) - 2, 0, 0);
               trackArrowTouch(centerX, visibleTop - (arrowHeight >> 1) - 2, 4);
            }

            if (canGoForward) {
               sprites[8].drawPageAt(canvas, centerX, (arrowHeight >> 1) + visibleBottom, 1, 0);
               trackArrowTouch(centerX, visibleBottom + (arrowHeight >> 1), 8);
            }
         }
      }

   }

   /**
    * Wraps the text to two thirds of the width in font 0 and gives each line the action -1. Those
    * lines are drawn as text and cannot be selected.
    */
   static void showMessage(String text) {
      scrollMode = true;
      wrapText(text, twoThirdsWidth, labels, 0);

      for(int line = 0; line < lineCount; ++line) {
         values.addInt(-1);
      }

   }

   /**
    * Converts volumes from 0 to 100 into knob positions from 0 to 104: volume 50 gives 52.
    */
   static void layoutSliders() {
      sliderValue1 = GameCanvas.musicVolume * 104 / 100;
      sliderValue2 = GameCanvas.sfxVolume * 104 / 100;
      int rowX = screenWidth * 5 / 8;
      iconRowX = rowX;
      optionRowX1 = rowX;
      optionRowX0 = rowX;
      sliderDrag = 0;
      knobWidth = sprites[148].getFrameWidth();
      knobHeight = sprites[148].getFrameHeight();
      vibrationIconWidth = sprites[149].getFrameWidth();
      vibrationIconHeight = sprites[149].getFrameHeight();
      // Needs at least three laid-out rows. The sliders sit 20 pixels above rows 0 and 1, and the
      // icon 5 pixels below row 2.
      sliderRowY1 = itemRects.getInts(0)[1] - 20;
      sliderRowY2 = itemRects.getInts(1)[1] - 20;
      vibrationRowY = itemRects.getInts(2)[1] + 5;
   }

   /**
    * Positions only the rows added since the last call, starting at visibleTop.
    */
   static void layoutItems(int xPercent) {
      drawnCount = 0;
      int total = labels.size();
      int added = total - prevItemCount;
      if (added > 0) {
         // A percentage from 0 to 100 uses computeLayout for the new rows. Any other value stacks
         // them at the bottom: two rows with fontHeight 20 on a 320-pixel screen start at 280.
         if (xPercent > -1 && xPercent < 101) {
            computeLayout(added);
         } else {
            rowHeight = fontHeight;
            visibleBottom = screenHeight;
            visibleTop = visibleBottom - added * rowHeight;
         }

         // On a 240-pixel width at 50 percent, a 60-pixel label starts at 90. A -2 row ends at the
         // anchor instead, starting at 60.
         int anchorX = screenWidth * xPercent / 100;
         int item = prevItemCount;
         int y = visibleTop;

         while(item < total) {
            byte[] label = labels.getBytes(item);
            int value = values.getInt(item);
            int font = value == -1 ? 0 : 3;
            int width = fonts[font].measureWidth(label);
            int x = anchorX - (width >> 1);
            if (value == -2) {
               x = anchorX - width;
            }

            // Keeps rows 8 pixels inside both screen edges. For a label wider than the screen
            // minus 16, the right-edge check wins.
            if (x <= 8) {
               x = 8;
            }

            if (x + width > screenWidth - 8) {
               x = screenWidth - 8 - width;
            }

            // Text lines get a box one small-font line tall, while option rows get one fontHeight
            // tall.
            int[] rect = new int[]{x, y, width + x, (value == -1 ? smallFontHeight : fontHeight) + y};
            itemRects.addInts(rect);
            GameCore.log(6, "MenuItem: " + item + " - " + x + "," + y);
            ++item;
            y += rowHeight;
         }
      }

      // Rows are counted as placed even when none were added, so a later call only places the
      // newer rows.
      prevItemCount = total;
   }

   static void setRightButton(int label, int action) {
      rightLabel = label;
      pendingBack = action;
   }

   /**
    * Draws four sprite 125 waves with frames 0 to 3, then two sprite 126 waves whose frame
    * alternates every 4 frames, and then the logo.
    */
   static void drawWaves(GraphicsCanvas canvas) {
      for(int wave = 0; wave < 4; ++wave) {
         PageCache waveSprite = sprites[125];
         int offset = waveOffsets[wave] >> 8;
         waveSprite.drawPageAt(canvas, centerX + offset, waveBases[wave], wave, 0);
      }

      PageCache backWave = sprites[126];
      int backOffset = waveOffsets[4] >> 8;
      backWave.drawPageAt(canvas, centerX + backOffset, waveBases[4], frameCounter >> 2 & 1, 512);
      PageCache frontWave = sprites[126];
      int frontOffset = waveOffsets[5] >> 8;
      frontWave.drawPageAt(canvas, centerX + frontOffset, waveBases[5], frameCounter >> 2 & 1, 0);
      if (sprites[201] != null) {
         int logoX = titleDrawX - (sprites[201].getFrameWidth() >> 1);
         int logoY = titleDrawY - (sprites[201].getFrameHeight() >> 1);
         sprites[201].drawPageAt(canvas, logoX, logoY, 0, 0);
         int[] frames = new int[]{0, 1, 2, 1};
         // The overlay cycles through frames 0, 1, 2 and 1. At frameCounter 3, the index is 6 / 3
         // % 4 = 2.
         sprites[202].drawPageAt(canvas, logoX, logoY, frames[frameCounter * 2 / 3 % frames.length], 0);
      }

   }

   /**
    * Only resets the clip to the whole screen. Nothing is drawn here.
    */
   static void clearScreen() {
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Title ids 26 and 27 show the menu button's label, and every other id shows its word.
    */
   static void setTitle(int titleId) {
      hasTitle = true;
      String title = titleId != 27 && titleId != 26 ? GameCanvas.getWord(titleId) : GameCanvas.buttonLabel;
      titleBytes = fonts[3].encodeString(title);
   }

   static void clearPanel() {
      panelLines = null;
   }

   /**
    * The text is wrapped as message lines, and showMessage turns on scroll mode.
    */
   static void showText(int textId) {
      showMessage(GameCanvas.getWord(textId));
   }

   /**
    * Moves titleY one pixel per frame toward a quarter of the screen height, then sets the drawn
    * position of the title.
    */
   static void tickWave() {
      int targetY = screenHeight / 4;
      if (titleY < targetY) {
         ++titleY;
      }

      if (titleY > targetY) {
         --titleY;
      }

      // On screen 31, the title eases out to the right over the transition. After any other action
      // it eases in from one screen width to the left.
      if (currentScreen == 31) {
         titleDrawX = SpriteEffects.easeInterpolate(titleX, titleX + screenWidth + centerX, transitionTimer, 8, 2);
      } else if (transitionTimer > 0) {
         titleDrawX = SpriteEffects.easeInterpolate(-screenWidth, titleX, transitionTimer, 8, 1);
      } else {
         titleDrawX = titleX;
      }

      // The title bobs on a 32-frame sine cycle. frameCounter only advances here, so the logo
      // animations freeze while in game.
      titleDrawY = titleY + SpriteEffects.sineScale(frameCounter & 0x1f, 32, 8);
      ++frameCounter;
   }

   /**
    * Sets rowHeight, visibleRows, showArrows, visibleTop and visibleBottom for the given number of
    * rows, using the in-game pane, the header area or the menu area.
    */
   static void computeLayout(int rows) {
      // menuAreaHeight, headerAreaHeight and paneHeight are heights, and topMargin, headerAreaTop
      // and paneY top edges.
      int areaHeight = menuAreaHeight;
      int areaTop = topMargin;
      if (inGame) {
         areaHeight = paneHeight;
         areaTop = paneY;
      } else if (hasHeaderImage) {
         areaHeight = headerAreaHeight;
         areaTop = headerAreaTop;
      }

      // Text fits when (areaHeight - 31) / rowHeight is greater than the number of rows. With 267
      // and 12-pixel lines, that is 19. Otherwise, room for two arrows is removed: with
      // arrowHeight 10, (247 - 31) / 12 leaves 18 visible lines.
      if (scrollMode) {
         rowHeight = smallFontHeight;
         if ((areaHeight - 31) / rowHeight > rows) {
            visibleRows = rows;
            showArrows = false;
         } else {
            showArrows = true;
            areaHeight -= arrowHeight * 2;
            visibleRows = (areaHeight - 31) / rowHeight;
         }
      } else if (horizontalMode) {
         visibleRows = 1;
         rowHeight = fontHeight;
         showArrows = rows > 1;
      } else {
         rowHeight = fontHeight;
         showArrows = false;
         visibleRows = rows;
      }

      int listHeight = visibleRows * rowHeight;
      if (scrollMode) {
         visibleTop = areaTop + (areaHeight - listHeight) / 2;
         if (showArrows) {
            visibleTop += arrowHeight;
         }
      } else {
         // For menuAreaHeight 267, four rows and fontHeight 20, listHeight is 80 and the gap is
         // (267 - 80) / 5 = 37, so visibleTop is topMargin + 37 and rowHeight becomes 57.
         int gap = (areaHeight - listHeight) / (visibleRows + 1);
         visibleTop = areaTop + gap;
         rowHeight += gap;
         // With the numbers above, 57 * 4 - 37 + 9 = 200.
         listHeight = rowHeight * visibleRows - gap + 9;
      }

      // visibleBottom is used by paint, the key slots and the drag-scroll box.
      visibleBottom = listHeight + visibleTop;
   }

   /**
    * Runs only on screen 2. With no drag in progress it checks the vibration icon and the knobs,
    * and during a drag it moves the knob.
    */
   static void handleSlider() {
      if (sliderDrag == 0) {
         // A tap on the icon toggles saveInts[2] and vibrates when it switches on. The data is
         // saved on every toggle.
         if (GameCanvas.hitTestAndConsume(iconRowX, vibrationRowY, iconRowX + vibrationIconWidth, vibrationRowY + vibrationIconHeight)) {
            if (GameCanvas.saveInts[2] == 0) {
               GameCanvas.saveInts[2] = 1;
               GameCanvas.vibrate(100);
            } else {
               GameCanvas.saveInts[2] = 0;
            }

            GameCanvas.saveGameData();
         }

         int knobX1 = optionRowX0 - 7 + sliderValue1;
         // Resting the pointer on a knob starts a drag and records the knob's start. The second
         // knob is checked last, so it wins if the boxes overlap.
         if (GameCanvas.isPointerInside(knobX1, sliderRowY1 + 38, knobWidth + knobX1, sliderRowY1 + 38 + knobHeight)) {
            sliderDrag = 1;
            sliderDragStart = sliderValue1;
         }

         int knobX2 = optionRowX1 - 7 + sliderValue2;
         if (GameCanvas.isPointerInside(knobX2, sliderRowY2 + 38, knobWidth + knobX2, sliderRowY2 + 38 + knobHeight)) {
            sliderDrag = 2;
            sliderDragStart = sliderValue2;
         }
      } else if (GameCanvas.pointerDown) {
         // The knob follows dragDx from its start and is clamped from 0 to 104. Position 52 sets
         // volume 52 * 100 / 104 = 50.
         int value = sliderDragStart + GameCanvas.dragDx;
         if (value < 0) {
            value = 0;
         }

         if (value > 104) {
            value = 104;
         }

         if (sliderDrag == 1) {
            sliderValue1 = value;
            GameCanvas.setMusicVolume(sliderValue1 * 100 / 104);
         } else {
            sliderValue2 = value;
            GameCanvas.setSfxVolume(sliderValue2 * 100 / 104);
         }

         // If sound was turned off on screen 45, moving a slider turns sound back on and restarts
         // the music.
         if (!soundOn) {
            soundOn = true;
            GameCanvas.setSoundEnabled(true);
            GameCanvas.playMusic(0, true);
         }
      } else {
         // Releasing the pointer ends the drag, and the next press starts a new hit test.
         sliderDrag = 0;
      }

   }

   /**
    * Places touch slot 5 in the bottom-right corner: on a 240 by 320 screen, at 164, 274.
    */
   static void setBackKeyCorner(int action) {
      pendingBack = action;
      GameCanvas.activateSlot(5, screenWidth - 72 - 4, screenHeight - 42 - 4);
   }

   /**
    * Options whose action is 7 are left out when BoxALMidlet.hideScreen7Option is set.
    */
   static void addOption(int textId, int action) {
      if (action != 7 || !BoxALMidlet.hideScreen7Option) {
         addItem(GameCanvas.getWord(textId), action);
      }

   }

   /**
    * Keeps the previous header and sound-bank values, then returns every per-screen flag, action
    * and list to its default. The lists are cleared, not replaced.
    */
   static void resetState() {
      hadHeaderImage = hasHeaderImage;
      lastSoundBank = soundBank;
      hasHeaderImage = false;
      hasTitle = false;
      scrollMode = false;
      horizontalMode = false;
      // wrapAround defaults to true, so list screens wrap unless something changes it.
      wrapAround = true;
      usesAltKeys = false;
      leftLabel = -1;
      rightLabel = -1;
      pendingSelect = -1;
      pendingBack = -1;
      titleBytes = null;
      labels.clear();
      values.clear();
      itemCount = 0;
      selectedIndex = 0;
      slideDirection = 0;
      slideTimer = 0;
      itemRects.clear();
      drawnCount = 0;
      prevItemCount = 0;
      // Touch slots are dropped too. Each screen places its own slots through the soft-key
      // setters.
      GameCanvas.resetSlots();
   }

   /**
    * Sets the select action and places touch slot 0 at the centre, minus 36 pixels, at the list's
    * bottom edge.
    */
   static void setSelectKey(int action) {
      pendingSelect = action;
      GameCanvas.activateSlot(0, centerX - 36, visibleBottom);
   }

   /**
    * The text is wrapped to 70 percent of the width. With five 12-pixel lines on a 320-pixel
    * screen, flag 4 places it at 218, flag 2 at 130, and neither of them one line from the top.
    */
   static void showPanel(int textId, int flags) {
      if (textId == -1) {
         clearPanel();
      } else {
         panelLines = new MixedList(2);
         panelWidth = screenWidth * 7 / 10;
         panelTick = 0;
         wrapText(GameCanvas.getWord(textId), panelWidth, panelLines, 0);
         int lineHeight = fonts[0].getHeight();
         panelHeight = panelLines.size() * lineHeight;
         if ((flags & 4) != 0) {
            panelY = screenHeight - panelHeight - 42;
         } else if ((flags & 2) != 0) {
            panelY = centerY - panelHeight / 2;
         } else {
            panelY = lineHeight;
         }

         // Flag 8 makes paintPanel grow the frame before the text appears.
         panelAnimated = (flags & 8) != 0;
         panelAnimWidth = 0;
         panelAnimHeight = 0;
         panelPending = true;
      }

   }

   /**
    * The screen height is split into 24 bands. Waves 0 to 3 sit 1 to 4 bands below the horizon,
    * wave 4 six bands and wave 5 nine bands, plus a random part of a band: at height 240, wave 5
    * lies 90 pixels or more below the horizon.
    */
   static int randomStart(int wave) {
      int band = screenHeight / 24;
      int jitter = SpriteEffects.randomInt(band);
      return band * (wave == 5 ? 9 : wave == 4 ? 6 : wave + 1) + Backdrop.horizonY + jitter;
   }

   /**
    * Draws the panel on the graphics field each frame until clearPanel sets panelLines to null.
    */
   static void paintPanel() {
      if (panelLines != null) {
         ++panelTick;
         // An animated panel eases its frame from zero to full size over 6 ticks. A panel that is
         // not animated draws no frame here.
         if (panelAnimated) {
            panelAnimWidth = SpriteEffects.easeInterpolate(0, panelWidth, panelTick, 6, 1);
            panelAnimHeight = SpriteEffects.easeInterpolate(0, panelHeight, panelTick, 6, 1);
            drawPanelFrame(panelY + (panelHeight - panelAnimHeight >> 1), panelAnimWidth, panelAnimHeight);
         } else {
            panelAnimWidth = panelWidth;
            panelAnimHeight = panelHeight;
         }

         // Text appears only once the frame has reached full width, with each line centred at
         // centerX from panelY downward.
         if (panelAnimWidth == panelWidth) {
            int lineHeight = fonts[0].getHeight();
            int lineY = panelY;
            int line = 0;

            try {
               while(line < panelLines.size()) {
                  fonts[0].drawOffsetBytes(graphics, panelLines.getBytes(line), centerX, lineY, 17, null, 0, 0);
                  ++line;
                  lineY += lineHeight;
               }
            } catch (Exception e) {
               // drawing errors are ignored so the panel never breaks the frame
            }
         }

         if (panelPending) {
            GameCanvas.playSfx(95);
            panelPending = false;
         }
      }

   }
}
