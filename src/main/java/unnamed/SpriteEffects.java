/*
 * Runs a pool of short-lived particle sprites and one-shot effects drawn over the game view, plus
 * shared random, easing and sine helpers. initQueues creates the two lists and the spawn methods
 * add entries to them. update is called once per tick to age, animate and move the entries, and
 * render draws them against a view origin. Each sprite is an int[9] record whose flag bits, copied
 * from typeFlags and adjusted per type at spawn, choose looping, reversal, gravity, drag, trails,
 * wrapping and removal. Each effect is an int[3] of page, x and y, drawn from sprite slot 41, and
 * positions are fixed point with 7 fractional bits, so 128 units make one pixel.
 */
package unnamed;

public class SpriteEffects{

	static GraphicsCanvas canvas;
	static int frameLimit;
	static MixedList sprites;
	static MixedList effects;
	static int mapHeight;
	static int mapWidth;
	static int viewX;
	static int viewY;
	static int centerX;
	static int centerY;
	/**
	 * One shuffled pool of values per bank, with four banks created on first use; shuffleCursors
	 * holds the next index into each pool.
	 */
	static int[][] shuffleTables;
	static int[] shuffleCursors;
	/**
	 * Page sets indexed by the values of typeSlots; slot 41 holds the frames of every effect.
	 */
	static PageCache[] actorTypes = GameCanvas.spriteTable;
	static BitmapFont[] fonts = GameCanvas.fontTable;
	/**
	 * Both arrays are indexed by sprite type 0 to 28: typeSlots picks the actorTypes slot to draw,
	 * and typeFlags gives the initial flag bits.
	 */
	static int[] typeSlots = {42, 43, 44, 45, 45, 46, 47, 39, 49, 154, 155, 156, 157, 158, 159, 174, 175, 162, 176, 177, 178, 179, 180, 127, 183, 39, 188, 155, 204};
	/**
	 * Bits as read by the code: 1 freezes the frame, 2 moves, 4 adds gravity, 8 leaves two effects
	 * per tick, 16 loops, 32 plays backward, 64 vibrates on spawn, 256 marks removal, 512 applies
	 * drag, 1024 and 4096 slow animation two and four times, 8192 hides negative frames, 16384
	 * wraps at view edges, 32768 turns round at the ends.
	 */
	static int[] typeFlags = {64, 22, 7, 15, 15, 22, 7, 64, 34310, 13314, 6, 8192, 8192, 8192, 8192, 20498, 50178, 1042, 17426, 17426, 50178, 50178, 16402, 8192, 22, 8256, 4114, 53250, 9218};
	static long seed = System.currentTimeMillis();

	/**
	 * Quarter-wave sine samples scaled to 1024, one every 32 angle units from 0 to 1024;
	 * interpolateSine reads between them.
	 */
	static int[] sineTable = {0, 50, 100, 150, 200, 249, 297, 345, 392, 438, 483, 526, 569, 610, 650, 688, 724, 759, 792, 822, 851, 878, 903, 926, 946, 964, 980, 993, 1004, 1013, 1019, 1023, 1024};

	// Slot indices of a sprite record (int[9]).
	private static final int chrFrame = 0;
	/**
	 * Position in 1/128 pixel units; velocities use the same units per tick.
	 */
	private static final int chrX = 1;
	private static final int chrY = 2;
	private static final int chrVelX = 3;
	private static final int chrVelY = 4;
	private static final int chrKind = 5;
	/**
	 * Frame count in ticks: the page count times 2 or 4 under the slow-animation bits, which
	 * drawSprite divides back out.
	 */
	private static final int chrLimit = 6;
	/**
	 * Holds the typeFlags bits of the sprite.
	 */
	private static final int chrFlags = 7;
	private static final int chrType = 8;
	
