/*
 * Keeps the shared static state of a mobile game runtime in one place: screen and soft-key layout,
 * sound players, save slots in a record store, a reader over numbered data resource files, and
 * localized words. Save calls open the store, read or cache a header record that maps slot numbers
 * to record ids, change the record and header, then close the store. Data reads go through
 * readFully, which loadDataFile, seekTo and loadEntry drive from a single absolute position,
 * streamPos. setSoundFiles must run before startSound, since it allocates the player array that
 * every sound call indexes. Words come from a built-in table for ids 0 to 14 and from the file
 * loaded by initBabble for higher ids.
 */
package unnamed;

import midlet.android.J2MEProxy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class GameCore {
   final static boolean[] flagsA;
   final static boolean[] flagsD;
   static boolean pointerUsed;
   public static GameCore instance;
   static int screenHeight;
   static int screenWidth;
   static int contentHeight;
   static int contentWidth;
   static int hiddenTime;
   static long elapsedTime;
   private static long lastSampleTime;
   static int maxDelay;
   static int minDelay;
   static int maxLength;
   static int defaultSize;
   static GameAction soundMode;
   static GameAction soundModeAlt;
   static boolean flagG;
   static boolean flagH;
   static boolean flagI;
   static boolean flagJ;
   static int keyUp;
   static int keyLeft;
   static int keyRight;
   static int keyDown;
   static int keyFire;
   static boolean flagP;
   static boolean flagQ;
   static boolean flagR;
   static boolean flagS;
   static boolean flagT;
   static boolean flagU;
   static int volumeLevel;
   static int lastPointerX;
   static int lastPointerY;
   static int pointerYOffset;
   static boolean flagZ;
   static boolean soundEnabled;
   static long startTime;
   /**
    * Cached header record: six magic bytes, a two-byte little-endian slot count at 6 and 7, then
    * four bytes per slot holding its record id; null until read from the store or built by
    * allocateSaveSlots.
    */
   static byte[] saveHeader;
   /**
    * Set by setSlotRecordId so saveData knows the cached header must be written back to the store.
    */
   static boolean headerDirty;
   /**
    * Non-null only between openRecordStore and closeRecordStore; helper calls that find it already
    * open leave it open.
    */
   static RecordStore recordStore;
   /**
    * Record count taken when the store is opened; readSaveHeader treats zero or less as having no
    * header yet.
    */
   static int recordStoreCount;
   static int headerRecordId;
   static int fontSize;
   static int volumeStep;
   static int volumeMax;
   static int fontStyle;
   static int backgroundColor;
   static int textColor;
   static int menuIndex;
   static BitmapFont softKeyFont;
   /**
    * A sixteenth of the screen height, raised to 8 if smaller, recomputed by updateLayout.
    */
   static int softKeyBarHeight;
   /**
    * When both labels are null no bar is drawn and the content area takes the full screen height.
    */
   static String leftText;
   static String rightText;
   static PageCache softMenu;
   static boolean softBlocked;
   /**
    * mapKey reads entries 1 to 8 of this table, so a non-null table needs at least nine entries.
    */
   static int[] keyMap;
   /**
    * mapKey reads entries 0 to 9 as digits, 10 as star and 11 as hash, so a non-null table needs
    * at least twelve entries.
    */
   static int[] keyMapAlt;
   static int[] keyMapAlt2;
   static int[] savedState;
   static boolean useEnLocale;
   /**
    * Column into babbleTable and index into localeCodes; set by initBabble.
    */
   static byte localeIndex;
   static String[] soundFileNames;
   static int lastSoundPos;
   static int soundCounter;
   static int soundLoopCounter;
   static int scratch;
   static int fontHeight;
   static int cursor;
   static final Font fontDefault;
   static int padding;
   static long lastSaveTime;
   static boolean playing;
   /**
    * One player per sound file name, allocated by setSoundFiles; a null slot has not been loaded
    * or has been released.
    */
   static Player[] soundPlayers;
   /**
    * Last non-tune index started, or -1; startSound compares it to decide whether a reload is
    * needed.
    */
   public static int currentSound;
   private static byte[] cachedBytes;
   static String[] soundFiles;
   /**
    * Last tune started, or -1 when no tune is active; pauseTune, resumeTune and stopTune act on
    * it.
    */
   static int playingTune;
   static long lastPlayTime;
   final static GameAction[] soundModes;
   final static byte[] midiHeader;
   static Player soundPlayer;
   static boolean paused;
   /**
    * Resource name prefix; a suffix letter is appended to name each 262144-byte data file.
    */
   private static String dataFileBase;
   private static int dataBlock;
   /**
    * Bytes already consumed from the file currently open; reaching 262144 means the next file must
    * be opened.
    */
   private static int dataBlockOffset;
   private static char dataFileSuffix;
   /**
    * The current 1024-byte window of paged data; bufferPos is the absolute stream position of its
    * first byte.
    */
   private static byte[] readBuffer;
   private static int bufferPos;
   /**
    * True once fillBuffer has set up paging; closeStream clears it so the next fillBuffer starts
    * over.
    */
   private static boolean bufferReady;
   /**
    * Whole data contents in stream mode, filled once by fillBuffer; loadEntry hands this array out
    * directly.
    */
   public static byte[] dataBytes;
   /**
    * Absolute read position over all data files combined; readFully advances it and seekTo sets
    * it.
    */
   public static int streamPos;
   public static boolean streamBufferOnly;
   /**
    * Shared scratch arrays reused by readUnsignedShort and readUnsignedByte on every call.
    */
   private static byte[] shortBuf;
   private static byte[] byteBuf;
   /**
    * When set, releaseIfIdle keeps the data stream and window open between entry loads.
    */
   static boolean keepAlive;
   private static boolean initDone;
   static byte[] babbleData;
   protected static DataInputStream babbleStream;
   private static InputStream dataStream;
   /**
    * Total data size from the header, -1 until fillBuffer or loadDataFile reads it.
    */
   public static int dataSize;
   public static int entryCount;
   public static int paletteCount;
   /**
    * Absolute start of each entry, indexed by entry number; seekTo takes these values directly.
    */
   public static int[] entryOffsets;
   public static byte[] entryTypes;
   /**
    * Filled by loadEntry: where the entry's bytes begin in the returned array, their length and
    * the flags byte.
    */
   static int entryOffset;
   static int entrySize;
   static short entryFlags;
   /**
    * Filled by detectLanguage; its order matches localeCodes.
    */
   static boolean[] langEnabled;
   static int langEnabledCount;
   public static final String[] localeCodes;
   static final String[][] babbleTable;
   
   /**
    * Only the first instance sets the static sizes; any later construction leaves all static state
    * unchanged. With useDeviceSize set and useFixedSize clear, the sizes are left as they were
    * before.
    */
   public GameCore() {
      log(2, "BoxALApp.paint()");
      if (GameCore.instance == null) {
         GameCore.instance = this;
         BoxALCanvas canvas = getCanvas();
         if (BoxALMidlet.useFixedSize) {
            GameCore.screenWidth = BoxALMidlet.fixedWidth;
            GameCore.screenHeight = BoxALMidlet.fixedHeight;
         }
         else if (!BoxALMidlet.useDeviceSize) {
            GameCore.screenHeight = canvas.getHeight();
            GameCore.screenWidth = canvas.getWidth();
         }
         // Halving runs after either size source, e.g. 240 by 320 becomes 120 by 160, and a blank
         // image of that smaller size is stored on the canvas.
         if (BoxALMidlet.halveSize) {
            GameCore.screenWidth >>= 1;
            GameCore.screenHeight >>= 1;
            BoxALCanvas.scaleBuffer = Image.createBlank(GameCore.screenWidth, GameCore.screenHeight);
         }
         // Runs last because the bar height is derived from the final screenHeight.
         updateLayout();
      }
   }
   
   static short unsignedByte(byte value) {
      // Widens a signed byte without sign extension, e.g. -1 becomes 255 and -128 becomes 128.
      return (short)(value & 0xFF);
   }
   
   static void updateLayout() {
      // Example: a height of 320 gives 20; a height of 100 gives 6, which is raised to the minimum
      // of 8.
      GameCore.softKeyBarHeight = (GameCore.screenHeight >> 4);
      if (GameCore.softKeyBarHeight < 8) {
         GameCore.softKeyBarHeight = 8;
      }
      updateClipBounds();
   }
   
   public static void setVolumeScale(final float scale) {
   }
   
   /**
    * Frequency is limited to maxPitch first, then raised to minPitch, so minPitch wins if the two
    * overlap. Volume is capped at maxToneVolume. Failures are ignored.
    */
   static void playTone(int frequency, int duration, final int volume) {
      if (frequency > BoxALMidlet.maxPitch) {
         frequency = BoxALMidlet.maxPitch;
      }
      if (frequency < BoxALMidlet.minPitch) {
         frequency = BoxALMidlet.minPitch;
      }
      if (duration < BoxALMidlet.minDuration) {
         duration = BoxALMidlet.minDuration;
      }
      // Only the upper bound is applied to volume; lower values, negatives included, pass through
      // unchanged.
      final int clampedVolume = (volume > BoxALMidlet.maxToneVolume) ? BoxALMidlet.maxToneVolume : volume;
      try {
         ResourceLoader.playTone(frequency, duration, clampedVolume);
      }
      catch (Exception ex) {}
   }
   
   /**
    * Does nothing unless playing is set. The synth and tone branches ignore tunes and choose one
    * of two effects by even or odd index. The sound-thread branch starts a new thread per call.
    */
   static void playSound(final int soundIndex, final int loopCount, final boolean isTune) {
      if (GameCore.playing) {
         log(2, "playSound soundindex=" + soundIndex);
         // Tunes are dropped when musicEnabled is off, and other sounds when effectsEnabled is
         // off.
         if ((!BoxALMidlet.musicEnabled && isTune) || (!BoxALMidlet.effectsEnabled && !isTune)) {
            return;
         }
         // The flags are tested in this order and the first one set wins, so useSynthTones
         // overrides useTonePlayer, useSoundThread and the plain player path.
         if (BoxALMidlet.useSynthTones) {
            if (!isTune) {
               // Example: index 3 is odd, so a tone of 50 for 120 at volume 70 plays; index 4
               // gives 40 for 200 at volume 80.
               if (soundIndex % 2 == 0) {
                  playTone(40, 200, 80);
               }
               else {
                  playTone(50, 120, 70);
               }
            }
         }
         else if (BoxALMidlet.useTonePlayer) {
            if (!isTune) {
               if (soundIndex % 2 == 0) {
                  // Both actions start as FIRE, so the even and odd branches behave the same until
                  // either field is reassigned.
                  GameCore.soundMode.dispatch(Display.getInstance(BoxALMidlet.instance));
               }
               else {
                  GameCore.soundModeAlt.dispatch(Display.getInstance(BoxALMidlet.instance));
               }
            }
         }
         else if (BoxALMidlet.useSoundThread) {
            // The arguments are copied into the object's fields before the thread starts, so each
            // call's thread keeps its own values.
            final DeferredCall deferredCall = new DeferredCall();
            deferredCall.soundIndex = soundIndex;
            deferredCall.loopCount = loopCount;
            deferredCall.isTune = isTune;
            new Thread(deferredCall).start();
         }
         else {
            // Default path: loads and starts the player on the calling thread.
            startSound(soundIndex, loopCount, isTune);
         }
      }
   }
   
   static void playEffect(final int index, final boolean ignored) {
      // Clears the cached bytes, then plays the index as a tune with loop count -1; the boolean
      // argument is not read.
      cachedBytes = null;
      playSound(index, -1, true);
   }
   
   /**
    * Has an empty body, so every log call still builds its message string but nothing is output.
    */
   static void log(final int level, final String message) {
   }
   
   /**
    * A null array means the file is loaded from the index-th name, with the type taken from its
    * extension. A byte array is loaded with the type code mimeIndex (1, 4, 5, 6 or 11).
    * soundPlayers must already be allocated.
    */
   static void loadSound(final int index, final byte[] array, final int mimeIndex) {
      log(1, "LoadSound(" + index + ")");
      try {
         InputStream stream;
         if (array == null) {
            final String path = "/" + GameCore.soundFiles[index];
            log(1, "soundfile = " + path);
            // endsWith is case-sensitive, so a name such as sound.MID keeps -1 and the method
            // returns without creating a player. Example: music.wav gives type 4, which
            // getMimeType turns into audio/x-wav.
            int fileType = -1;
            if (path.endsWith(".mid")) {
               log(1, "soundfile.endsWith(.mid)");
               fileType = 1;
            }
            if (path.endsWith(".wav")) {
               log(1, "soundfile.endsWith(.wav)");
               fileType = 4;
            }
            if (path.endsWith(".mp3")) {
               fileType = 5;
            }
            if (path.endsWith(".amr")) {
               fileType = 6;
            }
            if (path.endsWith(".ogg")) {
               fileType = 11;
            }
            if (fileType == -1) {
               log(1, "Unknown MIME type");
               return;
            }
            // Only logged; with a null array the store into soundPlayers throws and the catch
            // block logs the error.
            if (GameCore.soundPlayers == null) {
               log(1, "fxPlayer == null");
            }
            // A null stream is not stopped here; it is handed to createPlayer as is.
            stream = J2MEProxy.openResourceStream(path);
            if (stream == null) {
               log(1, "is==null from " + path);
            }
            GameCore.soundPlayers[index] = ResourceLoader.createPlayer(stream, getMimeType(fileType));
            log(1, "fxPlayer[" + index + "] = ");
            if (GameCore.soundPlayers[index] == null) {
               log(1, "NULL");
            }
            else {
               log(1, " NOT NULL");
            }
         }
         else {
            stream = new ByteArrayInputStream(array);
            GameCore.soundPlayers[index] = ResourceLoader.createPlayer(stream, getMimeType(mimeIndex));
         }
         // If createPlayer returned null, realize throws and the catch block handles it, leaving
         // the slot null.
         if (BoxALMidlet.realizeAfterLoad) {
            GameCore.soundPlayers[index].realize();
         }
      }
      catch (Exception ex) {
         log(1, "load error " + ex);
      }
      log(1, "load ok");
   }
   
   static void setClip(final GraphicsCanvas graphicsCanvas, final int x, final int y, final int width, final int height) {
      graphicsCanvas.setClip(x, y, width, height);
   }
   
   public static void initBabble(final String basePath, final String locale, int dialect) {
      log(2, "bab_init(String szBin, String szLocale, int idxDialect)");
      init();
      log(2, " bab_init B");
      try {
         // A negative dialect means detect it from the locale string; no match falls back to index
         // 0.
         if (dialect < 0) {
            dialect = findLocaleIndex(locale);
            if (dialect == -1) {
               dialect = 0;
            }
         }
         log(2, " bab_init C");
         // Clears the 0x8000 flag that findLocaleIndex sets for a language-only match, e.g. 0x8002
         // becomes 2, the de-DE column.
         GameCore.localeIndex = (byte)(dialect & 0x7FFF);
         log(2, " bab_init D");
         // Example: base path /words with locale index 1 opens /words.fr-FR.
         final InputStream stream = J2MEProxy.openResourceStream(basePath + "." + GameCore.localeCodes[GameCore.localeIndex]);
         log(2, " is = c2ma.android.J2MEProxy.getStream(" + basePath + "." + GameCore.localeCodes[GameCore.localeIndex] + ");");
         log(2, " bab_init E");
         log(2, " bab_init J");
         if (stream == null) {
            log(2, " is IS NULL");
         }
         else {
            log(2, " is NOT NULL");
         }
         // A null stream is still wrapped here; the readInt below then throws and the catch block
         // logs the failure.
         final DataInputStream fileStream = new DataInputStream(stream);
         log(2, " bab_init K");
         if (stream == null) {
            log(2, " dis IS NULL");
         }
         else {
            log(2, " dis NOT NULL");
         }
         // The file starts with a four-byte big-endian byte count, read by DataInputStream, and
         // that many bytes follow.
         final int length = fileStream.readInt();
         log(2, " bab_init L");
         GameCore.babbleData = new byte[length];
         log(2, " bab_init M");
         int read = 0;
         // A single read may return fewer bytes than asked, so reads repeat at the growing offset
         // until length bytes are in.
         do {
            log(2, " bab_init N");
            read += fileStream.read(GameCore.babbleData, read, length - read);
         } while (read < length);
         fileStream.close();
         log(2, " bab_init O");
      }
      catch (Throwable error) {
         log(2, "ERROR: Couldn't load babble file." + error);
      }
      // Built even after a load failure, over the words loaded last; with none, only ids 0 to 14
      // have words. lookupWord resets this stream to the start for each word.
      if (GameCore.babbleData != null) {
         GameCore.babbleStream = new DataInputStream(new ByteArrayInputStream(GameCore.babbleData));
      }
      ensureLoaded();
      log(2, "bab_init DONE");
   }
   
   /**
    * Sizes the player array to the list. Unless loadSoundsOnPlay is set, every named file is loaded
    * now and all are stopped, so no player starts sounding.
    */
   static void setSoundFiles(final String[] soundFiles) {
      GameCore.soundFiles = soundFiles;
      // The new array starts with every slot null, whatever was loaded before.
      GameCore.soundPlayers = new Player[soundFiles.length];
      if (!BoxALMidlet.loadSoundsOnPlay) {
         for (int i = 0; i < soundFiles.length; ++i) {
            if (soundFiles[i] != null) {
               loadSoundAt(i);
            }
         }
         // Stops every player just loaded, so loading alone never leaves a sound playing.
         stopAllSounds();
      }
   }
   
   /**
    * Changes only the cached header and marks it dirty; nothing reaches the store until
    * writeSaveHeader runs. Returns false when no header exists or the slot is past the slot count.
    */
   static boolean setSlotRecordId(final int slot, final int recordId) {
      if (GameCore.saveHeader == null) {
         readSaveHeader();
      }
      if (GameCore.saveHeader == null) {
         return false;
      }
      if (slot >= getSlotCount()) {
         return false;
      }
      // slot record ids follow the 8-byte header, 4 bytes each, little-endian
      final int offset = (slot << 2) + 8;
      for (int i = 0; i < 4; ++i) {
         // Example: slot 2 writes at offset 16; record id 0x01020304 is stored as bytes 04, 03,
         // 02, 01.
         GameCore.saveHeader[offset + i] = toByte(recordId >> (i << 3) & 0xFF);
      }
      GameCore.headerDirty = true;
      return true;
   }
   
   /**
    * Covers three cases: an empty slot with data adds a record, a filled slot with null deletes it
    * and marks the slot empty, and a filled slot with data overwrites it in place. Null data for
    * an empty slot changes nothing and still returns true.
    */
   static boolean saveData(final int slot, final byte[] array) {
      log(0, "static boolean saveData(" + slot + ", " + array + ")");
      openRecordStore();
      // getSlotCount may read the header through the store already opened above; a missing header
      // counts as zero slots, so every slot is rejected.
      if (slot >= getSlotCount()) {
         log(0, "Trying to write to save slot " + slot + ", but not that many slots allocated!");
         closeRecordStore();
         return false;
      }
      if (GameCore.recordStore == null) {
         log(0, "Trying to write to save slot but (iRecordStore==null) ");
         return false;
      }
      final int slotRecordId = getSlotRecordId(slot);
      try {
         // -1 marks an empty slot; a header from allocateSaveSlots holds four 0xFF bytes per slot,
         // which getSlotRecordId reads back as -1.
         if (slotRecordId == -1) {
            if (array != null) {
               setSlotRecordId(slot, GameCore.recordStore.addRecord(array, 0, array.length));
            }
         }
         else if (array == null) {
            GameCore.recordStore.deleteRecord(slotRecordId);
            setSlotRecordId(slot, -1);
         }
         else {
            GameCore.recordStore.setRecord(slotRecordId, array, 0, array.length);
         }
         // The header is written while the store is still open, before the finally block closes
         // it.
         if (GameCore.headerDirty) {
            writeSaveHeader();
         }
         return true;
      }
      catch (Exception ex) {
         log(0, "Trying to write slot " + slot + ", EXCEPTION " + ex);
         return false;
      }
      finally {
         // Runs on every exit from the try block, the return statements included.
         closeRecordStore();
      }
   }
   
   static boolean trySetText(final String url) {
      // With useLocalFile the url is only stored for the canvas and true is returned without a
      // platform request. Otherwise the platform's result is returned, and running is cleared only
      // when the request does not throw.
      if (BoxALMidlet.useLocalFile) {
         BoxALCanvas.exitUrl = url;
         BoxALCanvas.running = false;
         return true;
      }
      boolean platformRequest = false;
      try {
         platformRequest = BoxALMidlet.instance.platformRequest(url);
         BoxALCanvas.running = false;
      }
      catch (Exception ex) {}
      return platformRequest;
   }
   
   public static byte[] readBytes(final byte[] array) {
      // A null array returns null without consuming any data.
      if (array != null) {
         readFully(array);
      }
      return array;
   }
   
   public static short[] readShorts(final short[] array) {
      if (array != null) {
         // Consumes one byte per element and widens each without sign, e.g. byte 0xF0 becomes 240.
         final byte[] bytes = new byte[array.length];
         readFully(bytes);
         for (int i = 0; i < array.length; ++i) {
            array[i] = unsignedByte(bytes[i]);
         }
      }
      return array;
   }
   
   /**
    * Returns 0 when no header can be read and -1 for a slot past the slot count.
    */
   static int getSlotRecordId(final int slot) {
      if (GameCore.saveHeader == null) {
         readSaveHeader();
      }
      if (GameCore.saveHeader == null) {
         return 0;
      }
      if (slot >= getSlotCount()) {
         return -1;
      }
      int recordId = 0;
      final int offset = (slot << 2) + 8;
      for (int i = 0; i < 4; ++i) {
         // Reassembles the four little-endian bytes, e.g. 04, 03, 02, 01 gives 0x01020304; four
         // 0xFF bytes give -1.
         recordId |= unsignedByte(GameCore.saveHeader[offset + i]) << (i << 3);
      }
      return recordId;
   }
   
   static void destroyMidlet() {
      BoxALMidlet.instance.destroy();
   }
   
   /**
    * Returns at once if enough slots already exist. Otherwise builds a new header in which every
    * slot is empty; no earlier slot ids are copied into it, and the records they named stay in the
    * store untouched.
    */
   static boolean allocateSaveSlots(final int count) {
      if (getSlotCount() >= count) {
         return true;
      }
      log(0, "allocateSaveSlots(" + count + ")");
      openRecordStore();
      if (GameCore.recordStore == null) {
         return false;
      }
      // header: magic "HoalHd", slot count (2 bytes), then one record id per slot
      GameCore.saveHeader = new byte[(count << 2) + 8];
      GameCore.saveHeader[0] = 72;
      GameCore.saveHeader[1] = 111;
      GameCore.saveHeader[2] = 97;
      GameCore.saveHeader[3] = 108;
      GameCore.saveHeader[4] = 72;
      GameCore.saveHeader[5] = 100;
      // Little-endian slot count, e.g. 300 is stored as 0x2C then 0x01.
      GameCore.saveHeader[6] = toByte(count & 0xFF);
      GameCore.saveHeader[7] = toByte(count >> 8 & 0xFF);
      for (int i = 8; i < GameCore.saveHeader.length; ++i) {
         GameCore.saveHeader[i] = -1;
      }
      // writeSaveHeader adds a new record while the header id is still unknown, otherwise
      // overwrites the known record.
      writeSaveHeader();
      closeRecordStore();
      return true;
   }
   
   public static int findLocaleIndex(String locale) {
      // A null locale is replaced by the device's microedition.locale property; if that is also
      // null, -1 is returned.
      if (locale == null) {
         locale = null;
         try {
            locale = J2MEProxy.getSystemProperty("microedition.locale");
         }
         catch (Exception ex) {}
      }
      if (locale != null) {
         int match = -1;
         for (int i = 0; i < GameCore.localeCodes.length; ++i) {
            // An exact match ignores case, e.g. FR-fr returns 1.
            if (GameCore.localeCodes[i].toLowerCase().compareTo(locale.toLowerCase()) == 0) {
               match = i;
               break;
            }
         }
         if (match == -1) {
            // only the language part matches: flag the result with 0x8000
            for (int j = 0; j < GameCore.localeCodes.length; ++j) {
               // Compares only the first two letters, e.g. de-AT matches de-DE and returns 2 |
               // 0x8000 = 32770. A locale shorter than two characters makes substring throw.
               if (GameCore.localeCodes[j].toLowerCase().substring(0, 2).compareTo(locale.toLowerCase().substring(0, 2)) == 0) {
                  match = j;
                  return match | 0x8000;
               }
            }
         }
         // -1 when neither pass finds a code.
         return match;
      }
      return -1;
   }
   
   static BoxALCanvas getCanvas() {
      BoxALCanvas.initBoxALCanvas();
      return BoxALCanvas.instance;
   }
   
   static void setSoundVolume(final int index, final int level) {
      try {
         if (BoxALMidlet.useVolumeControl) {
            // Only active with useVolumeControl. Levels at or above maxVolume are replaced by it,
            // e.g. 100 with a maximum of 80 sets 80. Any exception, including a null player slot,
            // is ignored.
            final LevelControl volume = (LevelControl)GameCore.soundPlayers[index].getControl("javax.microedition.media.control.VolumeControl");
            if (volume != null) {
               if (level < BoxALMidlet.maxVolume) {
                  volume.setLevel(level);
               }
               else {
                  volume.setLevel(BoxALMidlet.maxVolume);
               }
            }
         }
      }
      catch (Exception ex) {}
   }
   
   /**
    * A loop count of -1 means endless. currentSound tracks the last non-tune and playingTune the
    * last tune.
    */
   static void startSound(final int index, final int loopCount, final boolean isTune) {
      if (GameCore.playing && index != -1) {
         try {
            // With loadSoundsOnPlay the player is loaded on demand: on every call when
            // reloadEveryPlay is set, otherwise only when index differs from currentSound.
            if (BoxALMidlet.loadSoundsOnPlay) {
               if (BoxALMidlet.reloadEveryPlay) {
                  // In this mode stopSound also releases the previous player, so only the newly
                  // loaded one stays open.
                  if (BoxALMidlet.stopBeforeReload && GameCore.currentSound >= 0) {
                     stopSound(GameCore.currentSound);
                  }
                  loadSoundAt(index);
               }
               else if (GameCore.currentSound != index) {
                  if (BoxALMidlet.stopBeforeReload && GameCore.currentSound >= 0) {
                     stopSound(GameCore.currentSound);
                  }
                  loadSoundAt(index);
               }
            }
            // A load that failed leaves the slot null, so nothing plays and neither tracking field
            // changes.
            if (GameCore.soundPlayers[index] != null) {
               if (BoxALMidlet.prepareBeforePlay) {
                  GameCore.soundPlayers[index].prefetch();
               }
               // an endless loop (-1) may be replaced by a fixed repeat count
               final int loops = (BoxALMidlet.capEndlessLoop && loopCount == -1) ? 500 : loopCount;
               GameCore.soundPlayers[index].setLoopCount(loops);
               // resumeTune uses this same call to resume the current tune.
               GameCore.soundPlayers[index].start();
               if (!isTune) {
                  GameCore.currentSound = index;
               }
               if (isTune) {
                  GameCore.playingTune = index;
               }
            }
         }
         catch (Exception ex) {
            // After an error neither currentSound nor playingTune is updated.
            ex.printStackTrace();
            log(1, "playSound(" + index + ") error: " + ex);
         }
      }
   }
   
   static void drawSoftKeys(final GraphicsCanvas graphicsCanvas) {
      final String leftText = GameCore.leftText;
      final String rightText = GameCore.rightText;
      // Draws only when at least one label is set; the clip is narrowed to the bar and is still
      // set that way when the method returns.
      if (leftText != null || rightText != null) {
         graphicsCanvas.setClip(0, GameCore.screenHeight - GameCore.softKeyBarHeight, GameCore.screenWidth, GameCore.softKeyBarHeight);
         if (GameCore.softMenu != null) {
            final int tileWidth = GameCore.softMenu.getWidth();
            int x;
            // x only counts drawPage calls, since each call uses the same centred bottom position.
            // Example: screen width 240 and tile width 64 start x at -64 and draw five times
            // before x reaches 256; with softBlocked one call is made.
            if (!GameCore.softBlocked) {
               x = 0;
               do {
                  x -= tileWidth;
               } while (x > 0);
            }
            else {
               x = 0;
            }
            do {
               GameCore.softMenu.drawPage(graphicsCanvas, GameCore.screenWidth >> 1, GameCore.screenHeight, 33);
               x += tileWidth;
            } while (x < GameCore.screenWidth && !GameCore.softBlocked);
         }
         else {
            // Without a tile image the bar is filled with the plain background colour.
            graphicsCanvas.setColor(GameCore.backgroundColor);
            graphicsCanvas.fillRect(0, GameCore.screenHeight - GameCore.softKeyBarHeight, GameCore.screenWidth, GameCore.softKeyBarHeight);
         }
         // Example: width 240 gives a left label x of 7 and a right label x of 233.
         final int leftX = GameCore.screenWidth >> 5;
         final int rightX = GameCore.screenWidth - leftX;
         if (GameCore.softKeyFont == null) {
            graphicsCanvas.setColor(GameCore.textColor);
            graphicsCanvas.setFont(Font.getFont(32, 1, 8));
            if (leftText != null) {
               // With the device font, text sits near the bottom edge of the bar; with the bitmap
               // font it is placed at the bar's vertical middle, e.g. 10 above the bottom for a
               // bar of 20.
               graphicsCanvas.drawString(leftText, leftX, GameCore.screenHeight - (GameCore.softKeyBarHeight >> 4), 4 | 0x20);
            }
            if (rightText != null) {
               graphicsCanvas.drawString(rightText, rightX, GameCore.screenHeight - (GameCore.softKeyBarHeight >> 4), 8 | 0x20);
            }
         }
         else {
            if (leftText != null) {
               GameCore.softKeyFont.drawString(graphicsCanvas, leftText, leftX, GameCore.screenHeight - (GameCore.softKeyBarHeight >> 1), 4 | 2);
            }
            if (rightText != null) {
               GameCore.softKeyFont.drawString(graphicsCanvas, rightText, rightX, GameCore.screenHeight - (GameCore.softKeyBarHeight >> 1), 8 | 2);
            }
         }
      }
   }
   
   static void fillRect(final GraphicsCanvas graphicsCanvas, final int x, final int y, final int width, final int height) {
      graphicsCanvas.fillRect(x, y, width, height);
   }
   
   /**
    * Fills the whole array from streamPos and advances streamPos by its length. In stream mode the
    * bytes come from dataBytes. In paged mode they come from 1024-byte reads of the numbered
    * resource files.
    */
   public static void readFully(final byte[] array) {
      int remaining = array.length;
      if (GameCore.streamBufferOnly || BoxALMidlet.dataFileInMemory) {
         // At or past dataSize nothing is copied, so the array keeps its old contents and
         // streamPos does not move.
         if (GameCore.streamPos < GameCore.dataSize) {
            System.arraycopy(GameCore.dataBytes, GameCore.streamPos, array, 0, remaining);
            GameCore.streamPos += remaining;
         }
         return;
      }
      // windowOffset is the requested position's index into readBuffer. A negative value means the
      // request lies before the current window, so the files are reopened from the first one and
      // streamPos is restored afterwards.
      int windowOffset = GameCore.streamPos - GameCore.bufferPos;
      int offset = 0;
      if (windowOffset < 0) {
         final int streamPos = GameCore.streamPos;
         closeStream();
         fillBuffer();
         GameCore.streamPos = streamPos;
         windowOffset = GameCore.streamPos - GameCore.bufferPos;
      }
      do {
         if (windowOffset >= 1024) {
            // the data is split into resource files of 262144 bytes, named by a suffix letter
            int blockOffset = GameCore.dataBlockOffset + windowOffset - 1024;
            // Example right after fillBuffer, with bufferPos -1024, dataBlockOffset 262144 and
            // streamPos 6: windowOffset is 1030 and blockOffset 262150, so one step gives
            // blockOffset 6, blockStart 0, suffix A and bufferPos -1024. The read loop then loads
            // the first window, leaving bufferPos 0 and windowOffset 6.
            if (blockOffset >= 262144) {
               int blockStart = GameCore.bufferPos - GameCore.dataBlockOffset + 1024;
               do {
                  blockOffset -= 262144;
                  blockStart += 262144;
                  ++GameCore.dataBlock;
                  ++GameCore.dataFileSuffix;
               } while (blockOffset >= 262144);
               GameCore.bufferPos = blockStart - 1024;
               windowOffset = GameCore.streamPos - GameCore.bufferPos;
               GameCore.dataBlockOffset = 0;
               try {
                  if (GameCore.dataStream != null) {
                     GameCore.dataStream.close();
                  }
               }
               catch (Exception ex) {}
               GameCore.dataStream = J2MEProxy.openResourceStream(GameCore.dataFileBase + GameCore.dataFileSuffix);
            }
            // Windows can only move forward one at a time, so a forward jump reads and discards
            // every window in between.
            do {
               try {
                  readWindow(GameCore.dataStream);
                  GameCore.bufferPos += 1024;
                  GameCore.dataBlockOffset += 1024;
                  windowOffset -= 1024;
               }
               catch (Exception ex) {
                  // a missing file or a failed read cannot move the window
                  throw new RuntimeException(ex);
               }
            } while (windowOffset >= 1024);
         }
         // Example: windowOffset 1000 with 100 bytes wanted copies 24 now; the next pass slides
         // the window and copies the other 76.
         final int chunk = Math.min(remaining, 1024 - windowOffset);
         System.arraycopy(GameCore.readBuffer, windowOffset, array, offset, chunk);
         windowOffset += chunk;
         offset += chunk;
         GameCore.streamPos += chunk;
         remaining -= chunk;
      } while (remaining > 0);
   }
   
   /**
    * Fills readBuffer from the stream, short only at the stream's end: one read may return fewer
    * bytes than asked.
    */
   static void readWindow(final InputStream stream) throws java.io.IOException {
      // Stops after 1024 bytes or when a read returns 0 or -1; any bytes not reached keep their
      // old contents.
      for (int n = 0, read; n < 1024 && (read = stream.read(GameCore.readBuffer, n, 1024 - n)) > 0; n += read) {
      }
   }
   
   static String getText(final String key) {
      String value;
      // A missing application property becomes an empty string, so callers never get null.
      if ((value = BoxALMidlet.instance.getAppProperty(key)) == null) {
         value = "";
      }
      return value;
   }
   
   static int getSlotCount() {
      if (GameCore.saveHeader == null) {
         readSaveHeader();
      }
      // Example: header bytes 6 and 7 of 0x2C and 0x01 give 300 slots; no header gives 0.
      return (GameCore.saveHeader == null) ? 0 : (unsignedByte(GameCore.saveHeader[6]) + (unsignedByte(GameCore.saveHeader[7]) << 8));
   }
   
   static int mapKey(final int keyCode) {
      // Without a table every key code passes through unchanged.
      if (GameCore.keyMap == null) {
         log(2, "autoPropKeyCode IS NULL");
         return keyCode;
      }
      log(2, "autoPropKeyCode = ");
      for (int i = 0; i < GameCore.keyMap.length; ++i) {
         log(2, "[" + i + "]=" + GameCore.keyMap[i]);
      }
      // The keyMap checks come first, so a code present both here and in an alternate table takes
      // the keyMap result.
      if (keyCode == GameCore.keyMap[1]) {
         return -1;
      }
      if (keyCode == GameCore.keyMap[6]) {
         return -2;
      }
      if (keyCode == GameCore.keyMap[2]) {
         return -3;
      }
      if (keyCode == GameCore.keyMap[5]) {
         return -4;
      }
      if (keyCode == GameCore.keyMap[8]) {
         return -5;
      }
      if (keyCode == GameCore.keyMap[3]) {
         return -6;
      }
      if (keyCode == GameCore.keyMap[4]) {
         return -7;
      }
      if (GameCore.keyMapAlt != null) {
         // Entries 0 to 9 map to the character codes of the digits, e.g. a match at entry 7
         // returns 55, the code of 7; entries 10 and 11 return the codes of star and hash.
         for (int j = 0; j < GameCore.keyMapAlt.length - 2; ++j) {
            if (GameCore.keyMapAlt[j] == keyCode) {
               return j + 48;
            }
         }
         if (GameCore.keyMapAlt[10] == keyCode) {
            return 42;
         }
         if (GameCore.keyMapAlt[11] == keyCode) {
            return 35;
         }
      }
      // The second alternate table is consulted only when the first finds no match.
      if (GameCore.keyMapAlt2 != null) {
         for (int k = 0; k < GameCore.keyMapAlt2.length - 2; ++k) {
            if (GameCore.keyMapAlt2[k] == keyCode) {
               return k + 48;
            }
         }
         if (GameCore.keyMapAlt2[10] == keyCode) {
            return 42;
         }
         if (GameCore.keyMapAlt2[11] == keyCode) {
            return 35;
         }
      }
      return keyCode;
   }
   
   static final int mapKeyToAction(final int keyCode) {
      int action = 0;
      // These two codes map the same way on every model; other codes depend on modelId.
      if (keyCode == -6) {
         action = 3;
      }
      else if (keyCode == -7) {
         action = 4;
      }
      else if (BoxALCanvas.modelId != 4567) {
         // A digit's character code and the negative code mapKey produces share an action, e.g. 56
         // and -2 both give 6. Any unlisted code gives 0.
         switch (keyCode) {
            case -1:
            case 50: {
               action = 1;
               break;
            }
            case 52:
            case -3: {
               action = 2;
               break;
            }
            case 54:
            case -4: {
               action = 5;
               break;
            }
            case 56:
            case -2: {
               action = 6;
               break;
            }
            case 53:
            case -5: {
               action = 8;
               break;
            }
            case 42: {
               action = 11;
               break;
            }
            case 35: {
               action = 12;
               break;
            }
         }
      }
      else {
         // For this one model the canvas translates the code instead of the table.
         action = getCanvas().translateKey(keyCode);
      }
      return action;
   }
   
   static void closeRecordStore() {
      log(0, "closeRecStore");
      try {
         // recordStore is cleared only when close does not throw; after a failure it stays set.
         if (GameCore.recordStore != null) {
            GameCore.recordStore.close();
         }
         GameCore.recordStore = null;
      }
      catch (Exception ex) {
         log(2, "closeRecStore FAILED " + ex);
      }
   }
   
   static long currentTime() {
      return System.currentTimeMillis();
   }
   
   /**
    * Returns null when the slot is past the slot count, the store cannot be opened, the slot is
    * empty or the read fails. A missing header gives a slot count of 0, so that case is caught by
    * the first check.
    */
   static byte[] loadSave(final int slot) {
      log(0, "static byte[] loadData(" + slot + ")");
      openRecordStore();
      if (slot >= getSlotCount()) {
         log(0, "Trying to read slot " + slot + ", but not that many slots allocated!");
         closeRecordStore();
         return null;
      }
      if (GameCore.recordStore == null) {
         log(0, "Trying to read slot but (iRecordStore==null) ");
         return null;
      }
      final int slotRecordId = getSlotRecordId(slot);
      if (slotRecordId == -1) {
         log(0, "Trying to read slot " + slot + ", but no save data");
      }
      byte[] record = null;
      if (slotRecordId != -1) {
         try {
            record = GameCore.recordStore.getRecord(slotRecordId);
         }
         catch (Throwable error) {
            log(0, "Trying to read slot " + slot + ", EXCEPTION " + error);
            record = null;
         }
      }
      // The null-store return above skips this, since there is nothing open to close.
      closeRecordStore();
      return record;
   }
   
   static InputStream openStream(final String path) {
      return J2MEProxy.openResourceStream(path);
   }
   
   /**
    * Every player is stopped before the flag changes, both when turning sound on and off; while
    * the flag is false, playSound and startSound do nothing.
    */
   static void setPlaying(final boolean playing) {
      stopAllSounds();
      GameCore.playing = playing;
   }
   
   static void vibrate(final int duration) {
      // Skipped entirely when noVibration is set.
      if (!BoxALMidlet.noVibration) {
         BoxALCanvas.getDisplay().vibrate(duration);
      }
   }
   
   static void loadDataFile(final String dataFileBase) {
      // Runs once; initDone is set before any read, so a later call does nothing even if this one
      // failed partway.
      if (!GameCore.initDone) {
         GameCore.initDone = true;
         GameCore.dataFileBase = dataFileBase;
         fillBuffer();
         // Header layout, little-endian: three bytes of data size, two of entry count, one of
         // palette count. Example: 00 10 00 03 00 02 gives size 4096, 3 entries and 2 palettes.
         final short[] header = readShortArray(6);
         GameCore.dataSize = header[0] + (header[1] << 8) + (header[2] << 16);
         GameCore.entryCount = header[3] + (header[4] << 8);
         GameCore.paletteCount = header[5];
         GameCore.entryOffsets = new int[GameCore.entryCount];
         GameCore.entryTypes = new byte[GameCore.entryCount];
         for (int i = 0; i < GameCore.entryCount; ++i) {
            // Each entry is four bytes: a three-byte offset, then a type byte; a type byte of 0xFD
            // widens to 253 and casts back to -3.
            final short[] entry = new short[4];
            readShorts(entry);
            GameCore.entryOffsets[i] = entry[0] + (entry[1] << 8) + (entry[2] << 16);
            GameCore.entryTypes[i] = (byte)entry[3];
         }
         GameCore.initDone = true;
         // Closes the data stream unless keepAlive is set.
         releaseIfIdle();
      }
   }
   
   public static void setPaused(final boolean paused) {
      GameCore.paused = paused;
   }
   
   public static String getWord(final int id) {
      return lookupWord(id);
   }
   
   static void openRecordStore() {
      // Opens the store, creating it if missing, only when none is open; the record count is
      // refreshed only on an actual open. On failure recordStore stays null.
      if (GameCore.recordStore == null) {
         try {
            GameCore.recordStore = RecordStore.open("GoGoSave", true);
            if (GameCore.recordStore != null) {
               GameCore.recordStoreCount = GameCore.recordStore.getNumRecords();
               log(0, "openRecStore iRecordStoreCount = " + GameCore.recordStoreCount);
            }
            else {
               log(0, "openRecStore iRecordStore is STILL null");
            }
         }
         catch (Exception ex) {
            log(0, "openRecStore FAILED = " + ex);
         }
      }
      else {
         log(0, "openRecStore iRecordStore wasn't null at the start");
      }
   }
   
   public static String lookupWord(int id) {
      Throwable error;
      if (id <= 14) {
         try {
            // Returns the word's column for the current locale; row 1 holds empty strings. A
            // negative id throws and ends in the catch block, so null is returned.
            return GameCore.babbleTable[id][GameCore.localeIndex];
         }
         catch (Throwable t) {
            error = t;
         }
      }
      else {
         id -= 15;
         try {
            // reset returns the byte-array stream to position 0. The start of the data is a table
            // of four-byte big-endian offsets. Example: id 17 becomes index 2, so the int at bytes
            // 8 to 11 is read; a value of 100 moves to byte 112, two more bytes are skipped, and
            // readUTF reads from byte 114.
            GameCore.babbleStream.reset();
            GameCore.babbleStream.skip(id << 2);
            GameCore.babbleStream.skip(GameCore.babbleStream.readInt());
            GameCore.babbleStream.skip(2L);
            final String utf = GameCore.babbleStream.readUTF();
            // With substituteVersion, the first # is replaced by versionTag, e.g. "v#" becomes "v"
            // followed by the tag; later # characters stay.
            return (BoxALMidlet.substituteVersion && utf.indexOf("#") >= 0) ? (utf.substring(0, utf.indexOf("#")).concat(BoxALMidlet.versionTag).concat(utf.substring(utf.indexOf("#") + 1))) : utf;
         }
         catch (Throwable t) {
            error = t;
         }
      }
      // A null babbleStream, bad offset or short data all end here with null.
      log(2, "Couldn't find word " + id + " " + error);
      return null;
   }
   
   static boolean readSaveHeader() {
      openRecordStore();
      // Cleared first, so every failure path leaves no header cached.
      GameCore.saveHeader = null;
      try {
         if (GameCore.recordStore == null) {
            log(0, "readSaveHeader - iRecordStore - is null");
            return false;
         }
         if (GameCore.recordStoreCount <= 0) {
            log(0, "readSaveHeader - iRecordStoreCount - is " + GameCore.recordStoreCount);
            return false;
         }
         // The first successful read searches all records; later reads fetch the record by its
         // remembered id.
         if (GameCore.headerRecordId == 1879048191) {
            // search the record that starts with the header magic "HoalHd"
            final RecordEnumeration records = GameCore.recordStore.enumerateRecords(null, null, false);
            // Stops at the first record carrying the magic; if none is found the method returns
            // false with no header.
            do {
               if (!records.hasNextElement()) {
                  records.destroy();
                  return false;
               }
               final int recordId = records.nextRecordId();
               final byte[] record = GameCore.recordStore.getRecord(recordId);
               if (record.length > 4 && record[0] == 72 && record[1] == 111 && record[2] == 97 && record[3] == 108 && record[4] == 72 && record[5] == 100) {
                  GameCore.headerRecordId = recordId;
                  GameCore.saveHeader = record;
               }
            } while (GameCore.saveHeader == null);
            records.destroy();
         }
         else {
            GameCore.saveHeader = GameCore.recordStore.getRecord(GameCore.headerRecordId);
         }
         log(0, "readSaveHeader - data is");
         if (GameCore.saveHeader != null) {
            for (int i = 0; i < GameCore.saveHeader.length; ++i) {
               log(0, "recordStoreHeader[" + i + "]=" + GameCore.saveHeader[i]);
            }
         }
         else {
            log(0, "recordStoreHeader null");
         }
      }
      catch (Exception ex) {
         log(2, "readSaveHeader() - FAILED " + ex);
         return false;
      }
      // The store is left open; saveData and loadSave close it after their own work.
      return true;
   }
   
   static void loadSoundAt(final int index) {
      // Loads from the file name at index; the type code 0 is not used on this path.
      loadSound(index, null, 0);
   }
   
   static boolean writeSaveHeader() {
      openRecordStore();
      try {
         log(0, "storeRMSHeader() - data is");
         // With a null header the length access in the write below throws, and the catch block
         // returns false.
         if (GameCore.saveHeader != null) {
            for (int i = 0; i < GameCore.saveHeader.length; ++i) {
               log(0, "recordStoreHeader[" + i + "]=" + GameCore.saveHeader[i]);
            }
         }
         else {
            log(0, "recordStoreHeader null");
         }
         if (GameCore.recordStore == null) {
            log(0, "storeRMSHeader - iRecordStore - is null");
            return false;
         }
         if (GameCore.headerRecordId == 1879048191) {
            GameCore.headerRecordId = GameCore.recordStore.addRecord(GameCore.saveHeader, 0, GameCore.saveHeader.length);
         }
         else {
            GameCore.recordStore.setRecord(GameCore.headerRecordId, GameCore.saveHeader, 0, GameCore.saveHeader.length);
         }
      }
      catch (Exception ex) {
         log(0, "storeRMSHeader() - FAILED " + ex);
         return false;
      }
      return true;
   }
   
   static void updateClipBounds() {
      if (GameCore.leftText == null && GameCore.rightText == null) {
         // Example: screen height 320 with a bar of 20 gives 300 when a label is shown.
         GameCore.contentHeight = GameCore.screenHeight;
      }
      else {
         GameCore.contentHeight = GameCore.screenHeight - GameCore.softKeyBarHeight;
      }
      GameCore.contentWidth = GameCore.screenWidth;
   }
   
   static void playSoundOnce(final int index) {
      // Plays the index as a non-tune sound with a loop count of 1.
      playSound(index, 1, false);
   }
   
   public static int detectLanguage() {
      ensureLoaded();
      final int length = GameCore.localeCodes.length;
      ensureLoaded();
      GameCore.langEnabled = new boolean[length];
      ensureLoaded();
      GameCore.langEnabledCount = 0;
      int enabledIndex = -1;
      // getText never returns null, so the loop always runs; an empty list enables no codes here.
      final String text = getText("C2M-LangList");
      if (text != null) {
         for (int i = 0; i < length; ++i) {
            // indexOf matches any occurrence, so a list such as "en-GB,fr-FR" enables both codes.
            if (text.indexOf(GameCore.localeCodes[i]) >= 0) {
               GameCore.langEnabled[i] = true;
               ++GameCore.langEnabledCount;
               enabledIndex = i;
            }
            else if ((GameCore.localeCodes[i].compareTo("en-GB") == 0 && text.indexOf("en-US") >= 0) || (GameCore.localeCodes[i].compareTo("en-US") == 0 && text.indexOf("en-GB") >= 0)) {
               GameCore.useEnLocale = true;
               GameCore.langEnabled[i] = true;
               ++GameCore.langEnabledCount;
               enabledIndex = i;
            }
         }
      }
      // An index is returned only when exactly one language is enabled; with none listed, all are
      // enabled and the count becomes the number of codes.
      if (GameCore.langEnabledCount != 1) {
         enabledIndex = -1;
         if (GameCore.langEnabledCount == 0) {
            GameCore.langEnabledCount = length;
            for (int j = 0; j < length; ++j) {
               GameCore.langEnabled[j] = true;
            }
         }
      }
      return enabledIndex;
   }
   
   /**
    * Clears currentSound whatever index is. With loadSoundsOnPlay the player is also released, so
    * the next start loads it again.
    */
   static void stopSound(final int index) {
      if (GameCore.soundPlayers[index] != null) {
         try {
            GameCore.currentSound = -1;
            // If stop throws, deallocate and release are skipped and the exception is ignored.
            GameCore.soundPlayers[index].stop();
            if (BoxALMidlet.resetAfterStop) {
               GameCore.soundPlayers[index].deallocate();
            }
            if (BoxALMidlet.loadSoundsOnPlay) {
               releaseSound(index);
            }
         }
         catch (Exception ex) {}
      }
   }
   
   static void init() {
   }
   
   static void releaseSound(final int index) {
      // Closing and nulling the slot makes a later on-demand start load it again.
      if (GameCore.soundPlayers[index] != null) {
         GameCore.soundPlayers[index].close();
         GameCore.soundPlayers[index] = null;
      }
   }
   
   static void stopAllSounds() {
      if (GameCore.soundPlayers != null) {
         log(1, "stopTune");
         // The tune is stopped first, then every slot in order; stopSound skips null slots.
         stopTune();
         log(1, "stopTune OK");
         for (int i = 0; i < GameCore.soundPlayers.length; ++i) {
            log(1, "stopSound(" + i + ");");
            stopSound(i);
            log(1, "stopSound OK");
         }
      }
   }
   
   static void playSoundLoop(final int index) {
      cachedBytes = null;
      // Plays the index as a tune with a loop count of 1.
      playSound(index, 1, true);
   }
   
   static void stopTune() {
      try {
         if (GameCore.playingTune != -1) {
            stopSound(GameCore.playingTune);
         }
         // Reset even when stopping failed, since stopSound ignores its own errors.
         GameCore.playingTune = -1;
      }
      catch (Exception ex) {}
   }
   
   /**
    * Seeks to an absolute position from the start of the data, not relative to the current one.
    * Example: seekTo(500) always leaves streamPos at 500.
    */
   public static void seekTo(final int position) {
      // fillBuffer rewinds streamPos to 0, then the position is added; no data is read until the
      // next readFully.
      fillBuffer();
      skipStream(position);
   }
   
   public static void pauseTune() {
      if (GameCore.playingTune != -1) {
         try {
            // playingTune is kept, so resumeTune calls start on the same player.
            GameCore.soundPlayers[GameCore.playingTune].stop();
         }
         catch (Exception ex) {}
      }
   }
   
   public static short[] readShortArray(final int count) {
      return readShorts(new short[count]);
   }
   
   public static void resumeTune() {
      if (GameCore.playingTune != -1) {
         try {
            GameCore.soundPlayers[GameCore.playingTune].start();
         }
         catch (Exception ex) {}
      }
   }
   
   public static void skipStream(final int count) {
      // Only moves the position, with no bounds check; the next paged readFully slides the window
      // forward to reach it.
      GameCore.streamPos += count;
   }
   
   static byte toByte(final int value) {
      // Keeps the low eight bits, e.g. 255 becomes -1 and 256 becomes 0.
      return (byte)value;
   }
   
   /**
    * Rewinds streamPos to 0. In paged mode an open buffer is kept, so the next read before the
    * current window reopens the files. In stream mode all the data is loaded into dataBytes the
    * first time only.
    */
   public static void fillBuffer() {
      if (!GameCore.streamBufferOnly && GameCore.bufferReady) {
         GameCore.streamPos = 0;
         return;
      }
      if (!BoxALMidlet.dataFileInMemory && !GameCore.streamBufferOnly && GameCore.bufferReady) {
         GameCore.streamPos = 0;
         return;
      }
      // Paged mode: bufferPos -1024 and dataBlockOffset 262144 make the first readFully move to
      // suffix A, one past the @ set here.
      if (!BoxALMidlet.dataFileInMemory && !GameCore.streamBufferOnly) {
         GameCore.bufferPos = -1024;
         GameCore.dataBlock = -1;
         GameCore.dataBlockOffset = 262144;
         GameCore.dataFileSuffix = '@';
         GameCore.bufferReady = true;
         if (GameCore.readBuffer == null) {
            GameCore.readBuffer = new byte[1024];
         }
         try {
            if (GameCore.dataStream != null && GameCore.readBuffer != null) {
               GameCore.dataStream.read(GameCore.readBuffer);
            }
         }
         catch (Exception ex) {}
      }
      else if (GameCore.dataBytes == null) {
         if (GameCore.readBuffer == null) {
            GameCore.readBuffer = new byte[1024];
         }
         InputStream dataStream = null;
         GameCore.dataBlock = 0;
         GameCore.dataBlockOffset = 0;
         GameCore.dataFileSuffix = 'A';
         dataStream = J2MEProxy.openResourceStream(GameCore.dataFileBase + GameCore.dataFileSuffix);
         // A provisional bound of 6 lets the loop run until the real size is read from the first
         // window.
         GameCore.dataSize = 6;
         try {
            GameCore.streamPos = 0;
            boolean sizeRead = false;
            while (GameCore.streamPos < GameCore.dataSize) {
               // Every 262144 bytes the next suffix letter is opened, e.g. the 257th window comes
               // from file B.
               if (GameCore.dataBlockOffset == 262144) {
                  ++GameCore.dataBlock;
                  GameCore.dataBlockOffset = 0;
                  ++GameCore.dataFileSuffix;
                  dataStream.close();
                  dataStream = J2MEProxy.openResourceStream(GameCore.dataFileBase + GameCore.dataFileSuffix);
               }
               // A missing file stops loading; the rest of dataBytes stays zero.
               if (dataStream == null) {
                  break;
               }
               readWindow(dataStream);
               if (!sizeRead) {
                  // the first three bytes hold the total data size
                  GameCore.dataSize = unsignedByte(GameCore.readBuffer[0]);
                  GameCore.dataSize += unsignedByte(GameCore.readBuffer[1]) << 8;
                  GameCore.dataSize += unsignedByte(GameCore.readBuffer[2]) << 16;
                  GameCore.dataBytes = new byte[GameCore.dataSize];
                  sizeRead = true;
               }
               // Only the last window is cut short, e.g. size 5000 copies 904 bytes from the fifth
               // window.
               final int chunk = Math.min(1024, GameCore.dataSize - GameCore.streamPos);
               System.arraycopy(GameCore.readBuffer, 0, GameCore.dataBytes, GameCore.streamPos, chunk);
               GameCore.dataBlockOffset += 1024;
               GameCore.streamPos += 1024;
            }
            dataStream.close();
         }
         catch (Exception ex) {
            ex.getMessage();
         }
      }
      // Both modes finish with the position at the start of the data.
      GameCore.streamPos = 0;
   }
   
   public static int readUnsignedShort() {
      readFully(GameCore.shortBuf);
      // Little-endian, e.g. bytes 0x34 then 0x12 give 0x1234, which is 4660.
      return (GameCore.shortBuf[0] & 0xFF) | ((GameCore.shortBuf[1] & 0xFF) << 8);
   }
   
   static int getEntryType(final int index) {
      // Types -1 to -4 are returned as stored; every other value gives 1, and 0 is returned when
      // no entry table has been loaded. Example: -3 gives -3 while 5 and -5 give 1.
      return (GameCore.entryTypes == null) ? 0 : ((GameCore.entryTypes[index] < 0 && GameCore.entryTypes[index] >= -4) ? GameCore.entryTypes[index] : 1);
   }
   
   public static int readUnsignedByte() {
      readFully(GameCore.byteBuf);
      return GameCore.byteBuf[0] & 0xFF;
   }
   
   static byte[] loadEntry(final int index) {
      byte[] array = null;
      // Only types -3 and -4 load data; every other type returns null.
      switch (getEntryType(index)) {
         default: {
            return null;
         }
         case -3:
         case -4: {
            GameCore.entryOffset = GameCore.entryOffsets[index];
            seekTo(GameCore.entryOffset);
            // Four-byte entry header: a flags byte, then a three-byte little-endian size, e.g. 02
            // 00 01 00 gives flags 2 and size 256.
            final short[] header = readShortArray(4);
            GameCore.entryOffset += 4;
            GameCore.entryFlags = header[0];
            GameCore.entrySize = header[1] + (header[2] << 8) + (header[3] << 16);
            // In memory mode the whole data array is returned, not a copy; entryOffset, already
            // past the header, and entrySize locate the entry inside it.
            if (BoxALMidlet.dataFileInMemory || GameCore.streamBufferOnly) {
               releaseIfIdle();
               array = GameCore.dataBytes;
               break;
            }
            // In paged mode only the entry's bytes are copied out, so entryOffset is set to 0, the
            // start of the returned array.
            array = readBytes(new byte[GameCore.entrySize]);
            GameCore.entryOffset = 0;
            releaseIfIdle();
            break;
         }
      }
      return array;
   }
   
   private static String getMimeType(final int typeCode) {
      String mimeType = null;
      // Type codes match those loadSound derives from file extensions; any other code gives null.
      switch (typeCode) {
         default: {
            mimeType = null;
            break;
         }
         case 1: {
            mimeType = "audio/midi";
            break;
         }
         case 4: {
            mimeType = "audio/x-wav";
            break;
         }
         case 5: {
            mimeType = "audio/mpeg";
            break;
         }
         case 6: {
            mimeType = "audio/amr";
            break;
         }
         case 11: {
            mimeType = "audio/ogg";
            break;
         }
      }
      return mimeType;
   }
   
   public static void releaseIfIdle() {
      if (!GameCore.keepAlive) {
         closeStream();
      }
   }
   
   public static void closeStream() {
      if (GameCore.dataStream != null) {
         try {
            GameCore.dataStream.close();
         }
         catch (Exception ex) {}
      }
      // Clearing the buffer and bufferReady makes the next fillBuffer set up paging from the first
      // file again.
      GameCore.dataStream = null;
      GameCore.readBuffer = null;
      GameCore.bufferReady = false;
      ensureLoaded();
   }
   
   final static void ensureLoaded() {
      // Calls the proxy only while skipLocaleCheck is clear.
      if (!BoxALMidlet.skipLocaleCheck) {
         J2MEProxy.noop();
      }
   }
   
   /**
    * Instance callbacks with empty bodies, except for logging in onFrame and onInit.
    */
   void onKeyPressed(final int keyCode) {
   }
   
   void onPaint(final GraphicsCanvas graphicsCanvas) {
   }
   
   void onSoftKeyPressed(final boolean softRight) {
   }
   
   void onSuspend() {
   }
   
   void onKeyReleased(final int keyCode) {
   }
   
   void onSoftKeyReleased(final boolean softRight) {
   }
   
   void onFrame() {
      log(2, "BoxALApp.frame()");
   }
   
   void onPointerDown(final int n) {
   }
   
   void onResume(final boolean wasPaused) {
   }
   
   int onInit() {
      log(2, "BoxALApp.initApp()");
      return 45;
   }
   
   void onPointerUp(final int n) {
   }
   
   void onDestroy() {
   }
   
   static {
      flagsA = new boolean[] { false, false, false, false, false, false, false, false };
      flagsD = new boolean[] { false, false, false, false, false, false, false, false };
      GameCore.pointerUsed = false;
      GameCore.instance = null;
      screenHeight = 0;
      screenWidth = 0;
      contentHeight = 0;
      contentWidth = 0;
      hiddenTime = 0;
      elapsedTime = 0L;
      lastSampleTime = -1L;
      maxDelay = 100;
      minDelay = 30;
      maxLength = 200;
      defaultSize = 64;
      soundMode = GameAction.FIRE;
      soundModeAlt = GameAction.FIRE;
      flagG = false;
      flagH = false;
      flagI = false;
      flagJ = false;
      keyUp = -1;
      keyLeft = -3;
      keyRight = -4;
      keyDown = -2;
      keyFire = -5;
      flagP = false;
      flagQ = false;
      flagR = false;
      flagS = false;
      flagT = false;
      flagU = false;
      volumeLevel = 1;
      lastPointerX = -1;
      lastPointerY = -1;
      pointerYOffset = 0;
      flagZ = false;
      soundEnabled = true;
      startTime = 0L;
      saveHeader = null;
      headerDirty = false;
      recordStore = null;
      recordStoreCount = 0;
      // marks that the id of the header record is not known yet
      headerRecordId = 1879048191;
      GameCore.fontSize = 4;
      GameCore.volumeStep = 1;
      GameCore.volumeMax = 1;
      fontStyle = 2;
      backgroundColor = 12632256;
      textColor = 255;
      menuIndex = 0;
      softKeyFont = null;
      softKeyBarHeight = 12;
      leftText = null;
      rightText = null;
      softMenu = null;
      softBlocked = false;
      keyMap = null;
      keyMapAlt = null;
      keyMapAlt2 = null;
      savedState = new int[4];
      useEnLocale = false;
      localeIndex = 0;
      // 128 name slots, all null at start.
      soundFileNames = new String[128];
      lastSoundPos = 0;
      soundCounter = 0;
      soundLoopCounter = 0;
      scratch = 0;
      fontHeight = 16;
      cursor = 0;
      fontDefault = Font.getFont(0, 0, 8);
      padding = 16;
      lastSaveTime = -1L;
      playing = false;
      soundPlayers = null;
      GameCore.currentSound = -1;
      cachedBytes = null;
      soundFiles = null;
      playingTune = -1;
      lastPlayTime = -1L;
      soundModes = new GameAction[] { GameAction.FIRE, GameAction.LEFT, GameAction.RIGHT, GameAction.UP, GameAction.DOWN };
      midiHeader = new byte[] { 77, 84, 104, 100, 0, 0, 0, 6, 0, 1, 0, 2, 0, 120, 77, 84, 114, 107, 0, 0, 0, 25, 0, -1, 88, 4, 4, 2, 24, 8, 0, -1, 89, 2, 0, 0, 0, -1, 81, 3, 9, 39, -64, 0, -1, 47, 0, 77, 84, 114, 107, 0, 0, 0, 41, 0, -1, 33, 1, 0, 0, -64, 115, 0, -80, 7, 127, 0, -112, 66, 100, 0, 67, 100, 0, 69, 100, 0, 63, 100, 44, 63, 0, 0, 66, 0, 0, 67, 0, 0, 69, 0, 0, -1, 47, 0 };
      GameCore.soundPlayer = null;
      GameCore.paused = false;
      dataFileBase = null;
      dataBlock = 0;
      dataBlockOffset = 0;
      dataFileSuffix = 'A';
      readBuffer = null;
      // Set properly by fillBuffer before any paged read.
      bufferPos = -1;
      bufferReady = false;
      GameCore.dataBytes = null;
      GameCore.streamPos = 0;
      GameCore.streamBufferOnly = false;
      shortBuf = new byte[2];
      byteBuf = new byte[1];
      GameCore.keepAlive = false;
      initDone = false;
      // Stay -1 until loadDataFile reads the header.
      GameCore.dataSize = -1;
      GameCore.entryCount = -1;
      GameCore.paletteCount = -1;
      GameCore.entryOffsets = null;
      GameCore.entryTypes = null;
      // The order here fixes the column order of babbleTable and the values of localeIndex.
      localeCodes = new String[] { "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES" };
      // Rows are word ids 0 to 14 and columns follow localeCodes; row 1 is all empty strings, so
      // lookupWord(1) returns an empty string.
      babbleTable = new String[][] { { "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL" }, { "", "", "", "", "" }, { "Exit", "Quitter", "Beenden", "Esci", "Salir" }, { "Back", "Retour", "Zur\u00fcck", "Indietro", "Atr\u00e1s" }, { "Continue", "Continuer", "Weiter", "Continua", "Continuar" }, { "Retry", "Retenter", "Erneut versuchen", "Riprova", "Reintentar" }, { "Buy", "Acheter", "Kaufen", "Compra", "Comprar" }, { "No", "Non", "Nein", "No", "No" }, { "Yes", "Oui", "Ja", "S\u00ec", "S\u00ed" }, { "Pause", "Pause", "Pause", "Pausa", "Pausa" }, { "Aim", "Viser", "Zielen", "Obiettivo", "Apuntar" }, { "Cancel Aim", "Annuler ", "Abbrechen", "Cancella", "Cancelar" }, { "Throw", "Lancer", "Werfen", "Lancia", "Lanzar" }, { "Loading", "Chargement", "L\u00e4dt", "Caricamento", "Cargando" }, { "Game Suspended - Press any key to resume", "Partie interrompue - Appuie sur une touche pour reprendre le jeu.", "Spiel unterbrochen - Dr\u00fccke beliebige Taste, um fortzufahren", "Partita Sospesa - Premi un tasto per riprendere", "En pausa - Pulsa cualquier tecla para reanudar" } };
   }
}
