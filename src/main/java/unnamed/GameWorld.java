package unnamed;

/**
 * Start-up and level loading, held in static state like LevelMap: the sound tables, the fonts,
 * the sprites loaded one step at a time into GameCanvas.spriteTable, and the loading and paused
 * screens.
 */
public class GameWorld {
   static int screenWidth, screenHeight, centerX, centerY, lowerY;
   static GraphicsCanvas graphics;

   /**
    * Per sound id: the file name (without ".mid"), and its length in seconds: above 0 it plays as
    * music (looped by GameCanvas), below 0 as an effect, 0 for an id nothing plays.
    */
   static String[] soundNames = new String[96];
   static boolean[] soundIsMidi = new boolean[96];
   static int[] soundLengths = new int[96];

   // The start-up slices: slot buttons; arrows and slider parts; waves and logo; effect sprites.
   static int[][] sharedParts = { { 132, 133, 134, 135, 136, 137, 138 }, { 8, 147, 148, 149, 150 },
         { 125, 126, 201, 202 }, { 39, 41, 42, 43, 44, 45, 46, 47, 49, 127, 154, 155, 156, 157, 158, 159, 162, 174,
               175, 176, 177, 178, 179, 180, 183, 188, 204 } };
   // The sprites still to load and the next one.
   static int[] loadList = new int[64];
   static int loadCount, loadPos;
   static int selectedWorld = -1, selectedNode = -1;

   static {
      int[] ids = { 0, 1, 2, 13, 3, 4, 5, 6, 7, 16, 24, 28, 95 };
      String[] names = { "menu", "map", "level", "intro", "throw", "break", "rescue", "win", "lose", "unlock", "click",
            "status", "panel" };
      int[] seconds = { 16, 16, 16, 6, -1, -1, -1, -3, -3, -2, -1, -1, -1 };
      for (int i = 0; i < soundNames.length; i++) {
         // Ids nothing plays share the click file, so every player has a clip.
         soundNames[i] = "click";
         soundIsMidi[i] = true;
      }
      for (int i = 0; i < ids.length; i++) {
         soundNames[ids[i]] = names[i];
         soundLengths[ids[i]] = seconds[i];
      }
   }

   static void attach(GameCanvas game) {
      loadCount = 0;
      loadPos = 0;
      setSelection(-1, -1);
   }

   /**
    * The five fonts: data entries 206 to 210 with their glyph pages 211 to 215, tinted from the top
    * colour to the bottom one. Entries go into the shared fontTable array the screens hold.
    */
   static void loadFonts() {
      int[] top = { 0xFFFFFF, 0xFFFFFF, 0xFFF060, 0xFFFF40, 0xFFFFFF };
      int[] bottom = { 0xC8E4FF, 0xFFE080, 0xFF8000, 0xFFA000, 0xA0D0FF };
      for (int i = 0; i < 5; i++) {
         GameCanvas.fontTable[i] = new BitmapFont(206 + i, 211 + i, top[i], bottom[i], true);
      }
   }

   static void loadFirstPart() {
      loadSprites(sharedParts[0]);
   }

   static void loadSecondPart() {
      loadSprites(sharedParts[1]);
   }

   static void loadThirdPart() {
      loadSprites(sharedParts[2]);
   }

   static void loadFourthPart() {
      loadSprites(sharedParts[3]);
   }

   static void loadSprites(int[] ids) {
      for (int i = 0; i < ids.length; i++) {
         loadSprite(ids[i]);
      }
   }

   /**
    * Loads a sprite that is not loaded yet. Flag 64 makes its frames images, which the canvas
    * draws mirrored or flipped as the draw flags ask.
    */
   static void loadSprite(int id) {
      if (GameCanvas.spriteTable[id] == null) {
         PageCache page = PageCache.loadPage(id, 64);
         page.finishLoad();
         GameCanvas.spriteTable[id] = page;
      }
   }

   static void loadResourceSet(int[] set, int from) {
      for (int i = from; i < set.length; i++) {
         addToList(set[i]);
      }
   }