	/**
	 * Hands out each value of [minInclusive, maxInclusive] once per bank in random order, then
	 * shuffles again. A cursor of 0 forces a rebuild, so the range given on the first call of each
	 * cycle sets the pool, and later calls in that cycle keep using it even if their range
	 * differs.
	 */
	static int nextUnique(int bank, int minInclusive, int maxInclusive) {
		int span;
		if (shuffleTables == null || shuffleCursors == null) {
			shuffleTables = new int[4][];
			shuffleCursors = new int[4];
		}

		if (shuffleCursors[bank] == 0 || shuffleTables[bank] == null || shuffleCursors[bank] >= shuffleTables[bank].length) {
			span = maxInclusive - minInclusive + 1;
			shuffleTables[bank] = new int[span];
			shuffleCursors[bank] = 0;
			for (int k = 0; k < span; k++) {
				shuffleTables[bank][k] = minInclusive + k;
			}

			// Fisher-Yates shuffle on the remaining pool.
			int remaining = shuffleTables[bank].length;
			while (remaining > 1) {
				remaining--;
				int randomPos = randomRange(0, remaining);
				int temp = shuffleTables[bank][randomPos];
				shuffleTables[bank][randomPos] = shuffleTables[bank][remaining];
				shuffleTables[bank][remaining] = temp;
			}
		}

		int value = shuffleTables[bank][shuffleCursors[bank]];
		shuffleCursors[bank]++;
		// Dropping the used-up table makes the next call shuffle afresh.
		if (shuffleCursors[bank] >= shuffleTables[bank].length) {
			shuffleCursors[bank] = 0;
			shuffleTables[bank] = null;
		}

		return value;
	}

	/**
	 * Draws until the value is at least minInclusive plus minDelta, with minDelta below 1 counting
	 * as 1, so minInclusive itself never comes back. Skipped values still use up their place in
	 * the cycle. Example: range 0 to 5 with minDelta 2 returns only 2 to 5.
	 */
	static int nextUniqueAtLeast(int bank, int minInclusive, int maxInclusive, int minDelta) {
		int requiredDelta;
		int value;
		requiredDelta = minDelta >= 1 ? minDelta : 1;
		do {
			value = nextUnique(bank, minInclusive, maxInclusive);
		} while (value < minInclusive + requiredDelta);
		return value;
	}


	/**
	 * Ages effects and drops those past the page count of slot 41, then removes sprites carrying
	 * bit 256 and advances the rest. Both loops run backward so removeAt does not skip the entry
	 * that slides into the freed index. Any exception silently ends the pass.
	 */
	static void update() {
		int[] sprite;
		int[] effect;
		try {
			if (actorTypes[41] != null) {
				// Read anew each tick, so hasTimeLeft compares against the current page count.
				frameLimit = actorTypes[41].getPageCount();
				for (int i = effects.size() - 1; i >= 0; i--) {
					effect = effects.getInts(i);
					if (!hasTimeLeft(effect)) {
						effects.removeAt(i);
					}
				}
			}
			for (int j = sprites.size() - 1; j >= 0; j--) {
				sprite = sprites.getInts(j);
				if ((sprite[chrFlags] & 256) != 0) {
					sprites.removeAt(j);
				} else {
					advance(sprite);
				}
			}
		} catch (Exception e) {
		}
	}

	static void spawn(int type) {
		spawnSpriteFull(type, 0, 0, 0, 0, 0);
	}

	/**
	 * Adds one effect at an exact fixed-point position, starting at page 0; nothing happens while
	 * slot 41 is not loaded.
	 */
	static void spawnAt(int positionX, int positionY) {
		int[] effect;
		if (actorTypes[41] != null) {
			effect = new int[3];
			effects.addInts(effect);
			effect[1] = positionX;
			effect[2] = positionY;
			effect[0] = 0;
		}
	}

	static void spawnSprite(int type, int positionX, int positionY, int x, int y) {
		spawnSpriteFull(type, positionX, positionY, x, y, 0);
	}

