package unnamed;

/**
 * The backdrop of the menus and the map (sky, sea from horizonY down, and the background sprite
 * drifting with scrollPosition) and the queue of sprites those screens load before they show.
 * Queued ids are GameCanvas.spriteTable ids; one already loaded is left out.
 */
public class Backdrop {
   static int scrollPosition;
   static int horizonY = 1;
   static int background = 1;
   static int[] queue = new int[32];
   static int queueSize, queuePos;

   // Per world: pairs of a word id (the level's name) and the level's flags, whose low 8 bits
   // index GameCanvas.levelScores. Filled by the map.
   static int[][] worldLevels = {
         {100, 0, 101, 1 | 0x80000, 102, 2 | 0x10000, 103, 3, 104, 4 | 0x40000, 105, 5 | 0x20000},
         {106, 6, 107, 7 | 0x10000, 108, 8 | 0x1000000, 109, 9 | 0x20000 | 0x800000},
         {110, 10, 111, 11 | 0x10000, 112, 12, 113, 13 | 0x40000},
         {114, 14, 115, 15, 116, 16 | 0x10000, 117, 17 | 0x1000000 | 0x800000}};

   static void reset() {
      clearQueue();
      scrollPosition = 0;
   }

   /** Queues the sprites of a scene. */
   static void open(int[] scene, int from) {
      for (int i = from; i < scene.length; i++) {
         enqueue(scene[i]);
      }
   }

   /** The sprite drawn behind the screen: 1, or 203 once the unlock effect has run. */
   static void setBackground(int id) {
      background = id;
      enqueue(id);
   }

   static void prepare() {
      prepareLoad();
   }

   /** The horizon of the menu's sea: half way down, a quarter of the screen above GameWorld.lowerY. */
   static void layout() {
      horizonY = GameWorld.lowerY - (GameWorld.screenHeight >> 2);
      if (horizonY < 1) {
         horizonY = 1;
      }
   }

   static int getLoadSteps() {
      return getLoadCount();
   }

   static void loadStep() {
      loadNext();
   }

   static void clearQueue() {
      queueSize = 0;
      queuePos = 0;
   }

   static void enqueue(int id) {
      for (int i = 0; i < queueSize; i++) {
         if (queue[i] == id) {
            return;
         }
      }
      if (queueSize == queue.length) {
         int[] grown = new int[queueSize * 2];
         System.arraycopy(queue, 0, grown, 0, queueSize);
         queue = grown;
      }
      queue[queueSize++] = id;
   }

   /** The map's backdrop sprite, as the menu shows it. */
   static void queueDefaults() {
      setBackground(LevelMap.effectsDone ? 203 : 1);
   }

   /**
    * Leaves out the queued sprites that are already loaded and sorts the rest, so the data file is
    * read forward. While sprites remain, the stream is kept open between the steps; the map closes
    * it when its last step is done.
    */
   static void prepareLoad() {
      int kept = 0;
      for (int i = queuePos; i < queueSize; i++) {
         int id = queue[i];
         if (GameCanvas.spriteTable[id] == null) {
            int at = kept++;
            while (at > 0 && queue[at - 1] > id) {
               queue[at] = queue[at - 1];
               at--;
            }
            queue[at] = id;
         }
      }
      queueSize = kept;
      queuePos = 0;
      if (kept > 0) {
         GameCore.keepAlive = true;
      }
   }

   static int getLoadCount() {
      return queueSize - queuePos;
   }

   static void loadNext() {
      if (queuePos < queueSize) {
         GameWorld.loadSprite(queue[queuePos++]);
      }
   }

   static void finishLoading() {
      clearQueue();
   }

   static void loadNow(int id) {
      GameWorld.loadSprite(id);
   }

   static void paintBackground() {
      draw();
   }

   /** The loading text and bar, over the backdrop. */
   static void paintProgress(int progress) {
      GameWorld.drawProgress(progress);
   }

   /**
    * Sky down to horizonY, sea below it, and the background sprite repeated along the sky,
    * drifting left at half the scroll speed.
    */
   static void draw() {
      GraphicsCanvas g = GameWorld.graphics;
      int height = GameWorld.screenHeight;
      SpriteEffects.drawFilled(g, 0, horizonY, 0x35C3FF, 0xC8F0FF);
      SpriteEffects.drawFilled(g, horizonY, height - horizonY, 0x1E78C8, 0x0A2870);
      PageCache sprite = GameCanvas.spriteTable[background];
      if (sprite != null) {
         int width = sprite.getWidth();
         int gap = width << 1;
         int x = -((scrollPosition >> 1) % gap);
         int y = (horizonY - sprite.getHeight()) >> 1;
         for (int i = 0; x < GameWorld.screenWidth; i++) {
            // Every other copy sits a little lower, so the row does not look like a grid.
            sprite.drawPage(g, x, y + ((i & 1) == 0 ? 0 : sprite.getHeight() >> 1), 0);
            x += gap;
         }
      }
   }

   /**
    * Starts the level at node of world (1-based): the loading screen names it, and Level takes its
    * flags.
    */
   static void startLevel(int world, int node) {
      GameWorld.setSelection(world, node);
      Level.start(worldLevels[world - 1][(node << 1) + 1]);
   }
}