   /** The menu backdrop sprite: 1, or 203 once the map's unlock effect has run. */
   static void selectScene(int id) {
      addToList(id);
   }

   static void addToList(int id) {
      if (loadCount == loadList.length) {
         int[] grown = new int[loadCount * 2];
         System.arraycopy(loadList, 0, grown, 0, loadCount);
         loadList = grown;
      }
      loadList[loadCount++] = id;
   }

   static int countLoadSteps() {
      return loadCount - loadPos;
   }

   static void loadNextStep() {
      if (loadPos < loadCount) {
         loadSprite(loadList[loadPos++]);
      }
   }

   /** Drops the listed sprites that are already loaded, so each step loads one. */
   static void startLoading() {
      int kept = 0;
      for (int i = loadPos; i < loadCount; i++) {
         if (GameCanvas.spriteTable[loadList[i]] == null) {
            loadList[kept++] = loadList[i];
         }
      }
      loadCount = kept;
      loadPos = 0;
   }

   /** Frees the menu backdrop, which a level does not draw; Backdrop loads it again for the menus. */
   static void resetScene() {
      GameCanvas.spriteTable[1] = null;
      GameCanvas.spriteTable[203] = null;
   }

   /** Clears what is left of the start-up or map lists before a level is listed. */
   static void preload() {
      loadCount = 0;
      loadPos = 0;
   }

   /** The level is running: the loading screen no longer names it. */
   static void finishLevelLoad() {
      setSelection(-1, -1);
   }

   static void finishLoad() {
      loadCount = 0;
      loadPos = 0;
   }

   /** The world and node being loaded (1-based world, -1 for none). */
   static void setSelection(int world, int node) {
      selectedWorld = world;
      selectedNode = node;
   }

   /** The loading screen, progress 0 to 256. */
   static void drawLoading(int progress) {
      GraphicsCanvas g = graphics;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x1B036E);
      g.fillRect(0, 0, screenWidth, screenHeight);
      drawProgress(progress);
   }

   /** Word 13 ("Loading"), the level's name when one is selected, and a bar filled to progress / 256. */
   static void drawProgress(int progress) {
      GraphicsCanvas g = graphics;
      BitmapFont font = GameCanvas.fontTable[3];
      int y = centerY - font.getHeight() - 4;
      g.setClip(0, 0, screenWidth, screenHeight);
      font.drawString(g, GameCanvas.getWord(13), centerX, y, 17);
      if (selectedWorld > 0 && selectedNode >= 0) {
         int name = Backdrop.worldLevels[selectedWorld - 1][selectedNode << 1];
         GameCanvas.fontTable[0].drawString(g, GameCanvas.getWord(name), centerX, centerY + 18, 17);
      }
      int width = screenWidth >> 1;
      int x = centerX - (width >> 1);
      g.setColor(0xFFFFFF);
      g.fillRect(x - 2, centerY - 2, width + 4, 12);
      g.setColor(0x3B0724);
      g.fillRect(x, centerY, width, 8);
      g.setColor(0xFFD020);
      g.fillRect(x, centerY, width * Math.min(progress, 256) >> 8, 8);
   }

   /** The suspended screen: word 14 on a panel over a dark screen. */
   static void drawPaused() {
      GraphicsCanvas g = graphics;
      BitmapFont font = GameCanvas.fontTable[0];
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x1B036E);
      g.fillRect(0, 0, screenWidth, screenHeight);
      int width = screenWidth * 3 / 4;
      byte[] text = font.encodeString(GameCanvas.getWord(14));
      font.wrapText(text, width);
      int height = font.measureHeight(text);
      int y = centerY - (height >> 1);
      MenuScreen.drawPanelFrame(y, width + 8, height);
      g.setClip(0, 0, screenWidth, screenHeight);
      font.drawBytes(g, text, centerX, y, width, -1, 0, 17, false);
      g.setClip(0, 0, screenWidth, screenHeight);
   }
}