	/**
	 * Adds a sprite of the given type at (positionX, positionY) unless its page set is not loaded.
	 * Depending on the type, x and y are either the point the velocity aims away from or, for type
	 * 10, a velocity to halve. frame is the start frame, which many types replace.
	 */
	static void spawnSpriteFull(int type, int positionX, int positionY, int x, int y, int frame) {
    
		if (actorTypes[ ( typeSlots[ type ] ) ] != null) {
			int[] row = new int[9];
			sprites.addInts(row);
			int velX, velY, amplitude, largest;
			row[chrType] = type;
			row[chrX] = positionX;
			row[chrY] = positionY;
			row[chrFlags] = typeFlags[type];
			row[chrKind] = typeSlots[type];
			// Frame count comes from the set of typeSlots[type], read before type 17 swaps chrKind
			// for one of four neighbouring slots.
			int pageCount = actorTypes[ row[ chrKind] ].getPageCount();
			row[chrFrame] = frame;
			if ((typeFlags[type] & 1024 ) != 0) {
				pageCount <<= 1;
			}
			if ((typeFlags[type] & 4096 ) != 0) {
				pageCount <<= 2;
			}
			row[chrLimit] = pageCount;
			amplitude = 0;
			//flags from the typeFlags[] array are assigned to row[chrFlags]
    		//but then some of them are cleared or overridden below.
			switch (type) {
				case 1:
					// Random start frame; half of these sprites also get bit 32 and play backward.
					row[chrFrame] = randomInt(pageCount);
					amplitude = 1000;
					if (randomInt(2) == 0) {
						row[chrFlags] |= 32;
					}
					break;
				case 2:
					row[chrFrame] = randomInt(pageCount);
					amplitude = 1000;
					break;
				case 3:
					row[chrFrame] = randomInt(pageCount - 1);
					amplitude = 2000;
					break;
				case 4:
					// Starts on the last frame, with gravity bit 4 cleared.
					row[chrFrame] = pageCount - 1;
					amplitude = 4000;
					row[chrFlags] &= ~4;
					break;
				case 5:
					row[chrVelY] = randomInt(512);
					row[chrVelX] = 0;
					break;
				case 6:
					row[chrFrame] = randomInt(pageCount);
					row[chrVelY] = randomInt(512);
					row[chrVelX] = 0;
					break;
				case 8:
					row[chrFrame] = randomInt(pageCount);
					row[chrVelY] = -randomInt(1536);
					row[chrVelX] = randomInt(2048) - 1024;
					break;
				case 9:
					row[chrVelY] = -128;
					break;
				case 10:
					row[chrVelX] = x >> 1;
					row[chrVelY] = y >> 1;
					break;
				case 11:
				case 12:
				case 13:
				case 14:
					// Placed anywhere in the visible area: a random pixel within mapWidth by
					// mapHeight, offset by the view and shifted to fixed point.
					row[chrX] = (randomInt(mapWidth) + viewX) << 7;
					row[chrY] = (randomInt(mapHeight) + viewY) << 7;
					break;
				case 15:
				case 16:
				case 20:
				case 27:
					row[chrX] = (randomInt(mapWidth) + viewX) << 7;
					row[chrY] = (randomInt(mapHeight) + viewY) << 7;
					row[chrVelY] = randomInt(512) + 128;
					row[chrVelX] = randomInt(512) - 256;
					row[chrFrame] = randomInt(pageCount);
					break;
				case 17:
					// Middle half of the width, 19 pixels above the top, moving downward.
					row[chrX] = randomRange((mapWidth >> 1) - (mapWidth >> 2), (mapWidth >> 1) + (mapWidth >> 2)) << 7;
					row[chrY] = -19 << 7;
					row[chrVelY] = randomInt(512) + 384;
					row[chrVelX] = randomInt(512) - 256;
					row[chrKind] = 162 + randomInt(4);
					row[chrFrame] = randomInt(pageCount);
					break;
				case 18:
				case 19:
				case 21:
					row[chrX] = (randomInt(mapWidth) + viewX) << 7;
					row[chrY] = (randomInt(mapHeight) + viewY) << 7;
					row[chrVelY] = randomInt(512) + 128;
					row[chrVelX] = -(randomInt(2048) + 256);
					if (type == 18) {
						row[chrVelX] /= 2;
					}
					row[chrFrame] = randomInt(pageCount);
					break;
				case 22:
					row[chrX] = (randomInt(mapWidth) + viewX) << 7;
					row[chrY] = (randomInt(mapHeight) + viewY) << 7;
					row[chrVelY] = randomInt(1024) + 3072;
					row[chrVelX] = randomInt(128) - 1024;
					row[chrFrame] = randomInt(pageCount);
					break;
				case 23:
					row[chrFrame] = 0;
					break;
				case 26:
					row[chrVelX] = -((128 + randomInt(512)) << 1);
					break;
				case 28:
					row[chrVelY] = -512;
					break;
				case 24:
					row[chrVelY] = randomRange(-8192, -512);
					row[chrVelX] = randomSymmetric(2048);
					break;
				case 25:
					row[chrX] = (randomInt(mapWidth) + viewX) << 7;
					row[chrY] = (randomInt(mapHeight) + viewY) << 7;
					// A negative start frame delays the sprite by up to five rounds of its frames;
					// bit 8192 keeps it hidden until the count reaches zero.
					row[chrFrame] = -randomInt(pageCount * 5);
					break;
			}
			// Velocity points from (x, y) toward the spawn position and is scaled by a random 100%
			// to 125%. It is then halved or doubled until its larger component lies between
			// amplitude/2 and amplitude; a zero offset stays zero. With amplitude 1000 and offset
			// (3000, -600), 3000 halves twice to 750, giving (750, -150).
			if (amplitude > 0) {
				velX = positionX - x;
				velY = positionY - y;
				velX *= 256 + randomInt(64);
            	velX >>= 8;
            	velY *= 256 + randomInt(64);
            	velY >>= 8;
				largest = maxAbs(velX, velY);
				for (; largest > amplitude; largest >>= 1) {
					velX >>= 1;
					velY >>= 1;
				}
				for (; largest > 0 && largest < amplitude / 2; largest <<= 1) {
					velX <<= 1;
					velY <<= 1;
				}
				row[chrVelX] = velX;
				row[chrVelY] = velY;
			}
			if ((row[chrFlags] & 64) != 0) {
				GameCanvas.vibrateIfEnabled(200);
			}
		}
	}

