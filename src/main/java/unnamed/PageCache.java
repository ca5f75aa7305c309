/*
 * Loads image entries from the game data file through GameCore and draws their frames. Per-entry
 * tables (palette index maps, frame offsets, frame bytes) live in static arrays shared by all
 * pages, and initResources must run before any page is built because it sizes those arrays.
 * buildPage reads a header with loadHeader, then either decodes every frame to ARGB bitmaps at
 * once or keeps RLE frame bytes and decodes them at draw time into a small per-page cache.
 * Palettes are 15-bit colours that decodePixels converts, optionally tints, and keeps in a 32-slot
 * shared cache. drawPageAt applies anchors, offsets and flips before handing pixels or an Image to
 * GraphicsCanvas.
 */
package unnamed;

public class PageCache {
   /**
    * Parallel to cachedPixels, 32 rows of six ints: [0] the age tick from nextCacheTick, [1] to
    * [3] the red, green and blue factors, [4] a key byte built from mode bit 16 and alpha, and [5]
    * the palette type stored as a byte.
    */
   static int[][] cacheInfo = null;
   /**
    * Converted palettes (index to ARGB) for the 32 palette cache slots; row i belongs to
    * cacheInfo[i].
    */
   static int[][] cachedPixels = null;
   /**
    * After initResourcesScaled decrements it, each byte holds the number of colours stored for
    * that palette. decodePixels adds one for the transparent index 0.
    */
   private static byte[] pageCodes;
   /**
    * Indexed by flag bits 9 to 12 ((flags & 7680) >> 9, giving 0 to 15) to choose the transform
    * passed to drawImageRegion.
    */
   static final int[] transformTable = {0, 2, 1, 3, 5, 7, 4, 6, 3, 1, 2, 0, 6, 4, 7, 5};
   /**
    * Per entry, the frame bytes kept in memory, either as read from the file or as re-encoded by
    * loadHeader. pageIndices gives each frame's start in it.
    */
   private static byte[][] pageData = null;
   /**
    * One grow-only int buffer shared by every page. A draw that decodes into it overwrites what
    * the previous draw left, so its contents are only good until the next decode.
    */
   private static int[] scratchBuffer = null;
   private static int scratchSize = -1;
   private static byte[][] patternData = null;
   private static int extraPages = 0;
   private static byte[][] paletteData = null;
   private static boolean[] paletteLoaded = null;
   /**
    * Per palette, the file position of its two-byte colours, computed in initResourcesScaled.
    */
   private static short[] pageOffsets = null;
   private static int scale = 128;
   /**
    * Per entry, frame draw offsets: two signed bytes per offset, or three bytes holding two 12-bit
    * values when the wide flag is set.
    */
   static byte[][] drawOffsets = null;
   /**
    * Per entry and frame, the position of the frame's pixel data. It is relative to pageData when
    * that array is used, otherwise to the frame-data start given by pageStarts.
    */
   private static int[][] pageIndices = null;
   /**
    * Per entry, the distance from the entry's file offset to its first frame byte. drawPageAt uses
    * it to address frames directly in GameCore.dataBytes.
    */
   private static short[] pageStarts = null;
   private static boolean ready = false;
   static int screenWidth = 480;
   static int screenHeight = 320;
   /**
    * Scratch array filled by buildParams and returned to its caller. Every call overwrites it, so
    * findCacheSlot copies the values into the cache entry at once.
    */
   static short[] tempParams = new short[10];
   /**
    * Tint factors set by queueParams. The next buildPage takes them as its page's transform and
    * clears this field, so a queued tint reaches one page only.
    */
   static int[] pendingParams = null;
   static long frameCounter = 0;
   /**
    * Visible rectangle for the drawPageAt overlap test. clipRight and clipBottom are exclusive
    * edges, and resetClip restores the full screen.
    */
   static int clipX = 0;
   static int clipY = 0;
   static int clipRight = 480;
   static int clipBottom = 320;
   /**
    * Set by findCacheSlot: true when the chosen cache entry does not already hold pixels for the
    * requested parameters and must be decoded again.
    */
   static boolean cacheMiss = true;
   /**
    * Palette cache slot of the last palette found or built by decodePixels. getPalette sets it to
    * -1 first, so -1 afterwards means no slot was recorded.
    */
   static int lastCacheIndex = -1;
   static byte cacheTick = 0;
   private static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 8, 0, 0, 0, 8, 8, 3, 0, 0, 0, -13, -47, 78, -71, 0, 0, 0, 90, 80, 76, 84, 69, -127, 0, -127};
   private static final byte[] pngFooter = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   static int[] decayRates = {368640, 217620, 114985, 58368, 29297, 14663, 7333, 3667, 1833, 917, 458, 229};
   static int[] sourceBuffer = null;
   static int[] targetBuffer = null;
   /**
    * Index of this page's entry in the data file and in every static per-entry array.
    */
   int pageIndex;
   /**
    * Width and height pairs, either one pair shared by all frames or one pair per frame. When the
    * header has bounds, a final pair holds the bounding frame size.
    */
   private short[] pageDims = null;
   private int[][] pageBitmaps = null;
   /**
    * Per-page draw cache. Each entry holds size pixels, then an age tick at index size, then the
    * ten draw parameters from buildParams. A value of -1 right after the tick marks a free entry.
    */
   private int[][] cacheEntries = null;
   private Image[] imageCache = null;
   private int[] transformParams = null;
   /**
    * Slots used: [0] frame count, [1] load flags, [2] compression, [3] requested size, [4] cache
    * entry count (negative for an Image cache), [5] a draw parameter, [6] and [11] main and mask
    * palette slot hints, [7] cache access counter, [8] to [10] start of the mirrored, flipped and
    * doubly flipped copies in pageBitmaps.
    */
   private short[] pageState = new short[12];
   /**
    * Slots used: [0] one size for all frames, [1] cache holds Images, [2] decode at draw time, [4]
    * frames as Images, [5] load finished, [6] wide offsets, [7] mask runs, [8] nibble index map,
    * [9] frames re-encoded into pageData, [10] per-frame offsets, [11] one shared offset, [12]
    * bounds pair present, [13] read by drawPageAt when choosing the frame data source.
    */
   private boolean[] stateFlags = new boolean[14];
   /**
    * Deferred per-frame operations, each a short array of kind, frame, and arguments. Kind 1
    * applies flips, kind 3 rescales, and kind 5 adds filter copies. A frame of 16384 means every
    * frame.
    */
   short[][] effects = null;
   Object owner = null;

   /* Reads the nibble at the given nibble index, counted from offset. */
   static byte readNibble(byte[] data, int offset, int index) {
      // An even index reads the low nibble of byte index>>1 and an odd index reads the high
      // nibble; for byte 0xA3, index 0 gives 3 and index 1 gives 10. Adding 256 makes a negative
      // byte non-negative before the shift.
      return (index & 1) == 0 ? (byte) (data[offset + (index >> 1)] & 15) : (byte) ((data[offset + (index >> 1)] + 256) >> 4 & 15);
   }

   /*
    * Tints an ARGB colour by per-channel factors. Mode bit 0x80 uses the factors as the colour,
    * bit 0x10 mixes the channels with weights packed into the factors (bit 24 inverts a channel).
    */
   private static int tintColor(int color, int mode, int red, int green, int blue, int alpha) {
      int outRed;
      int outGreen;
      int outBlue;
      // Counts every call, including each pixel recoloured by remapColors.
      frameCounter++;
      // Constant-colour mode: the factors become the output channels directly, clamped to 255.
      if ((mode & 128) != 0) {
         if (red > 255) {
            outRed = 255;
         } else {
            outRed = red;
         }
         outGreen = green > 255 ? 255 : green;
         outBlue = blue > 255 ? 255 : blue;
         if (alpha > 255) {
            alpha = 255;
         }
         // Alpha is given as 0..255 here; the shift below takes 8 fraction bits.
         alpha <<= 8;
      } else {
         int srcBlue = color & 255;
         int srcGreen = (color >> 8) & 255;
         int srcRed = (color >> 16) & 255;
         int srcAlpha = (color >> 24) & 255;
         if ((mode & 16) == 0) {
            // Multiply mode: each channel is scaled by its factor over 256, so 256 keeps the
            // channel. For example, red 200 with factor 128 gives 25600 >> 8 = 100. The 65280
            // clamp is 255 * 256.
            int r = srcRed * red;
            int g = srcGreen * green;
            int b = srcBlue * blue;
            outBlue = (b > 65280 ? 65280 : b) >> 8;
            outRed = (r > 65280 ? 65280 : r) >> 8;
            outGreen = (g > 65280 ? 65280 : g) >> 8;
         } else {
            // Mixing mode: bits 25 to 28 of each factor, shifted into the 0..240 range, are added
            // to its source channel as an offset. Bits 16-23, 8-15 and 0-7 of each factor are
            // weights in 32nds toward the red, green and blue outputs, so a weight of 32 on the
            // channel's own input alone leaves that channel as it was. Sums are clamped to 8160 =
            // 255 * 32 before the shift.
            int r = ((red >> 21) & 240) + srcRed;
            int g = srcGreen + ((green >> 21) & 240);
            int b = srcBlue + ((blue >> 21) & 240);
            int sum = (((red >> 16) & 255) * r) + (((green >> 16) & 255) * g) + (((blue >> 16) & 255) * b);
            outRed = (sum > 8160 ? 8160 : sum) >> 5;
            if ((0x1000000 & red) > 0) {
               outRed = 255 - outRed;
            }
            sum = (((red >> 8) & 255) * r) + (((green >> 8) & 255) * g) + (((blue >> 8) & 255) * b);
            outGreen = (sum > 8160 ? 8160 : sum) >> 5;
            if ((0x1000000 & green) > 0) {
               outGreen = 255 - outGreen;
            }
            sum = (r * (red & 255)) + ((green & 255) * g) + ((blue & 255) * b);
            outBlue = (sum > 8160 ? 8160 : sum) >> 5;
            if ((0x1000000 & blue) > 0) {
               outBlue = 255 - outBlue;
            }
         }
         // Alpha is scaled like the channels: 256 keeps the source alpha and 128 halves it.
         alpha = srcAlpha * alpha;
      }
      int outAlpha = (alpha > 65280 ? 65280 : alpha) >> 8;
      // A nonzero alpha is forced odd, so bit 24 (the lowest alpha bit) stays set. remapColors and
      // finishLoad use that bit to mark recolourable pixels.
      return ((outAlpha > 0 ? outAlpha | 1 : outAlpha) << 24) + (outRed << 16) + (outGreen << 8) + outBlue;
   }

   /*
    * Decodes RLE or raw data, byte- or nibble-packed (mode bit 1), into a byte array or an int array.
    * Returns the source position after the decoded data.
    */
   public static int decodeRle(byte[] src, int count, byte[] dst, int srcOffset, int dstPos, short[] reserved, int[] out, int mode, int compression) {
      // In byte mode, codes up to 127 are runs and higher codes are literal blocks. Nibble mode
      // lowers the split to 7 and counts positions in nibbles from srcOffset, starting at 0.
      int maxRun = 127;
      boolean nibbles = (mode & 1) > 0;
      int pos;
      if (nibbles) {
         pos = 0;
         maxRun = 7;
      } else {
         pos = srcOffset;
      }
      boolean toBytes = dst != null;
      short code;
      int next;
      // With compression 1 the first code is read here; a code of 255, or 15 in nibble mode,
      // switches the rest of the data to raw values.
      if (compression == 1) {
         if (nibbles) {
            next = pos + 1;
            byte nibble = readNibble(src, srcOffset, pos);
            if (nibble == 15) {
               compression = 0;
            }
            code = nibble;
         } else {
            next = pos + 1;
            code = GameCore.unsignedByte(src[pos]);
            if (code == 255) {
               compression = 0;
            }
         }
      } else {
         code = 0;
         next = pos;
      }
      int end;
      // Raw path: copies exactly count values. The result is the byte position just past them.
      if (compression == 0) {
         if (!toBytes) {
            if (nibbles) {
               // In the int nibble path next is a nibble index; a leading odd index takes one high
               // nibble before whole bytes are split low nibble first.
               end = (next >> 1) + srcOffset;
               if ((next & 1) != 0 && count > 0) {
                  out[dstPos] = src[end] >> 4 & 15;
                  count--;
                  dstPos++;
                  end++;
               }
               while (count > 1) {
                  int packed = src[end] & 255;
                  out[dstPos++] = packed & 15;
                  out[dstPos++] = packed >> 4;
                  count -= 2;
                  end++;
               }
               if (count > 0) {
                  out[dstPos] = src[end] & 15;
                  end++;
               }
               return end;
            }
            // Bytes to ints: values are read unsigned, so 0 to 255.
            int stop = count + dstPos;
            for (; dstPos < stop; dstPos++) {
               out[dstPos] = src[next] & 255;
               next++;
            }
            end = next;
         } else if (nibbles) {
            int stop = count + dstPos;
            for (; dstPos < stop; dstPos++) {
               dst[dstPos] = readNibble(src, srcOffset, next);
               next++;
            }
            end = next;
         } else {
            System.arraycopy(src, next, dst, dstPos, count);
            end = next + count;
         }
         // Rounds the nibble index up to whole bytes and adds the start. For example, 5 nibbles
         // read gives (5 + 1) >> 1 = 3 bytes past srcOffset.
         if (nibbles) {
            end++;
            end = (end >> 1) + srcOffset;
         }
      } else {
         // codes above maxRun start a literal block, the others repeat the next value (code + 2) times
         decode: {
            // Every RLE loop ends only when dstPos equals count exactly, so the runs and literals
            // in the data must add up to count.
            if (!toBytes) {
               if (nibbles) {
                  int run = code;
                  while (true) {
                     if (run > maxRun) {
                        int bytePos = (next >> 1) + srcOffset;
                        int literal = run - maxRun;
                        if ((next & 1) != 0) {
                           out[dstPos] = src[bytePos] >> 4 & 15;
                           next++;
                           dstPos++;
                           literal--;
                           bytePos++;
                        }
                        end = next + literal;
                        while (literal > 1) {
                           int packed = src[bytePos] & 255;
                           out[dstPos++] = packed & 15;
                           out[dstPos++] = packed >> 4;
                           literal -= 2;
                           bytePos++;
                        }
                        if (literal > 0) {
                           out[dstPos] = src[bytePos] & 15;
                           dstPos++;
                        }
                     } else {
                        end = next + 1;
                        byte value = readNibble(src, srcOffset, next);
                        out[dstPos++] = value;
                        out[dstPos++] = value;
                        if ((run & 1) > 0) {
                           out[dstPos] = value;
                           run--;
                           dstPos++;
                        }
                        for (; run > 0; run -= 2) {
                           out[dstPos++] = value;
                           out[dstPos++] = value;
                        }
                     }
                     if (dstPos == count) {
                        break decode;
                     }
                     // The next code is read from the nibble just after the previous value or
                     // literal block.
                     run = readNibble(src, srcOffset, end);
                     next = end + 1;
                  }
               }
               // Byte codes into ints: a run code c writes the next byte c + 2 times (code 3 gives
               // 5 copies), and a code c above 127 copies c - 127 bytes.
               int run = code;
               while (true) {
                  if (run > maxRun) {
                     int literal = run - maxRun;
                     while (true) {
                        end = next + 1;
                        out[dstPos++] = src[next] & 255;
                        literal--;
                        if (literal <= 0) {
                           break;
                        }
                        next = end;
                     }
                  } else {
                     end = next + 1;
                     int value = src[next] & 255;
                     out[dstPos++] = value;
                     out[dstPos++] = value;
                     while (run > 0) {
                        out[dstPos] = value;
                        run--;
                        dstPos++;
                     }
                  }
                  if (dstPos == count) {
                     break;
                  }
                  run = src[end] & 255;
                  next = end + 1;
               }
            } else {
               // Output to a byte array. Runs write the value run + 2 times; literals of whole
               // bytes use one arraycopy, while nibble literals go one at a time through
               // readNibble.
               int run = code;
               while (true) {
                  fill: {
                     if (run <= maxRun) {
                        run += 2;
                        byte value;
                        if (nibbles) {
                           value = readNibble(src, srcOffset, next);
                           end = next + 1;
                        } else {
                           value = src[next];
                           end = next + 1;
                        }
                        while (true) {
                           dst[dstPos++] = value;
                           run--;
                           if (run <= 0) {
                              break;
                           }
                        }
                     } else {
                        int literal = run - maxRun;
                        if (nibbles) {
                           while (true) {
                              end = next + 1;
                              dst[dstPos++] = readNibble(src, srcOffset, next);
                              literal--;
                              if (literal <= 0) {
                                 break fill;
                              }
                              next = end;
                           }
                        }
                        System.arraycopy(src, next, dst, dstPos, literal);
                        end = next + literal;
                        dstPos += literal;
                     }
                  }
                  if (dstPos == count) {
                     break;
                  }
                  if (nibbles) {
                     run = readNibble(src, srcOffset, end);
                     next = end + 1;
                     continue;
                  }
                  run = src[end] & 255;
                  next = end + 1;
               }
            }
         }
         // Same rounding of the nibble index to a byte position as in the raw path.
         if (nibbles) {
            end++;
            end = (end >> 1) + srcOffset;
         }
      }
      return end;
   }

   /* RLE-encodes count bytes, packing the result into nibbles when mode bit 1 is set; returns the end of the output. */
   public static int encodeRle(byte[] inBuf, byte[] outBuf, int inPos, int outPos, int count, int mode, int flushMode) {
      // Writes the format decodeRle reads with compression 1. A code c up to maxRun repeats one
      // value c + 2 times, and a higher code carries c - maxRun literal values. A count of zero
      // writes nothing and returns 0. In nibble mode, codes and values are first written one per
      // byte and packed pairwise at the end.
      if (count != 0) {
         int maxRun = 127;
         if ((mode & 1) > 0) {
            maxRun = 7;
         }
         int maxLimit = maxRun + 2;
         int end = count + inPos;
         int out = outPos;
         // The first literal block is limited to maxRun values and later ones to maxRun + 1, for
         // example 7 and then 8 in nibble mode.
         int literalLimit = maxRun;
         int lastRun = 0;
         do {
            // With two values left, for example, the block code is maxRun + 2 and the two values
            // follow it.
            if (end - inPos < 3) {
               // fewer than three bytes left: write them as one literal block
               outBuf[out] = GameCore.toByte(maxRun + end - inPos);
               int dst = out + 1;
               while (true) {
                  out = dst + 1;
                  int nextIn = inPos + 1;
                  outBuf[dst] = inBuf[inPos];
                  if (nextIn >= end) {
                     break;
                  }
                  inPos = nextIn;
                  dst = out;
               }
               break;
            }
            // A literal block stops when three equal values begin at the next position, when its
            // length reaches the limit, or at the end of input. The look-ahead can read up to one
            // element past the last value, so callers give inBuf an extra element.
            if (inBuf[inPos] != inBuf[inPos + 1]) {
               int header;
               int length;
               // The run just written had length 2 (code 0, value). Its two output bytes become
               // the header and first value, and the value is duplicated, so the pair costs no
               // extra header.
               if (lastRun == 2) {
                  // the preceding two-byte run becomes the start of this literal block
                  outBuf[out] = outBuf[out - 1];
                  header = out - 2;
                  length = 2;
               } else {
                  length = 0;
                  header = out;
               }
               out++;
               int nextOut;
               int nextIn;
               while (true) {
                  nextOut = out + 1;
                  nextIn = inPos + 1;
                  outBuf[out] = inBuf[inPos];
                  if ((++length >= literalLimit || nextIn >= end || inBuf[nextIn] == inBuf[nextIn + 1])
                        && (length + 1 >= literalLimit || nextIn + 1 >= end || inBuf[nextIn + 1] == inBuf[nextIn + 2])) {
                     break;
                  }
                  inPos = nextIn;
                  out = nextOut;
               }
               // The header is filled in after the block is copied, since only then is its length
               // known.
               outBuf[header] = GameCore.toByte(maxRun + length);
               literalLimit = maxRun + 1;
               lastRun = 0;
               inPos = nextIn;
               out = nextOut;
            } else {
               // Counts equal values up to maxRun + 2, for example 5 equal bytes give code 3
               // followed by the value.
               lastRun = 1;
               while (++lastRun < maxLimit && inPos + lastRun < end && inBuf[inPos] == inBuf[inPos + lastRun]) {
               }
               inPos += lastRun;
               outBuf[out++] = GameCore.toByte(lastRun - 2);
               outBuf[out++] = inBuf[inPos - 1];
            }
         } while (inPos < end);
         // Packs pairs of output bytes into one byte each, the first in the low nibble. A zero is
         // written past the end so an odd count pads with 0. The return is the packed end: for
         // outPos 0, 9 bytes written gives 5.
         if ((mode & 1) > 0) {
            outBuf[out] = 0;
            int pairs = out - outPos + 1 >> 1;
            int src = outPos;
            int i = 0;
            while (i < pairs) {
               outBuf[outPos] = (byte) (outBuf[src + 1] << 4 | outBuf[src] & 15);
               src += 2;
               i++;
               outPos++;
            }
            out = outPos;
         }
         return out;
      }
      return 0;
   }

   /**
    * Builds page index with the given flags, no size hint and the default cache size.
    */
   static PageCache loadPage(int index, int flags) {
      return loadPageSized(index, flags, -1, -1);
   }

   /**
    * size is the requested display size that buildPage compares against 24, 48, 80 and 112;
    * cacheSize -1 means a quarter of the frame count.
    */
   static PageCache loadPageSized(int index, int flags, int size, int cacheSize) {
      return buildPage(index, flags, size, cacheSize, null);
   }

   /**
    * Any exception while loading is caught, and the page is returned with whatever state it
    * reached.
    */
   private static PageCache buildPage(int index, int flags, int size, int cacheSize, byte[] data) {
      GameCore.ensureLoaded();
      PageCache page = new PageCache();
      page.transformParams = pendingParams;
      pendingParams = null;
      try {
         page.stateFlags[13] = false;
         page.pageState[3] = (short) size;
         page.pageState[1] = (short) flags;
         // Flag bit 4 asks for frames to be decoded at draw time instead of all at load.
         if ((flags & 4) > 0 && !BoxALMidlet.noFrameCache) {
            page.stateFlags[2] = true;
         }
         // Entries whose type is -2 get a page with no header or frames loaded.
         boolean skipLoad = GameCore.getEntryType(index) == -2;
         page.pageIndex = index;
         boolean useImages = BoxALMidlet.preferImages || (flags & 64) > 0;
         boolean fullCache = false;
         boolean smallCache = false;
         // Size thresholds: below 80 frames are decoded at draw time, from 48 to 79 with the full
         // cache size, from 24 to 47 with a quarter of it (at least 1). From 112 up, Images are
         // used unless largePagesAsPixels is set. For example, size 30 with 40 frames gives
         // cacheSize 10 and 2 cache entries.
         if (size >= 0) {
            int scaledSize = scale * size;
            if (!BoxALMidlet.largePagesAsPixels && size >= 112) {
               useImages = true;
            }
            if (!BoxALMidlet.noFrameCache && size < 80) {
               page.stateFlags[2] = true;
               if (size >= 48) {
                  fullCache = true;
               } else if (size >= 24) {
                  smallCache = true;
               }
            }
         }
         if (useImages) {
            page.stateFlags[4] = true;
         }
         if (!skipLoad) {
            page.loadHeader();
            // Applies the flip bits of the load flags, either to the decoded bitmaps now or as a
            // deferred effect.
            page.setFrame(flags);
            if (cacheSize == -1) {
               cacheSize = page.getPageCount() >> 2;
            }
            if (fullCache) {
               page.reloadPage(cacheSize);
            }
            if (smallCache) {
               int quarter = cacheSize >> 2;
               page.reloadPage(quarter < 1 ? 1 : quarter);
            }
            GameCore.ensureLoaded();
            // Pages that decoded everything at load no longer need the nibble index map. Only a
            // map allocated by this load is dropped, since a map that already existed may belong
            // to another page.
            if (!page.stateFlags[2] && paletteLoaded[page.pageIndex]) {
               paletteData[page.pageIndex] = null;
            }
         }
      } catch (Exception e) {
      }
      return page;
   }

   static void clearPage(int index) {
      // Does nothing when noFrameCache is set or the index is out of range.
      if (!BoxALMidlet.noFrameCache && pageData != null && index >= 0 && index < pageData.length) {
         pageData[index] = null;
         GameCore.ensureLoaded();
      }
   }

   /**
    * Queues the tint for the next buildPage. The mode argument is not stored.
    */
   static void queueParamsWithMode(int red, int green, int blue, int alpha, int mode) {
      queueParams(red, green, blue, alpha);
   }

   static void appendPage(int index, byte[] data, int length) {
      appendPageBytes(index, data, 0, length);
   }

   /**
    * Each call allocates a new array and copies the existing bytes, so building an entry from many
    * appends copies its earlier bytes again each time.
    */
   static void appendPageBytes(int index, byte[] data, int offset, int length) {
      int pos;
      if (pageData[index] != null) {
         pos = pageData[index].length;
         byte[] grown = new byte[pos + length];
         System.arraycopy(pageData[index], 0, grown, 0, pos);
         pageData[index] = grown;
      } else {
         pageData[index] = new byte[length];
         pos = 0;
      }
      int i = 0;
      while (i < length) {
         pageData[index][pos] = data[i + offset];
         i++;
         pos++;
      }
      GameCore.ensureLoaded();
   }

   static void initResources(String name) {
      initResourcesScaled(name, -1);
   }

   /**
    * File layout read here: a 6-byte header and 4 bytes per entry, then one count byte per
    * palette, then the palettes' two-byte colours back to back. Must run before any page is built,
    * since it allocates every per-entry static array, sized to the entry count plus extraPages.
    */
   static void initResourcesScaled(String name, int newScale) {
      if (newScale >= 0) {
         scale = newScale;
      }
      GameCore.loadDataFile(name);
      GameCore.seekTo((GameCore.entryCount * 4) + 6);
      pageCodes = new byte[GameCore.paletteCount];
      pageOffsets = new short[GameCore.paletteCount];
      GameCore.readBytes(pageCodes);
      int offset = (GameCore.entryCount << 2) + 6 + GameCore.paletteCount;
      for (int i = 0; i < GameCore.paletteCount; i++) {
         // For example, a count byte of 17 becomes 16 stored colours, the next palette starts 32
         // bytes later, and decodePixels builds 17 entries with index 0 transparent.
         pageCodes[i]--;
         pageOffsets[i] = (short) offset;
         offset += GameCore.unsignedByte(pageCodes[i]) << 1;
      }
      paletteData = new byte[GameCore.entryCount + extraPages][];
      paletteLoaded = new boolean[GameCore.entryCount + extraPages];
      pageData = new byte[GameCore.entryCount + extraPages][];
      drawOffsets = new byte[GameCore.entryCount + extraPages][];
      pageIndices = new int[GameCore.entryCount + extraPages][];
      pageStarts = new short[GameCore.entryCount + extraPages];
      patternData = new byte[extraPages][];
      GameCore.releaseIfIdle();
      cachedPixels = new int[32][];
      cacheInfo = new int[32][];
   }

   /**
    * Appends one effect, copying the array each time.
    */
   private void addEffect(short[] effect) {
      int length;
      if (this.effects == null) {
         this.effects = new short[1][];
         length = 0;
      } else {
         length = this.effects.length;
         short[][] grown = new short[length + 1][];
         System.arraycopy(this.effects, 0, grown, 0, length);
         this.effects = grown;
         GameCore.ensureLoaded();
      }
      this.effects[length] = effect;
   }

   /**
    * The stored parameters are ints holding sign-extended shorts, so narrowing them back to short
    * restores the values written by findCacheSlot. Either array being null counts as no match.
    */
   private boolean matchesHeader(short[] params, int[] entry, int headerPos) {
      if (params != null && entry != null) {
         for (int i = 0; i < 10; i++) {
            if (((short) entry[headerPos + 1 + i]) != params[i]) {
               return false;
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Checks the hinted slot first and falls back to scanning all 32 slots. A hit refreshes the
    * slot's age tick, and a hit found by scanning also updates lastCacheIndex.
    */
   static int[] findCachedPixels(int slot, int type, int red, int green, int blue, int alpha, int mode) {
      if (slot < 0 || !cacheMatches(slot, type, red, green, blue, alpha, mode)) {
         for (int i = 0; i < 32; i++) {
            if (cacheMatches(i, type, red, green, blue, alpha, mode)) {
               lastCacheIndex = i;
               cacheInfo[i][0] = nextCacheTick();
               return cachedPixels[i];
            }
         }
         return null;
      }
      cacheInfo[slot][0] = nextCacheTick();
      return cachedPixels[slot];
   }

   private int[] resizeBuffer(int width, int height, int scaleX, int scaleY, int frame, int[] pixels, boolean smooth) {
      int pageHeight = getPageHeight(frame);
      int pageWidth = getPageWidth(frame);
      // A width or height of -1 is derived from the frame size with scale factors in 256ths, for
      // example 128 on a 40-pixel width gives 20.
      if (width == -1) {
         width = (scaleX * pageWidth) >> 8;
      }
      if (height == -1) {
         height = (scaleY * pageHeight) >> 8;
      }
      if (width != pageWidth || height != pageHeight) {
         int[] resized = new int[width * height];
      }
      return pixels;
   }

   /**
    * Every entry gets size pixel slots plus one tick and ten parameters. The -1 at size + 1 is the
    * free marker that findCacheSlot looks for.
    */
   private void allocCacheEntries(int count, int size) {
      this.cacheEntries = new int[count][];
      for (int i = 0; i < count; i++) {
         this.cacheEntries[i] = new int[(size + 10) + 1];
         this.cacheEntries[i][size + 1] = -1;
      }
   }

   /**
    * Reads the palette's colours from pageOffsets[index] in the open file stream into a new array,
    * for the mode where the data is not held in memory.
    */
   static byte[] loadPageBytes(int index) {
      GameCore.seekTo(pageOffsets[index]);
      byte[] data = new byte[(GameCore.unsignedByte(pageCodes[index]) + 1) * 3];
      GameCore.readBytes(data);
      GameCore.releaseIfIdle();
      return data;
   }

   /* Finds the cache entry matching the draw parameters, or picks a free or the oldest one; cacheMiss tells which. */
   private int findCacheSlot(int flags, int frame) {
      int headerPos = 0;
      if (this.cacheEntries != null) {
         // All entries have the same length, so the header position of entry 0 holds for all of
         // them.
         headerPos = this.cacheEntries[0].length - 1 - 10;
      }
      cacheMiss = true;
      int slot;
      if (this.pageState[4] != 0) {
         short[] params = buildParams(flags, frame);
         int entryCount = this.pageState[4];
         if (entryCount < 0) {
            entryCount = -entryCount;
         }
         // The access counter is a short and wraps past 32767 to negative values; ages are taken
         // against the low 15 bits of each stored tick.
         this.pageState[7]++;
         slot = -1;
         for (int i = 0; i < entryCount && slot == -1; i++) {
            if (matchesHeader(params, this.cacheEntries[i], headerPos)) {
               slot = i;
            }
         }
         boolean wrapped = false;
         if (slot > -1) {
            cacheMiss = false;
         } else {
            cacheMiss = true;
            int oldest = 0;
            int maxAge = 0;
            for (int i = 0; i < entryCount && slot == -1; i++) {
               if (slot < 0) {
                  if (this.cacheEntries[i][headerPos + 1] == -1) {
                     slot = i;
                  } else {
                     int age = this.pageState[7] - (this.cacheEntries[i][headerPos] & 32767);
                     if (age < 0) {
                        wrapped = true;
                        age += 65536;
                     }
                     if (age > maxAge) {
                        maxAge = age;
                        oldest = i;
                     }
                  }
               }
            }
            if (slot < 0) {
               slot = oldest;
            }
         }
         // The new parameters are stored before any pixels are decoded. The caller decodes into
         // the entry because cacheMiss is true.
         this.cacheEntries[slot][headerPos] = this.pageState[7];
         for (int i = 0; i < 10; i++) {
            this.cacheEntries[slot][headerPos + 1 + i] = params[i];
         }
         // After a wrap, all stored ticks are divided by four to shrink the gap between old and
         // new values.
         if (wrapped) {
            for (int i = 0; i < this.cacheEntries.length; i++) {
               this.cacheEntries[i][headerPos] = (short) ((this.cacheEntries[i][headerPos] >> 2) & 16383);
            }
         }
      } else {
         slot = -1;
      }
      return slot;
   }

   /**
    * Builds page index with no flags, size hint or cache size.
    */
   static PageCache openPage(int index) {
      return loadPageSized(index, 0, -1, -1);
   }

   /**
    * The four values become the transform of the next page built.
    */
   static void queueParams(int red, int green, int blue, int alpha) {
      pendingParams = new int[4];
      pendingParams[0] = red;
      pendingParams[1] = green;
      pendingParams[2] = blue;
      pendingParams[3] = alpha;
   }

   /* Builds (or fetches from the 32-slot cache) the tinted ARGB palette of a palette entry. */
   static int[] decodePixels(int type, int red, int green, int blue, int alpha, int slot, int mode) {
      int[] colors = findCachedPixels(slot, type, red, green, blue, alpha, mode);
      if (colors == null) {
         int pos;
         byte[] data;
         // When the data is neither in memory nor in the stream buffer, the colours are read from
         // the file through loadPageBytes; otherwise they are read from GameCore.dataBytes at the
         // palette's offset.
         if (!GameCore.streamBufferOnly && !BoxALMidlet.dataInMemory) {
            pos = 0;
            data = null;
         } else {
            pos = pageOffsets[type];
            data = GameCore.dataBytes;
         }
         if (data == null && !BoxALMidlet.dataInMemory) {
            data = loadPageBytes(type);
            pos = 0;
         }
         int colorCount = GameCore.unsignedByte(pageCodes[type]) + 1;
         colors = new int[colorCount];
         boolean tinted = !(red == 256 && green == 256 && blue == 256 && alpha == 256 && mode <= 0);
         colors[0] = 0;
         for (int i = 1; i < colorCount; i++) {
            short low = GameCore.unsignedByte(data[pos]);
            int rgb555 = low + (GameCore.unsignedByte(data[pos + 1]) << 8);
            pos += 2;
            // Each 5-bit field becomes v * 8 + 3: bits 10-14 go to the lowest byte, bits 5-9 to
            // the middle byte, and bits 0-4 to bits 16-23. Subtracting 16777216 adds the 0xFF
            // alpha. For example, 0x7FFF gives 0xFFFBFBFB. Index 0 is left 0, fully transparent.
            int color = (((rgb555 >> 10) & 31) << 3) + 3 + ((((rgb555 >> 5) & 31) << 3) + 3 << 8)
                  + (((rgb555 & 31) << 3) + 3 << 16) - 16777216;
            if (tinted) {
               colors[i] = tintColor(color, mode, red, green, blue, alpha);
            } else {
               colors[i] = color;
            }
         }
         // reuse an empty slot or the least recently used one
         int oldestTick = 0;
         int target = 0;
         for (int i = 0; i < 32; i++) {
            if (cacheInfo[i] == null) {
               oldestTick = -2147483647;
               target = i;
            } else if (cacheInfo[i][0] < oldestTick) {
               oldestTick = cacheInfo[i][0];
               target = i;
            }
         }
         if (cacheInfo[target] == null) {
            cacheInfo[target] = new int[6];
         }
         cacheInfo[target][0] = nextCacheTick();
         cacheInfo[target][5] = GameCore.toByte(type);
         cacheInfo[target][1] = red;
         cacheInfo[target][2] = green;
         cacheInfo[target][3] = blue;
         // The key records mode bit 16 as the sign bit and alpha only through bits 3 to 9. For
         // example, alphas 256 and 263 both give 32, and cacheMatches treats them as equal.
         byte key = (byte) (((mode & 16) != 0 ? -128 : 0) + ((alpha >> 3) & 127));
         cacheInfo[target][4] = key;
         cachedPixels[target] = colors;
         lastCacheIndex = target;
      }
      return colors;
   }

   static void resetClip() {
      clipX = 0;
      clipY = 0;
      clipRight = screenWidth;
      clipBottom = screenHeight;
   }

   static boolean cacheMatches(int slot, int type, int red, int green, int blue, int alpha, int mode) {
      // A palette matches when the slot exists and its type, the three factors and the mode/alpha
      // key byte are all equal.
      if (cachedPixels == null || cachedPixels.length <= slot || cacheInfo[slot] == null || cacheInfo[slot][5] != type || cacheInfo[slot][1] != red || cacheInfo[slot][2] != green || cacheInfo[slot][3] != blue || cacheInfo[slot][4] != ((byte) (((mode & 16) != 0 ? -128 : 0) + ((alpha >> 3) & 127)))) {
         return false;
      }
      return true;
   }

   /**
    * Sizes the pixel cache for the largest frame so any frame fits in any entry.
    */
   private void allocBuffers(int count) {
      int pageCount = getPageCount();
      int maxPixels = 0;
      for (int i = 0; i < pageCount; i++) {
         int pageWidth = getPageWidth(i);
         int pageHeight = getPageHeight(i);
         if (maxPixels < pageWidth * pageHeight) {
            maxPixels = pageWidth * pageHeight;
         }
      }
      setCacheSize(count, maxPixels);
   }

   /**
    * The negative count tells findCacheSlot that this cache holds Images. Its entries have no
    * pixel slots, only the tick and parameters.
    */
   private void initImageCache(int count) {
      this.pageState[4] = (short) (-count);
      this.imageCache = new Image[count];
      allocCacheEntries(count, 0);
      this.stateFlags[1] = true;
   }

   /**
    * The key that decides whether a cached entry can be reused: tint alpha, frame offset, draw
    * flags, pageState[5] and the tint factors. With page mode bit 16 the factors are split into
    * 16-bit halves so their packed weights are kept whole; otherwise each is stored divided by 4.
    */
   private short[] buildParams(int flags, int frame) {
      int offset = pageIndices[this.pageIndex][frame];
      tempParams[0] = 0;
      tempParams[1] = (short) (offset & 65535);
      tempParams[2] = (short) flags;
      tempParams[3] = this.pageState[5];
      if (this.transformParams != null) {
         tempParams[0] = (short) ((this.transformParams[3] >> 2) & Short.MAX_VALUE);
         if ((this.pageState[1] & 16) > 0) {
            tempParams[4] = (short) this.transformParams[0];
            tempParams[5] = (short) (this.transformParams[0] >> 16);
            tempParams[6] = (short) this.transformParams[1];
            tempParams[7] = (short) (this.transformParams[1] >> 16);
            tempParams[8] = (short) this.transformParams[2];
            tempParams[9] = (short) (this.transformParams[2] >> 16);
         } else {
            tempParams[4] = (short) (this.transformParams[0] >> 2);
            tempParams[5] = (short) (this.transformParams[1] >> 2);
            tempParams[6] = (short) (this.transformParams[2] >> 2);
         }
      }
      return tempParams;
   }

   /**
    * Ticks run up to 127. Then every slot's tick is divided by four and counting restarts at 32,
    * which keeps the order: for example, 127 and 100 become 31 and 25, both older than the new 32.
    */
   static byte nextCacheTick() {
      if (cacheTick >= Byte.MAX_VALUE) {
         for (int i = 0; i < 32; i++) {
            if (cacheInfo[i] != null) {
               cacheInfo[i][0] >>= 2;
            }
         }
         cacheTick = (byte) 32;
      } else {
         cacheTick = (byte) (cacheTick + 1);
      }
      return cacheTick;
   }

   static void setScreenSize(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }

   /**
    * Copies into the frame's width and height slots the pair found at the mirrored position
    * counted from the end of pageDims, taking the two values in reverse order. With a shared size
    * the frame's slots are at index 0.
    */
   private void mirrorDims(int frame) {
      int index;
      if (!this.stateFlags[0]) {
         index = frame << 1;
      } else {
         index = 0;
      }
      this.pageDims[index] = this.pageDims[(this.pageDims.length - 1) - index];
      this.pageDims[index + 1] = this.pageDims[(this.pageDims.length - 2) - index];
   }

   /**
    * Returns null when noFrameCache is set. Otherwise the buffer is reallocated only when a larger
    * size is asked for, so a smaller request returns a longer array.
    */
   private static int[] ensureScratch(int size) {
      boolean grow = false;
      if (!BoxALMidlet.noFrameCache) {
         if (scratchBuffer == null) {
            grow = true;
         } else if (scratchSize < size) {
            grow = true;
         }
         if (grow) {
            scratchBuffer = new int[size];
            scratchSize = size;
         }
         return scratchBuffer;
      }
      return null;
   }

   private int getPageWidth(int frame) {
      return this.stateFlags[0] ? this.pageDims[0] : this.pageDims[frame << 1];
   }

   private int getPageHeight(int frame) {
      return this.stateFlags[0] ? this.pageDims[1] : this.pageDims[(frame << 1) + 1];
   }

   /**
    * True when pageDims is longer than the frame pairs plus the optional bounds pair.
    */
   private boolean hasMoreData() {
      int length = 2;
      if (!this.stateFlags[0]) {
         length = this.pageState[0] << 1;
      }
      if (this.stateFlags[12]) {
         length += 2;
      }
      return this.pageDims.length > length;
   }

   /**
    * Header bits: 0-3 format (below 8 means nibble pixels mapped through an index table), 16 one
    * shared offset, 32 per-frame offsets, 64 three-byte offsets, 128 mask runs, 256-512
    * compression, 1024 per-frame sizes, 2048 bounds pair. The static per-entry arrays must already
    * exist, so initResourcesScaled has to run first.
    */
   void loadHeader() {
      int entryStart = GameCore.entryOffsets[this.pageIndex];
      GameCore.seekTo(GameCore.entryOffsets[this.pageIndex]);
      int header = GameCore.readUnsignedShort();
      int format = header & 15;
      boolean perFrameSizes = (header & 1024) > 0;
      boolean hasMask = (header & 128) > 0;
      boolean perFrameOffsets = (header & 32) > 0;
      boolean singleOffset = (header & 16) > 0;
      boolean wideOffsets = (header & 64) > 0;
      int compression = (header & 768) >> 8;
      boolean hasBounds = (header & 2048) > 0;
      this.pageState[2] = (short) compression;
      this.stateFlags[0] = !perFrameSizes;
      this.stateFlags[7] = hasMask;
      this.stateFlags[10] = perFrameOffsets;
      this.stateFlags[11] = singleOffset;
      this.stateFlags[6] = wideOffsets;
      this.stateFlags[12] = hasBounds;
      int nibbleMode;
      if (format < 8) {
         this.stateFlags[8] = true;
         int paletteSize = GameCore.readUnsignedByte();
         // The index map is allocated only when none exists; if one is already there its bytes are
         // overwritten in place, and paletteLoaded records which case happened.
         if (paletteData[this.pageIndex] == null) {
            paletteData[this.pageIndex] = new byte[paletteSize];
            paletteLoaded[this.pageIndex] = true;
         } else {
            paletteLoaded[this.pageIndex] = false;
         }
         GameCore.readBytes(paletteData[this.pageIndex]);
         nibbleMode = 1;
      } else {
         nibbleMode = 0;
      }
      int frameCount = GameCore.readUnsignedShort();
      this.pageState[0] = (short) frameCount;
      int offsetCount = 0;
      if (perFrameOffsets) {
         offsetCount = frameCount;
      }
      if (singleOffset) {
         offsetCount = 1;
      }
      if (offsetCount > 0) {
         int offsetBytes = wideOffsets ? offsetCount * 3 : offsetCount << 1;
         drawOffsets[this.pageIndex] = new byte[offsetBytes];
         GameCore.readBytes(drawOffsets[this.pageIndex]);
      }
      // Stays 0 when frames are read from a private array; set to the frame-data start when
      // reading straight from GameCore.dataBytes.
      int dataOffset = 0;
      this.pageIndices[this.pageIndex] = new int[frameCount];
      byte[] data;
      if (!perFrameSizes) {
         // all frames share one size: decode them and store each frame re-encoded
         this.stateFlags[0] = true;
         this.pageDims = new short[2];
         short[] sizeBytes = new short[3];
         GameCore.readShorts(sizeBytes);
         // Sizes are 12 bits: a low byte plus a nibble of the third value. For example, 0x40,
         // 0x20, 0x21 gives width 0x40 + 0x100 = 320 and height 0x20 + 0x200 = 544.
         this.pageDims[0] = (short) (sizeBytes[0] + ((sizeBytes[2] & 15) << 8));
         this.pageDims[1] = (short) (((sizeBytes[2] & 240) << 4) + sizeBytes[1]);
         pageData[this.pageIndex] = null;
         byte[] source = GameCore.dataBytes;
         int sourcePos = GameCore.streamPos;
         // When the data is streamed from the file, the rest of the entry up to getEndOffset is
         // read into its own array.
         if (!GameCore.streamBufferOnly && !BoxALMidlet.dataInMemory) {
            source = new byte[getEndOffset() - GameCore.streamPos];
            GameCore.readBytes(source);
            sourcePos = 0;
         }
         int framePixels = this.pageDims[0] * this.pageDims[1];
         int totalPixels = framePixels * frameCount;
         // The extra element lets encodeRle look one value past a frame's end without leaving the
         // array.
         byte[] pixels = new byte[totalPixels + 1];
         // The return value is the byte position just after all the pixel data, where the first
         // frame's mask runs begin.
         int maskPos = decodeRle(source, totalPixels, pixels, sourcePos, 0, null, null, nibbleMode, this.pageState[2]);
         byte[] encoded = new byte[(framePixels >> 1) * 3 + 8];
         int encodedOffset = 0;
         // Each frame is re-encoded on its own, so pageIndices can give every frame an independent
         // start. Frames decoded this way always end up in RLE form, so compression is set to 1
         // afterwards.
         for (int frame = 0; frame < frameCount; frame++) {
            int encodedLength = encodeRle(pixels, encoded, framePixels * frame, 0, framePixels, nibbleMode, 1);
            this.pageIndices[this.pageIndex][frame] = encodedOffset;
            encodedOffset += encodedLength;
            appendPage(this.pageIndex, encoded, encodedLength);
            if (this.stateFlags[7]) {
               // the mask runs of a frame end with a -1 byte
               int maskLength = 0;
               do {
                  maskLength++;
               } while (source[maskLength + maskPos] != -1);
               maskLength++;
               appendPageBytes(this.pageIndex, source, maskPos, maskLength);
               maskPos = maskLength + maskPos;
            }
         }
         data = pageData[this.pageIndex];
         this.pageState[2] = 1;
         this.stateFlags[9] = true;
      } else {
         int boundsWidth;
         int boundsHeight;
         if (hasBounds) {
            int widthLow = GameCore.readUnsignedByte();
            int heightLow = GameCore.readUnsignedByte();
            int highBits = GameCore.readUnsignedByte();
            this.pageDims = new short[(frameCount << 1) + 2];
            boundsWidth = widthLow + ((highBits & 15) << 8);
            boundsHeight = heightLow + ((highBits & 240) << 4);
         } else {
            this.pageDims = new short[frameCount << 1];
            boundsWidth = 0;
            boundsHeight = 0;
         }
         this.stateFlags[0] = false;
         short[] frameHeader = new short[6];
         int offset = 0;
         int dimIndex = 0;
         for (int frame = 0; frame < frameCount; frame++) {
            GameCore.readShorts(frameHeader);
            this.pageDims[dimIndex++] = (short) (frameHeader[0] + ((frameHeader[2] & 15) << 8));
            this.pageDims[dimIndex++] = (short) (frameHeader[1] + ((frameHeader[2] & 240) << 4));
            // Each frame header ends in a 24-bit delta, so pageIndices holds running totals. For
            // example, deltas 0, 300 and 250 give starts 0, 300 and 550.
            offset += frameHeader[3] + (frameHeader[4] << 8) + (frameHeader[5] << 16);
            this.pageIndices[this.pageIndex][frame] = offset;
         }
         if (hasBounds) {
            this.pageDims[dimIndex++] = (short) boundsWidth;
            this.pageDims[dimIndex] = (short) boundsHeight;
         }
         // Remembered so that later draws can find frame data in GameCore.dataBytes without
         // reading the header again.
         pageStarts[this.pageIndex] = (short) (GameCore.streamPos - entryStart);
         if (!BoxALMidlet.dataInMemory && !GameCore.streamBufferOnly || this.stateFlags[9]) {
            pageData[this.pageIndex] = null;
            if (pageData[this.pageIndex] == null) {
               data = new byte[getEndOffset() - GameCore.streamPos];
               GameCore.readBytes(data);
               // Only pages that decode at draw time keep the bytes, and raw frames among them are
               // re-encoded.
               if (this.stateFlags[2]) {
                  pageData[this.pageIndex] = data;
                  if (this.pageState[2] == 0) {
                     // raw frames are re-encoded so that each can be decoded on its own
                     pageData[this.pageIndex] = null;
                     int encodedOffset = 0;
                     for (int frame = 0; frame < frameCount; frame++) {
                        // Frames of zero size are skipped and keep their header offset.
                        int framePixels = this.pageDims[frame << 1] * this.pageDims[(frame << 1) + 1];
                        if (framePixels != 0) {
                           byte[] pixels = new byte[framePixels + 1];
                           int maskPos = decodeRle(data, framePixels, pixels, this.pageIndices[this.pageIndex][frame], 0, null, null, nibbleMode, this.pageState[2]);
                           byte[] encoded = new byte[(framePixels >> 1) * 3 + 8];
                           int encodedLength = encodeRle(pixels, encoded, 0, 0, framePixels, nibbleMode, 1);
                           this.pageIndices[this.pageIndex][frame] = encodedOffset;
                           encodedOffset += encodedLength;
                           appendPage(this.pageIndex, encoded, encodedLength);
                           if (this.stateFlags[7]) {
                              int maskLength = 0;
                              do {
                                 maskLength++;
                              } while (data[maskLength + maskPos] != -1);
                              maskLength++;
                              appendPageBytes(this.pageIndex, data, maskPos, maskLength);
                              int maskEnd = maskLength + maskPos;
                           }
                        }
                     }
                     data = pageData[this.pageIndex];
                     this.pageState[2] = 1;
                  }
               }
            } else {
               data = pageData[this.pageIndex];
            }
         } else {
            // Frames are read in place from the data already held in memory.
            dataOffset = entryStart + pageStarts[this.pageIndex];
            data = GameCore.dataBytes;
         }
      }
      GameCore.releaseIfIdle();
      // Pages that are not decoded at draw time turn every frame into an ARGB bitmap now.
      if (!this.stateFlags[2]) {
         this.pageBitmaps = new int[frameCount][];
         int[] palette = getPalette(this.transformParams != null);
         // The slot of the palette just built or found is kept as a hint for the next lookup.
         if (lastCacheIndex >= 0) {
            this.pageState[6] = (short) lastCacheIndex;
         }
         for (int frame = 0; frame < frameCount; frame++) {
            int pageWidth = getPageWidth(frame);
            int pageHeight = getPageHeight(frame);
            int pixelCount = pageWidth * pageHeight;
            int pos = dataOffset + this.pageIndices[this.pageIndex][frame];
            // Zero-size frames keep a null bitmap. pos then stays at the frame start, and
            // decodeRle's result is where the frame's mask runs start.
            if (pixelCount > 0) {
               this.pageBitmaps[frame] = new int[pixelCount];
               pos = decodeRle(data, pixelCount, null, pos, 0, null, this.pageBitmaps[frame], nibbleMode, this.pageState[2]);
            }
            // In nibble mode the decoded values are indexes into the entry's map, which gives the
            // real palette index.
            if (this.stateFlags[8]) {
               int[] bitmap = this.pageBitmaps[frame];
               byte[] indexMap = paletteData[this.pageIndex];
               for (int i = (pageWidth * pageHeight) - 1; i >= 0; i--) {
                  bitmap[i] = indexMap[bitmap[i]] & 255;
               }
            }
            boolean masked = true;
            if (this.stateFlags[7]) {
               int remaining = 0;
               int index = 0;
               for (int row = 0; row < pageHeight; row++) {
                  for (int col = 0; col < pageWidth; col++) {
                     int colorIndex = this.pageBitmaps[frame][index];
                     this.pageBitmaps[frame][index] = palette[colorIndex];
                     if (this.stateFlags[7] && remaining != 255) {
                        // mask runs alternate between masked and unmasked pixels
                        do {
                           // The flag flips before each run is read and starts true, so the first
                           // run counts unmasked pixels and the runs then alternate.
                           if (remaining < 1) {
                              masked = !masked;
                              short run = GameCore.unsignedByte(data[pos]);
                              pos++;
                              remaining = run;
                           }
                        } while (remaining < 1);
                        remaining--;
                        if (masked) {
                           // Clearing bit 24 drops the pixel's recolourable mark and makes its
                           // alpha even.
                           this.pageBitmaps[frame][index] &= 0xfeffffff;
                        }
                     }
                     index++;
                  }
               }
            } else {
               int[] bitmap = this.pageBitmaps[frame];
               for (int i = (pageWidth * pageHeight) - 1; i >= 0; i--) {
                  bitmap[i] = palette[bitmap[i]];
               }
            }
         }
      }
   }

   /* Flag 0x100 clears every other pixel, 0x200 mirrors horizontally, 0x400 flips vertically. */
   void applyFlips(int flags, int frame, int[] pixels) {
      int pageHeight = getPageHeight(frame);
      int pageWidth = getPageWidth(frame);
      boolean flipX = (flags & 512) > 0;
      boolean flipY = (flags & 1024) > 0;
      if ((flags & 256) > 0) {
         int index = 0;
         for (int row = 0; row < pageHeight; row++) {
            for (int col = 0; col < pageWidth; col++) {
               // For example, in row 0 columns 1, 3, 5 are cleared, and in row 1 columns 0, 2, 4.
               if (((row + col) & 1) == 1) {
                  pixels[index] = 0;
               }
               index++;
            }
         }
      }
      if (flipX) {
         int half = pageWidth >> 1;
         int rowStart = 0;
         for (int row = 0; row < pageHeight; row++) {
            int left = rowStart;
            int right = (rowStart + pageWidth) - 1;
            for (int i = 0; i < half; i++) {
               int temp = pixels[left];
               pixels[left] = pixels[right];
               pixels[right] = temp;
               left++;
               right--;
            }
            rowStart += pageWidth;
         }
      }
      if (flipY) {
         int lastRow = (pageHeight - 1) * pageWidth;
         for (int col = 0; col < pageWidth; col++) {
            int rowOffset = 0;
            for (int i = 0; i < pageHeight >> 1; i++) {
               int temp = pixels[rowOffset + col];
               pixels[rowOffset + col] = pixels[(col + lastRow) - rowOffset];
               pixels[(col + lastRow) - rowOffset] = temp;
               rowOffset += pageWidth;
            }
         }
      }
   }

   /**
    * asImages chooses an Image cache; otherwise pixel entries are allocated, each large enough for
    * the largest frame.
    */
   void initMode(int count, boolean asImages) {
      if (asImages) {
         initImageCache(count);
      } else {
         allocBuffers(count);
      }
   }

   /**
    * Draws frame 0.
    */
   void drawPage(GraphicsCanvas gc, int x, int y, int flags) {
      drawPageAt(gc, x, y, 0, flags);
   }

   void drawPageAt(GraphicsCanvas gc, int x, int y, int frame, int flags) {
      short pageWidth;
      if (this.stateFlags[0]) {
         pageWidth = this.pageDims[0];
      } else {
         pageWidth = this.pageDims[frame << 1];
      }
      // Zero-width or zero-height frames draw nothing.
      if (pageWidth == 0) {
         return;
      }
      short pageHeight;
      if (this.stateFlags[0]) {
         pageHeight = this.pageDims[1];
      } else {
         pageHeight = this.pageDims[(frame << 1) + 1];
      }
      if (pageHeight == 0) {
         return;
      }
      // With a bounds pair, anchors use the bounding size instead of the frame size.
      int frameWidth = getFrameWidthAt(frame);
      int frameHeight = getFrameHeightAt(frame);
      // anchor bits: 1 centres and 8 right-aligns horizontally, 2 centres and 32 bottom-aligns vertically
      if ((flags & 43) > 0) {
         if ((flags & 1) > 0) {
            x -= frameWidth >> 1;
         } else if ((flags & 8) > 0) {
            x -= frameWidth;
         }
         if ((flags & 2) > 0) {
            y -= frameHeight >> 1;
         } else if ((flags & 32) > 0) {
            y -= frameHeight;
         }
      }
      int offsetIndex = -1;
      if (this.stateFlags[11]) {
         offsetIndex = 0;
      }
      if (this.stateFlags[10]) {
         offsetIndex = frame;
      }
      // Flag 0x40000000 skips the stored draw offsets. Wide offsets are 12-bit values where
      // anything above 2047 is negative, for example 4090 gives -6; narrow offsets are signed
      // bytes.
      if (offsetIndex >= 0 && (flags & 1073741824) == 0) {
         int offsetX;
         int offsetY;
         if (this.stateFlags[6]) {
            int pos = offsetIndex * 3;
            short lowX = GameCore.unsignedByte(drawOffsets[this.pageIndex][pos]);
            short lowY = GameCore.unsignedByte(drawOffsets[this.pageIndex][pos + 1]);
            short high = GameCore.unsignedByte(drawOffsets[this.pageIndex][pos + 2]);
            int rawX = lowX + ((high & 15) << 8);
            int rawY = lowY + ((high & 240) << 4);
            offsetX = rawX > 2047 ? rawX - 4096 : rawX;
            offsetY = rawY > 2047 ? rawY - 4096 : rawY;
         } else {
            int pos = offsetIndex << 1;
            offsetX = drawOffsets[this.pageIndex][pos];
            offsetY = drawOffsets[this.pageIndex][pos + 1];
         }
         boolean flipX = (flags & 512) > 0;
         boolean flipY = (flags & 1024) > 0;
         boolean swapAxes = (flags & 4096) > 0;
         // Flag 2048 is a turn by half (both flips). The page's own load flags are combined with
         // the draw flags by toggling, so a flip in both cancels.
         if ((flags & 2048) > 0) {
            flipX = !flipX;
            flipY = !flipY;
         }
         short pageFlags = this.pageState[1];
         if ((pageFlags & 4096) > 0) {
            swapAxes = !swapAxes;
         }
         if ((pageFlags & 512) > 0) {
            flipX = !flipX;
         }
         if ((pageFlags & 1024) > 0) {
            flipY = !flipY;
         }
         if ((pageFlags & 2048) > 0) {
            flipX = !flipX;
            flipY = !flipY;
         }
         if (swapAxes) {
            flipY = !flipY;
         }
         // With bounds, a flipped offset is measured from the far edge of the bounding frame. For
         // example, bounds width 64, frame width 20 and offset 10 give 64 - 20 - 10 = 34. Without
         // bounds it is mirrored about the origin.
         if (this.stateFlags[12]) {
            if (flipX) {
               offsetX = frameWidth - pageWidth - offsetX;
            }
            if (flipY) {
               offsetY = frameHeight - pageHeight - offsetY;
            }
         } else {
            if (flipX) {
               offsetX = -pageWidth - offsetX;
            }
            if (flipY) {
               offsetY = -pageHeight - offsetY;
            }
         }
         if (swapAxes) {
            int temp = offsetX;
            offsetX = offsetY;
            offsetY = temp;
         }
         y += offsetY;
         x += offsetX;
      }
      // Flag 32768 draws without the overlap test against the clip rectangle.
      if ((flags & 32768) != 0 || (x < clipRight && y < clipBottom && frameWidth + x > clipX && y + frameHeight > clipY)) {
         Image image;
         int[] pixels;
         boolean useImage;
         if (this.stateFlags[2]) {
            int drawFlags;
            if (this.stateFlags[1]) {
               // Image caching clears the transform bits 9-12 (mask 7680). One untransformed image
               // then serves every orientation, and the transform goes to drawImageRegion instead.
               drawFlags = flags & ~7680;
            } else {
               drawFlags = flags;
            }
            int slot = findCacheSlot(drawFlags, frame);
            int pixelCount;
            // Without a cache each draw decodes into the shared scratch buffer; with an Image
            // cache a miss also decodes into scratch first, and a pixel cache decodes straight
            // into the entry, whose tail holds its header.
            if (slot == -1) {
               if (hasMoreData()) {
                  mirrorDims(frame);
               }
               cacheMiss = true;
               pixelCount = getPageWidth(frame) * getPageHeight(frame);
               pixels = ensureScratch(pixelCount);
               useImage = false;
            } else if (this.stateFlags[1]) {
               useImage = true;
               pixels = null;
               pixelCount = -1;
            } else {
               pixels = this.cacheEntries[slot];
               useImage = false;
               pixelCount = -1;
            }
            if (cacheMiss) {
               if (hasMoreData()) {
                  mirrorDims(frame);
               }
               if (useImage) {
                  pixels = ensureScratch(getPageWidth(frame) * getPageHeight(frame));
               }
               int nibbleMode;
               if (this.stateFlags[8]) {
                  // An index-mapped page whose map was not kept cannot be decoded and draws
                  // nothing.
                  if (paletteData[this.pageIndex] == null) {
                     return;
                  }
                  nibbleMode = 1;
               } else {
                  nibbleMode = 0;
               }
               int count = pixelCount == -1 ? getPageWidth(frame) * getPageHeight(frame) : pixelCount;
               byte[] data;
               int pos;
               // Frames come from pageData when the data is streamed or has been re-encoded;
               // otherwise they are read in place from GameCore.dataBytes, at the entry offset
               // plus pageStarts plus the frame start.
               if (!GameCore.streamBufferOnly && !BoxALMidlet.dataInMemory && !this.stateFlags[13] || this.stateFlags[9]) {
                  if (pageData[this.pageIndex] == null) {
                     return;
                  }
                  data = pageData[this.pageIndex];
                  pos = this.pageIndices[this.pageIndex][frame];
               } else {
                  data = GameCore.dataBytes;
                  pos = GameCore.entryOffsets[this.pageIndex] + (this.pageIndices[this.pageIndex][frame] + pageStarts[this.pageIndex]);
               }
               int maskPos = decodeRle(data, count, null, pos, 0, null, pixels, nibbleMode, this.pageState[2]);
               int[] palette = getPalette(true);
               if (lastCacheIndex >= 0) {
                  this.pageState[6] = (short) lastCacheIndex;
               }
               // Masked pixels take colours from the untinted palette, so the transform only
               // recolours the unmasked pixels.
               int[] maskPalette = null;
               if (this.stateFlags[7]) {
                  maskPalette = getPalette(false);
                  if (lastCacheIndex >= 0) {
                     this.pageState[11] = (short) lastCacheIndex;
                  }
               }
               int width = getPageWidth(frame);
               int height = getPageHeight(frame);
               boolean masked = true;
               if (this.stateFlags[8]) {
                  int index = 0;
                  for (int row = 0; row < height; row++) {
                     for (int col = 0; col < width; col++) {
                        int paletteIndex = pixels[index];
                        pixels[index] = GameCore.unsignedByte(paletteData[this.pageIndex][paletteIndex]);
                        index++;
                     }
                  }
               }
               int remaining = 0;
               int index = 0;
               for (int row = 0; row < height; row++) {
                  for (int col = 0; col < width; col++) {
                     int colorIndex = pixels[index];
                     pixels[index] = palette[colorIndex];
                     if (this.stateFlags[7] && remaining != 255) {
                        // mask runs alternate between the two palettes
                        do {
                           if (remaining < 1) {
                              masked = !masked;
                              short run = GameCore.unsignedByte(data[maskPos]);
                              maskPos++;
                              remaining = run;
                           }
                        } while (remaining < 1);
                        remaining--;
                        if (masked) {
                           pixels[index] = maskPalette[colorIndex];
                        }
                     }
                     index++;
                  }
               }
               // Deferred effects run on the freshly decoded pixels before the draw flags' own
               // flips are applied.
               if (this.effects != null) {
                  for (int i = 0; i < this.effects.length; i++) {
                     short[] effect = this.effects[i];
                     if (effect != null) {
                        if (effect[0] == 1) {
                           short target = effect[1];
                           if (target == 16384 || target == frame) {
                              applyFlips(effect[2], frame, pixels);
                           }
                        } else if (effect[0] == 3) {
                           short target = effect[1];
                           if (target == 16384 || target == frame) {
                              short scaleX = effect[2];
                              short scaleY = effect[3];
                              mirrorDims(frame);
                              pixels = resizeBuffer(-1, -1, scaleX, scaleY, frame, pixels, true);
                           }
                        }
                     }
                  }
               }
               // The draw flags' flips are applied last. With an Image cache those bits were
               // removed from drawFlags, so only the checkerboard bit acts here.
               applyFlips(drawFlags, frame, pixels);
               if (useImage) {
                  this.imageCache[slot] = Image.createFromPixels(pixels, getPageWidth(frame), getPageHeight(frame), true);
               }
            }
            if (useImage) {
               image = this.imageCache[slot];
            } else {
               image = null;
            }
         } else if (this.stateFlags[4] && (flags & 1073741824) == 0) {
            image = this.imageCache[frame];
            pixels = null;
            useImage = true;
         } else {
            // Flip bits 9 and 10 choose a precomputed copy made by finishLoad. When that copy was
            // not built, the original frame is drawn unflipped.
            int index = getFlipCopyStart(flags) + frame;
            if (index < this.pageBitmaps.length) {
               if (this.pageBitmaps[index] != null) {
                  pixels = this.pageBitmaps[index];
               } else {
                  pixels = this.pageBitmaps[frame];
               }
            } else {
               pixels = null;
            }
            useImage = false;
            image = null;
         }
         if (useImage) {
            if (image != null) {
               gc.drawImageRegion(image, 0, 0, pageWidth, pageHeight, transformTable[(flags & 7680) >> 9], x, y, 20);
            }
         } else if (pixels != null) {
            gc.setRgbData(pixels, 0, pageWidth, x, y, pageWidth, pageHeight, true);
         }
      }
   }

   /**
    * Shares the other page's cache arrays rather than copying them, so both pages read and write
    * the same entries.
    */
   void copyFrom(PageCache other) {
      this.pageState[4] = other.pageState[4];
      this.cacheEntries = other.cacheEntries;
      this.imageCache = other.imageCache;
   }

   /* Returns the main palette (tinted by the transform, if any) or the untinted mask palette. */
   int[] getPalette(boolean mainPalette) {
      int green = 256;
      lastCacheIndex = -1;
      short slot = this.pageState[11];
      int mode;
      int alpha;
      int blue;
      int red;
      if (mainPalette) {
         slot = this.pageState[6];
         if (this.transformParams != null) {
            red = this.transformParams[0];
            green = this.transformParams[1];
            blue = this.transformParams[2];
            alpha = this.transformParams[3];
            slot = this.pageState[6];
            mode = this.pageState[1] & 16;
            return decodePixels(GameCore.entryTypes[this.pageIndex], red, green, blue, alpha, slot, mode);
         }
      }
      mode = 0;
      alpha = 256;
      red = 256;
      blue = 256;
      return decodePixels(GameCore.entryTypes[this.pageIndex], red, green, blue, alpha, slot, mode);
   }

   /**
    * Returns a new array with each row reversed.
    */
   int[] mirrorRows(int[] pixels, int width, int height) {
      int[] result = new int[width * height];
      int rowStart = 0;
      for (int row = 0; row < height; row++) {
         int dst = rowStart + width - 1;
         int src = rowStart;
         int col = 0;
         while (col < width) {
            result[dst] = pixels[src];
            col++;
            dst--;
            src++;
         }
         rowStart += width;
      }
      return result;
   }

   /**
    * Largest frame width over all frames, 0 when there are none.
    */
   int getMaxWidth() {
      int pageCount = getPageCount();
      int max = 0;
      for (int i = 0; i < pageCount; i++) {
         if (max < getPageWidth(i)) {
            max = getPageWidth(i);
         }
      }
      return max;
   }

   /**
    * Largest frame height over all frames, 0 when there are none.
    */
   int getMaxHeight() {
      int pageCount = getPageCount();
      int max = 0;
      for (int i = 0; i < pageCount; i++) {
         if (max < getPageHeight(i)) {
            max = getPageHeight(i);
         }
      }
      return max;
   }

   /**
    * With a bounds pair, the bounding width stored after the frame pairs; otherwise the frame's
    * own width.
    */
   int getFrameWidthAt(int frame) {
      return this.stateFlags[12] ? this.pageDims[this.pageState[0] << 1] : getPageWidth(frame);
   }

   /**
    * Runs once the page's flags and effects are set. For bitmap pages it marks recolourable pixels
    * and builds flipped copies; for Image pages it turns each bitmap into an Image and drops the
    * bitmaps. Pages that decode at draw time only get the finished mark.
    */
   void finishLoad() {
      this.stateFlags[5] = true;
      if (!this.stateFlags[2]) {
         if (this.stateFlags[4]) {
            if (this.effects != null) {
               for (int i = 0; i < this.effects.length; i++) {
                  if (this.effects[i] != null && this.effects[i][0] == 5) {
                     this.effects[i] = null;
                  }
               }
            }
         } else if (!this.stateFlags[2]) {
            short frameCount = this.pageState[0];
            // bit 24 marks the visible pixels that later colour changes apply to
            for (int frame = 0; frame < frameCount; frame++) {
               // A zero-size frame has a null bitmap. The exception this raises is caught so the
               // remaining frames are still marked.
               int i = 0;
               try {
                  for (; i < this.pageBitmaps[frame].length; i++) {
                     if (this.pageBitmaps[frame][i] != 0) {
                        this.pageBitmaps[frame][i] |= 16777216;
                     }
                  }
               } catch (Exception e) {
               }
            }
            short pageFlags = this.pageState[1];
            if (!this.stateFlags[4]) {
               short total;
               // Layout of the grown array, for example with 10 frames and flag 8192: originals
               // 0-9, mirrored copies from pageState[8] = 10, and because 24576 also matches,
               // doubly flipped copies from pageState[10] = 20, for 30 slots in all.
               if ((pageFlags & 8192) <= 0 && this.pageState[8] != -1) {
                  total = frameCount;
               } else {
                  this.pageState[8] = frameCount;
                  total = (short) (frameCount + frameCount);
               }
               if ((pageFlags & 16384) > 0 || this.pageState[9] == -1) {
                  this.pageState[9] = total;
                  total += frameCount;
               }
               if ((pageFlags & 24576) > 0 || this.pageState[10] == -1) {
                  this.pageState[10] = total;
                  total += frameCount;
               }
               int[][] bitmaps = new int[total][];
               for (int frame = 0; frame < frameCount; frame++) {
                  bitmaps[frame] = this.pageBitmaps[frame];
               }
               this.pageBitmaps = bitmaps;
               for (int frame = 0; frame < frameCount; frame++) {
                  applyFilter(frame, pageFlags);
               }
               // Kind-5 effects add copies for one frame with their own flags and are removed once
               // applied.
               if (this.effects != null) {
                  for (int i = 0; i < this.effects.length; i++) {
                     if (this.effects[i] != null && this.effects[i][0] == 5) {
                        applyFilter(this.effects[i][1], this.effects[i][2]);
                        this.effects[i] = null;
                     }
                  }
               }
            }
         }
         if (this.stateFlags[4]) {
            int pageCount = getPageCount();
            this.imageCache = new Image[pageCount];
            for (int i = 0; i < pageCount; i++) {
               int pageHeight = getPageHeight(i);
               int pageWidth = getPageWidth(i);
               Image image;
               // Zero-size frames get no Image; each converted bitmap is released right away.
               if (pageWidth > 0 && pageHeight > 0) {
                  image = Image.createFromPixels(this.pageBitmaps[i], pageWidth, pageHeight, true);
                  this.pageBitmaps[i] = null;
                  GameCore.ensureLoaded();
               } else {
                  image = null;
               }
               this.imageCache[i] = image;
            }
            this.pageBitmaps = null;
            GameCore.ensureLoaded();
         }
      }
   }

   /**
    * A count of 0 removes the cache, so each draw decodes into the scratch buffer.
    */
   void setCacheSize(int count, int size) {
      if (count == 0) {
         this.cacheEntries = null;
         this.pageState[4] = 0;
         this.imageCache = null;
         GameCore.ensureLoaded();
      } else {
         this.pageState[4] = (short) count;
         allocCacheEntries(count, size);
      }
   }

   void setTransform(int red, int green, int blue, int alpha, int mode) {
      if ((this.pageState[1] & 16) > 0) {
      }
      // Mode bit 16 is added to the page flags and never removed here, so later tints on this page
      // use the mixing mode.
      if ((mode & 16) > 0) {
         this.pageState[1] = (short) (this.pageState[1] | 16);
      }
      // Draw-time pages keep the factors and tint palettes as frames are decoded; other pages
      // recolour their bitmaps now, and repeated calls compound.
      if (this.stateFlags[2]) {
         this.transformParams = new int[4];
         this.transformParams[0] = red;
         this.transformParams[1] = green;
         this.transformParams[2] = blue;
         this.transformParams[3] = alpha;
      } else {
         remapColors(red, green, blue, alpha);
      }
   }

   /**
    * Returns a new array with the row order reversed.
    */
   int[] flipRows(int[] pixels, int width, int height) {
      int size = width * height;
      int[] result = new int[size];
      int dstRow = size - width;
      int srcRow = 0;
      for (int row = 0; row < height; row++) {
         int col = 0;
         int dst = dstRow;
         int src = srcRow;
         while (col < width) {
            result[dst] = pixels[src];
            col++;
            dst++;
            src++;
         }
         dstRow -= width;
         srcRow += width;
      }
      return result;
   }

   /**
    * Only pages that decode at draw time get a cache. cacheAsImages chooses Image entries over
    * pixel entries.
    */
   void reloadPage(int count) {
      if (this.stateFlags[2]) {
         initMode(count, BoxALMidlet.cacheAsImages);
      }
   }

   /**
    * Fills the copy slots prepared by finishLoad: 8192 makes a mirrored copy and 16384 a flipped
    * one, while 24576 (either bit) makes a mirrored-then-flipped copy.
    */
   void applyFilter(int frame, int mode) {
      int pageWidth = getPageWidth(frame);
      int pageHeight = getPageHeight(frame);
      if ((mode & 8192) > 0) {
         this.pageBitmaps[this.pageState[8] + frame] = mirrorRows(this.pageBitmaps[frame], pageWidth, pageHeight);
      }
      if ((mode & 16384) > 0) {
         this.pageBitmaps[this.pageState[9] + frame] = flipRows(this.pageBitmaps[frame], pageWidth, pageHeight);
      }
      if ((mode & 24576) > 0) {
         int[] mirrored = mirrorRows(this.pageBitmaps[frame], pageWidth, pageHeight);
         this.pageBitmaps[this.pageState[10] + frame] = flipRows(mirrored, pageWidth, pageHeight);
      }
   }

   /**
    * Only pixels with bit 24 set are recoloured, and the page's load flags act as the tint mode.
    */
   void remapColors(int red, int green, int blue, int alpha) {
      int pageCount = getPageCount();
      for (int i = 0; i < pageCount; i++) {
         if (this.pageBitmaps[i] != null) {
            int length = this.pageBitmaps[i].length;
            for (int j = 0; j < length; j++) {
               if ((this.pageBitmaps[i][j] & 16777216) != 0) {
                  this.pageBitmaps[i][j] = tintColor(this.pageBitmaps[i][j], this.pageState[1], red, green, blue, alpha);
               }
            }
         }
      }
   }

   int getFrameHeight() {
      return getFrameHeightAt(0);
   }

   int getPageCount() {
      return this.pageState[0];
   }

   int getFrameWidth() {
      return getFrameWidthAt(0);
   }

   /**
    * With a bounds pair, the bounding height stored after the frame pairs; otherwise the frame's
    * own height.
    */
   int getFrameHeightAt(int frame) {
      return this.stateFlags[12] ? this.pageDims[(this.pageState[0] << 1) + 1] : getPageHeight(frame);
   }

   void clearEffects() {
      this.effects = null;
   }

   void setFrame(int flags) {
      setFrameRange(flags, 16384);
   }

   /* A frame of 16384 applies the flags to all frames. */
   void setFrameRange(int flags, int frame) {
      int first = 0;
      if (this.stateFlags[2]) {
         addEffect(new short[]{1, (short) frame, (short) flags});
      } else {
         if (frame == 16384) {
            frame = getPageCount() - 1;
         } else {
            first = frame;
         }
         for (; first <= frame; first++) {
            applyFlips(flags, first, this.pageBitmaps[first]);
         }
      }
   }

   /**
    * Flag bits 9-10 give 1, 2 or 3 and choose pageState[8], [9] or [10]. For example, flag 512
    * gives the start of the mirrored copies. With neither bit set the result is 0, which means the
    * original frames.
    */
   int getFlipCopyStart(int flags) {
      return (flags & 1536) != 0 ? this.pageState[((flags & 1536) >> 9) + 7] : 0;
   }

   /**
    * The entry ends where the next one starts, or at the end of the data for the last entry.
    */
   int getEndOffset() {
      return this.pageIndex >= GameCore.entryCount - 1 ? GameCore.dataSize : GameCore.entryOffsets[this.pageIndex + 1];
   }

   /**
    * Bounding or frame width of frame 0.
    */
   int getWidth() {
      return getFrameWidth();
   }

   int getHeight() {
      return getFrameHeight();
   }
}