	/**
	 * Fills a block of tiles with burstCount sprites of spawnType and extraCount sprites of
	 * extraType per tile, skipping the first tile row. Each tile is 32 pixels, which is tile << 12
	 * in fixed point. Pieces land 8 to 23 pixels inside their tile (extras 4 to 27), and all aim
	 * away from (offsetX, offsetY). About a third of type 3 pieces become type 4.
	 */
	static void spawnBurst(int offsetX, int offsetY, int startTileX, int startTileY, int tileSpanX, int tileSpanY, int spawnType, int extraType, int burstCount, int extraCount) {
		int count = 0;
		for (int y = startTileY + 1; y < startTileY + tileSpanY; y++) {
			for (int x = startTileX; x < startTileX + tileSpanX; x++) {
				for (int i = 0; i < burstCount; i++) {
					int burstType = spawnType;
					if (spawnType == 3 && randomInt(3) == 0) {
						burstType = 4;
					}
					// Shifts bind looser than +, so this is x*4096 + (r+8)*128.
					spawnSprite(burstType, (x << 12) + 
						(randomInt(16) + 8 << 
						7), (y << 12) + (randomInt(16) + 8 << 7), offsetX, offsetY);
					count++;
				}
				for (int i = 0; i < extraCount; i++) {
					// With burstCount 0, each of these spawns happens only with a chance of 1 in 8.
					// extraType is used as the sprite type.
					if (burstCount != 0 || randomInt(8) <= 0) {
						spawnSprite(extraType, (x << 12) + (randomInt(24) + 4 << 7), (y << 12) + (randomInt(24) + 4 << 7), offsetX, offsetY);
						count++;
					}
				}
			}
		}
	}

	/**
	 * Stores the target and view origin used by drawFrame, drawSprite and later spawns, then draws
	 * every effect with every sprite on top. An exception stops drawing for this frame without
	 * being reported.
	 */
	static void render(GraphicsCanvas output, int originX, int originY) {
		canvas = output;
		viewX = originX;
		viewY = originY;
		try {
			int i = 0;
			while (i < effects.size()) {
				drawFrame(effects.getInts(i));
				i++;
			}
			for (int j = 0; j < sprites.size(); j++) {
				drawSprite(sprites.getInts(j));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shape 1 falls to the linear case of easeInterpolate.
	 */
	static void drawFilled(GraphicsCanvas g, int startY, int height, int topColor, int bottomColor) {
		drawGradient(g, startY, height, topColor, bottomColor, 255, 1);
	}

	/**
	 * Fills the full mapWidth in bands 3 pixels tall. Each band's colour comes from
	 * easeInterpolate per channel with the given shape, dimmed by opacity/256, so 255 turns 200
	 * into 199. Bands above y 0 are skipped, the loop stops once a band passes mapHeight, and the
	 * clip is then reset to the whole area. Equal colours take one solid fill that ignores opacity
	 * and shape.
	 */
	static void drawGradient(GraphicsCanvas g, int startY, int height, int topColor, int bottomColor, int opacity, int shape) {
		int y;
		if (topColor != bottomColor) {
			int rA = topColor >> 16 & 255;
			int gA = topColor >> 8 & 255;
			int bA = topColor & 255;
			int rB = bottomColor >> 16 & 255;
			int gB = bottomColor >> 8 & 255;
			int bB = bottomColor & 255;
			g.setClip(0, startY, mapWidth, height);
			for (y = 0; y < height; y += 3) {
				if (y + startY >= 0) {
					int currentR = easeInterpolate(rA, rB, y, height, shape);
					int currentG = easeInterpolate(gA, gB, y, height, shape);
					int currentB = easeInterpolate(bA, bB, y, height, shape);
					g.setColorRgb(currentR * opacity >> 8, currentG * opacity >> 8, currentB * opacity >> 8);
					g.fillRect(0, y + startY, mapWidth, 3);
				}
				if (y + startY + 3 > mapHeight) {
					break;
				}
			}

			g.setClip(0, 0, mapWidth, mapHeight);
		} else {
			g.setColor(topColor);
			g.fillRect(0, startY, mapWidth, height);
		}
	}

	/**
	 * Both lists must exist before the spawn methods run, since those methods do not check for
	 * null.
	 */
	static void initQueues(GameCanvas app) {
		SpriteEffects.sprites = new MixedList(1, 50);
		SpriteEffects.effects = new MixedList(1, 50);
	}

	/**
	 * Runs one tick of a sprite. At the end of forward play, the sprite loops with bit 16, turns
	 * round with bit 32768 by setting bit 32, or else is marked for removal. Backward play wraps
	 * to the last frame, or with 32768 turns forward again at 0. Moving sprites add velocity to
	 * position; gravity then adds 128 to vertical speed and drag keeps 90 percent.
	 */
	static void advance(int[] sprite) {
		// flags is read once, so bits changed during this tick only take effect on the next one.
		int flags = sprite[chrFlags];
		if ((flags & 1) == 0) {
			if ((flags & 32) == 0) {
				int nextFrame = sprite[chrFrame];
				int pageCount = sprite[chrLimit];
				nextFrame++;

				if (nextFrame >= pageCount) {
					if ((flags & 16) != 0) {
						nextFrame = 0;
					} else {
						if ((32768 & flags) != 0) {
							nextFrame = pageCount - 1;
							sprite[chrFlags] |= 32;
						} else {
							sprite[chrFlags] |= 256;
						}
					}
				}

				sprite[chrFrame] = nextFrame;
			} else {
				int nextFrame = sprite[chrFrame];
				nextFrame--;

				if (nextFrame < 0) {
					if ((32768 & flags) != 0) {
						nextFrame = 0;
						sprite[chrFlags] &= ~32;
					} else {
						nextFrame = sprite[chrLimit] - 1;
					}
				}

				sprite[chrFrame] = nextFrame;
			}
		}

		if ((flags & 2) != 0) {
			sprite[chrX] += sprite[chrVelX];
			sprite[chrY] += sprite[chrVelY];

			if ((flags & 4) != 0) {
				sprite[chrVelY] += 128;
			}

			if ((flags & 512) != 0) {
				sprite[chrVelX] *= 90;
				sprite[chrVelX] /= 100;
				sprite[chrVelY] *= 90;
				sprite[chrVelY] /= 100;
			}
		}

		// Bit 8 leaves two jittered effects at the sprite each tick as a trail.
		if ((flags & 8) != 0) {
			spawnJitter(sprite[chrX], sprite[ chrY ]);
			spawnJitter(sprite[chrX], sprite[chrY]);
		}
	}

	/**
	 * Returns 0 to limit-1 from the low 27 bits of the generator; a limit of 0 gives 0 without
	 * drawing.
	 */
	static int randomInt(int limit) {
		if (limit == 0) {
			return 0;
		}
		return (nextSeed() & 0x7FFFFFF) % limit;
	}

	/**
	 * Spreads one full turn of 4096 units over length steps and scales by amplitude. Example:
	 * progress 1 of 4 gives angle 1024 and sine 1024, so amplitude 100 returns 100; progress 3 of
	 * 4 returns -100.
	 */
	static int sineScale(int progress, int length, int amplitude) {
		int angle = 4096 * progress / length;
		int sign = 1;

		if (angle > 2048) {
			angle -= 2048;
			sign = -1;
		}

		if (angle > 1024) {
			angle = 2048 - angle;
		}

		return sign * (sin(angle) * amplitude >> 10);
	}

	/**
	 * Maps progress in 0..duration to a 0..1024 segment, eases it by style & 15, then scales it to
	 * the span. Style 2 starts slowly, 3 ends slowly, 4 does both, 5 wobbles around the line by up
	 * to about a fifth of the range while fading, 6 keeps that wobble above the line, and any
	 * other value is linear. Bit 16 runs the segment backward. Progress at or past either end
	 * returns from or to unchanged. Example: 0 to 100, progress 30 of 120, linear: segment 256,
	 * result 25.
	 */
	static int easeInterpolate(int from, int to, int progress, int duration, int style) {
		int segment;
		if (progress < 0) {
			progress = 0;
		}
		if (progress > duration) {
			progress = duration;
		}

		int span = to - from;
		segment = (progress << 10) / duration;
		if ((style & 16) > 0) {
			segment = 1024 - segment;
		}

		if (progress <= 0) {
			return from;
		}
		if (progress >= duration) {
			return to;
		}

		int easedSegment;
		switch (style & 15) {
			case 2:
				easedSegment = 1024 - interpolateSine(1024 - segment);
				break;
			case 3:
				easedSegment = interpolateSine(segment);
				break;
			case 4:	
				if (segment < 512) {
					easedSegment = 512 - (interpolateSine(512 - segment << 1) >> 1);
				} else {
					easedSegment = (interpolateSine(segment - 512 << 1) >> 1) + 512;
				}
				break;
			case 5:
				// decaying wobble around the linear curve
				int rad = segment * 14;
				int wave = sin(rad);
				int falloff = 1024 - segment;
				int scaled = (wave / 5 * falloff) >> 10;
				easedSegment = scaled + segment;
				break;
			case 6:	
				int rad_alt = segment * 14;
				int wave_alt = sin(rad_alt);
				int falloff_alt = 1024 - segment;
				int scaled_alt = (wave_alt / 5 * falloff_alt) >> 10;

				// wobble offset is kept non-negative
				int positive = Math.abs(scaled_alt);
				easedSegment = positive + segment;
				break;
			default:
			// linear
				easedSegment = segment;
				break;
		}
		return from + (easedSegment * span >> 10);
	}

	/**
	 * The null checks let this run before initQueues.
	 */
	static void clear() {
		if (effects != null) {
			effects.clear();
		}

		if (sprites != null) {
			sprites.clear();
		}
	}

	/**
	 * Like spawnAt, but moved up to 16 pixels either way: (r - 8) << 8 spans -16 to +14 pixels in
	 * fixed point.
	 */
	static void spawnJitter(int x, int y) {
		int[] effect;
		if (actorTypes[41] != null) {
			effect = new int[3];
			effects.addInts(effect);
			effect[1] = ((randomInt(16) - 8) << 8) + x;
			effect[2] = ((randomInt(16) - 8) << 8) + y;
			effect[0] = 0;
		}
	}

	/**
	 * Sprites marked for removal are skipped. The frame is divided by 2 or 4 under the
	 * slow-animation bits to pick the page, and negative frames show page 0 unless bit 8192 hides
	 * them. Moving sprites more than 20 pixels outside the view either wrap to just inside the
	 * opposite margin (bit 16384, one axis per call) or get bit 256 so the next update drops them.
	 */
	static void drawSprite(int[] sprite) {
		int pageIndex;
		int clusterIndex;
		int screenX;
		int screenY;
		if ((sprite[chrFlags] & 256) == 0) {
			pageIndex = sprite[chrFrame];
			if (pageIndex < 0) {
				if ((sprite[chrFlags] & 8192) != 0) {
					return;
				}
				pageIndex = 0;
			}
			if ((sprite[chrFlags] & 1024) != 0) {
				pageIndex >>= 1;
			}
			clusterIndex = (sprite[chrFlags] & 4096) != 0 ? pageIndex >> 2 : pageIndex;
			screenX = (sprite[chrX] >> 7) - viewX;
			screenY = (sprite[chrY] >> 7) - viewY;
			if ((sprite[chrFlags] & 2) != 0) {
				if ((sprite[chrFlags] & 16384) != 0) {
					if (screenX < -20) {
						// The shift binds last: (viewX + mapWidth + 19) << 7.
						sprite[chrX] = viewX + mapWidth + 20 - 1 << 7;
					} else if (screenX > mapWidth + 20) {
						sprite[chrX] = viewX - 20 + 1 << 7;
					} else if (screenY < -20) {
						sprite[chrY] = viewY + mapHeight + 20 - 1 << 7;
					} else if (screenY > mapHeight + 20) {
						sprite[chrY] = viewY - 20 + 1 << 7;
					}
				} else if (screenX < -20 || screenX > mapWidth + 20 || screenY > mapHeight + 20 || screenY < -20) {
					sprite[chrFlags] |= 256;
				}
			}
			if (actorTypes[sprite[chrKind]] != null) {
				actorTypes[sprite[chrKind]].drawPageAt(canvas, screenX, screenY, clusterIndex, 0);
			}
		}
	}

	/**
	 * Multiplies the seed by a constant modulo the prime 4294967291 and returns its low 32 bits.
	 */
	static int nextSeed() {
		// Multiplicative congruential pseudo-random generator
		seed = seed * 279470273L % 4294967291L;
		return (int) seed;
	}

	static int randomSymmetric(int amplitude) {
		return randomRange(-amplitude, amplitude);
	}

  	/**
  	 * Both ends are inclusive: randomRange(-2, 2) yields one of five values.
  	 */
  	static int randomRange(int minimum, int maximum) {
		return randomInt(maximum - minimum + 1) + minimum;
	}

	/**
	 * Moves the effect one page on and reports whether it is still below frameLimit; with
	 * frameLimit 6, the sixth update removes it.
	 */
	static boolean hasTimeLeft(int[] effect) {
		effect[0]++;
		return effect[0] < frameLimit;
	}

	/**
	 * Sine of an angle with 4096 units per turn, scaled to 1024, found by folding into the first
	 * quadrant. Example: 3072 gives -1024.
	 */
	static int sin(int angle) {
		while (angle < 0) {
			angle += 4096;
		}

		while (angle >= 4096) {
			angle -= 4096;
		}

		if (angle < 1024) {
			return interpolateSine(angle);
		}

		if (angle < 2048) {
			return interpolateSine(2048 - angle);
		}

		if (angle < 3072) {
			return -interpolateSine(angle - 2048);
		}

		return -interpolateSine(4096 - angle);
	}

	static int maxAbs(int a, int b) {
		if (a < 0) {
			a = -a;
		}

		if (b < 0) {
			b = -b;
		}

		if (a > b) {
			return a;
		}
		return b;
	}

	/**
	 * Needs slot 41 loaded; effects are only created while it is.
	 */
	static void drawFrame(int[] effect) {
		int screenX = (effect[1] >> 7) - viewX;
		int screenY = (effect[2] >> 7) - viewY;
		actorTypes[41].drawPageAt(canvas, screenX, screenY, effect[0], 0);
	}

	/**
	 * The angle must lie in 0..1024, and the result is interpolated linearly between table entries
	 * 32 units apart. Example: 40 is entry 1 plus 8/32 of the step to entry 2, so 50 + 12 = 62. At
	 * 1024 the fraction is 0, so no entry past the table's last is read.
	 */
	static int interpolateSine(int angle) {
		int index = angle >> 5;
		int fraction = angle & 31;
		int value = sineTable[index];

		if (fraction > 0) {
			value += ((sineTable[index + 1] - value) * fraction) >> 5;
		}

		return value;
	}
}
