/*
 * Draws text with a bitmap font whose metrics are read from a packed resource entry and whose
 * glyph images sit in a PageCache surface. Text is first turned by encodeString into a byte array:
 * a 4-byte header that caches the wrap width and line count, then one glyph code per character.
 * wrapText rewrites spaces in that array into carriage returns, and drawWrapped or drawOffsetBytes
 * walk the codes, drawing through drawChar and moving the pen by advance plus bearing plus
 * letterSpacing. The public draw methods save the caller's clip, let drawWrapped narrow it through
 * the shared cached bounds used by intersectClip, and then restore it. Font data must be loaded
 * before the surface is created, because colouring branches on renderMode.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class BitmapFont {

    /**
     * glyphOffset is both the number of glyphs reached by codes from 32 and the index where the
     * glyphs for codes from 128 begin; glyphCount adds extendedGlyphCount and sizes the y-offset
     * table.
     */
    private int glyphOffset, glyphCount, extendedGlyphCount;
    /**
     * Two chars per composed character: at even indices its packed code that encodeString matches,
     * at odd indices its two component codes, the first in the high byte.
     */
    private char[] glyphChars = null;
    /**
     * One advance per glyph, followed by charCount combined advances for composed characters;
     * glyphYOffsets has one vertical shift per glyph.
     */
    private byte[] glyphAdvances, glyphYOffsets;
    /**
     * Indexed by unsigned encoded byte: advance plus bearing, or 0 for control codes and codes
     * without a glyph; measuring sums entry plus letterSpacing, then drops the final bearing plus
     * letterSpacing gap.
     */
    public byte[] charWidths;
    /**
     * ascent plus lineSpacing is the line height; bearing is added after every glyph's advance.
     */
    private int ascent, bearing;
    private int lineSpacing;
    private int letterSpacing;
    private int charCount;

    private int rgbColor = 0xffffff;
    public boolean visible = false;

    public PageCache surface;
    /**
     * Clip rectangle cached by loadBounds; right and bottom are the exclusive edges that
     * intersectClip clamps against.
     */
    private int originX, originY, width, height, right, bottom;
    /**
     * alpha selects mode -1, where colours are queued before the page loads; otherwise the page is
     * reloaded with mode 0x20 and coloured afterwards.
     */
    public BitmapFont(final int fontEntry, int pageId, int topColor, int bottomColor, boolean alpha) {
        if (alpha)
            loadFontFrom(fontEntry, pageId, topColor, bottomColor, -1, null);
        else
            loadFontFrom(fontEntry, pageId, topColor, bottomColor, 0x20, null);
    }
    static String substr(String s, int start, int end) {
        return s.substring(start, end);
    }

    /**
     * Draws the encoded text. The result packs the widest line into bits 10 and up
     * and the used height into the low bits; 0x200000 marks lines skipped above the
     * clip and 0x400000 marks text cut off below it.
     */
    private final int drawWrapped(GraphicsCanvas g, byte[] data, int x, int y, int w,
                                  int h, int yOffset, int flags, boolean alt, boolean jitter) {
        int n = data.length;
        int lineHeight = ascent + this.lineSpacing;
        int result;
        // Data holding only the header, or less, has nothing to draw.
        if (4 >= n) {
            result = 0;
        } else {
            // Zero flags default to 20 (bits 4 and 16); bit 4 starts every line at x and measures
            // each line from the pen once it is drawn.
            if (flags == 0)
                flags = 20;
            // Bits 0x60 put the bottom of the block at y and bit 2 centres it on y, using
            // measureHeight, which leaves off the last lineSpacing.
            if ((flags & 0x60) != 0)
                y -= measureHeight(data);
            else if ((flags & 2) != 0)
                y -= measureHeight(data) >> 1;
            // yOffset scrolls the text up inside the box while the box top stays at y.
            int lineY = y - yOffset;
            // Caches the caller's clip so intersectClip can narrow it; only drawBytes restores it
            // afterwards.
            loadBounds(g);
            int penX;
            // With a box width, bit 8 right-aligns and bit 1 centres the box on x, and the clip is
            // narrowed to the box, using the full clip height when h is not positive.
            if (w > 0) {
                if ((flags & 8) != 0)
                    penX = x - w;
                else if ((flags & 1) != 0)
                    penX = x - (w >> 1);
                else
                    penX = x;
                if (h > 0)
                    intersectClip(g, penX, y, w, h);
                else
                    intersectClip(g, penX, y, w, height);
            } else {
                // Without a box width the clip width is used for alignment, and the clip is
                // narrowed only when a height is given.
                if ((flags & 8) != 0) {
                    penX = x - width;
                } else if ((flags & 1) != 0) {
                    penX = x - (width >> 1);
                } else {
                    penX = x;
                }
                if (h > 0)
                    intersectClip(g, penX, y, width, h);
            }
            // Refreshes the cached bounds to the narrowed clip.
            loadBounds(g);
            int status;
            int pos;
            if (h > 0) {
                // A first line that starts at or below the box bottom draws nothing.
                if (lineY >= y + h) {
                    return 0x200000;
                }
                status = 0;
                pos = 4;
                // skip the lines that lie above the box
                while (lineY <= y - lineHeight) {
                    status |= 0x200000;
                    int next;
                    // Each skipped line sets the above-clip bit; this scan leaves next just past
                    // the following CR or LF, or returns when the text runs out.
                    while (true) {
                        next = pos + 1;
                        int ch = data[pos] & 0xff;
                        if (next >= n || ch == 13 || ch == 10) {
                            break;
                        }
                        pos = next;
                    }
                    if (next >= n) {
                        return 0x200000;
                    }
                    lineY += lineHeight;
                    pos = next;
                }
                // A line that starts partly above the box still counts as clipped above.
                if (lineY < y) {
                    status |= 0x200000;
                }
            } else {
                status = 0;
                pos = 4;
            }
            int jitterY = 0;
            int endX = 0;
            // when aligned, the first line is measured before its first character is drawn
            boolean center = (flags & 0x9) != 0;
            // Each code is either drawn, or at a line break (or in the first aligning pass) used
            // to place the pen for the line that follows.
            while (pos < n) {
                if (jitter) {
                    // Each character gets its own vertical shift from randomOffset, added to the
                    // glyph's y.
                    jitterY = randomOffset();
                }
                int ch = data[pos] & 0xff;
                // Printable codes draw unless the first aligning pass is pending; codes below 32
                // other than CR and LF are skipped.
                if (!center && ch >= 32) {
                    if (ch == 32) {
                        // A space draws no glyph but moves the pen by glyph 0's advance plus
                        // bearing and letterSpacing.
                        penX += glyphAdvances[0] + (bearing + letterSpacing);
                    } else if (ch < 128) {
                        // Codes 32 to 127 map to glyph code minus 32.
                        penX += drawChar(g, ch - 32, penX, lineY + jitterY) + (bearing + letterSpacing);
                    } else {
                        ch -= 128;
                        // Codes from 128 below 128 plus extendedGlyphCount pick the extended
                        // glyphs stored after the basic ones; higher codes name composed
                        // characters by their index.
                        if (ch < extendedGlyphCount) {
                            penX += drawChar(g, ch + glyphOffset, penX, lineY + jitterY) + (bearing + letterSpacing);
                        } else {
                            int glyphIdx = ch - extendedGlyphCount;
                            // composed glyph: both parts are centred on the combined advance
                            for (int shift = 8; shift >= 0; shift -= 8) {
                                // Shift 8 takes the first component and shift 0 the second; a
                                // component below 32 draws nothing. Example: combined advance 8
                                // and part advance 6 draw the part (8-6)>>1 = 1 pixel right of the
                                // pen.
                                int part = glyphChars[(glyphIdx << 1) + 1] >> shift & 0xff;
                                if (part >= 32) {
                                    if (part < 128) {
                                        part -= 32;
                                    } else {
                                        part -= 128 - glyphOffset;
                                    }
                                    if (part < glyphCount) {
                                        drawChar(g, part,
                                                (glyphAdvances[glyphCount + glyphIdx] - glyphAdvances[part] >> 1) + penX,
                                                lineY);
                                    }
                                }
                            }
                            // The pen moves by the combined advance, not by either part.
                            penX += glyphAdvances[glyphIdx + glyphCount] + (bearing + letterSpacing);
                        }
                    }
                } else if (center || ch == 10 || ch == 13) {
                    // Unless bit 4 is set, the line that starts here is measured up to the next
                    // break and aligned; at a break the measurement starts after it, while in the
                    // first pass it includes the current code. Example: widths 6 and 7 with
                    // bearing 1 and letterSpacing 0 give 13-1 = 12, so centring on x=50 puts the
                    // pen at 44.
                    if ((flags & 4) == 0) {
                        int lineWidth;
                        int k;
                        if (ch < 32) {
                            lineWidth = 0;
                            k = pos;
                        } else {
                            lineWidth = charWidths[data[pos] & 0xff] + letterSpacing;
                            k = pos;
                        }
                        while (++k < n && data[k] != 10 && data[k] != 13) {
                            lineWidth += charWidths[data[k] & 0xff] + letterSpacing;
                        }
                        int textWidth = lineWidth - (bearing + letterSpacing);
                        if (textWidth > endX) {
                            endX = textWidth;
                        }
                        if ((flags & 8) != 0) {
                            penX = x - textWidth;
                        } else if ((flags & 1) != 0) {
                            penX = x - (textWidth >> 1);
                        } else {
                            penX = x;
                        }
                    } else {
                        // With bit 4 the finished line's width is the pen's distance from x, and
                        // the next line starts back at x.
                        int lineWidth = penX - x;
                        if (lineWidth > endX) {
                            endX = lineWidth;
                        }
                        penX = x;
                    }
                    // The first pass only places the pen; pos is not advanced, so the same code is
                    // drawn on the next turn.
                    if (center) {
                        center = false;
                        continue;
                    }
                    lineY += lineHeight;
                    // Passing the box bottom stops drawing and reports the box itself: w in the
                    // width field, h as the height, plus 0x400000.
                    if (h > 0 && lineY >= y + h) {
                        return 0x400000 | status | h | w << 10;
                    }
                }
                pos++;
            }
            // Under bit 4 the last line is never closed by a break, so its width is checked here.
            int maxWidth = endX;
            if ((flags & 4) != 0 && penX - x > endX) {
                maxWidth = penX - x;
            }
            // Example: line height 12 and two lines from y=0 leave lineY at 12, so the height is
            // 24; with a width of 50 the result is 50<<10|24 = 51224.
            if (h > 0 && lineY + lineHeight > y + h) {
                result = maxWidth << 10 | (status | 0x400000 | h);
            } else {
                result = maxWidth << 10 | (status | lineY + lineHeight - y);
            }
        }
        return result;
    }
    /**
     * Draws every printable code on the single row y, since line breaks are skipped; with bit 1 or
     * 8 and without bit 4, only the first line, starting at data[4], is measured to align x.
     * Vertical shifts come from offsets starting at offsetIndex and wrap at offsetCount: with a
     * count of 3 from index 1 they read entries 1, 2, 0, 1.
     */
    public void drawOffsetBytes(GraphicsCanvas g, byte[] data, int x, int y, int flags, int[] offsets, int offsetIndex, int offsetCount) {
        int n = data.length;
        int lineHeight = ascent + lineSpacing;
        if (4 < n) {
            if (flags == 0)
                flags = 20;
            if ((flags & 0x60) != 0)
                y -= measureHeight(data);
            else if ((flags & 2) != 0)
                y -= measureHeight(data) >> 1;
            loadBounds(g);
            if ((flags & 9) != 0 && (flags & 4) == 0) {
                int lineWidth = charWidths[data[4] & 0xff] + letterSpacing;
                int k = 4;
                while (++k < n && data[k] != 10 && data[k] != 13) {
                    lineWidth += charWidths[data[k] & 0xff] + letterSpacing;
                }
                int textWidth = lineWidth - (bearing + letterSpacing);
                x = (flags & 8) != 0 ? x - textWidth : (flags & 1) != 0 ? x - (textWidth >> 1) : x;
            }
            int offset = 0;
            for (int pos = 4; pos < n; pos++) {
                // per-character vertical offsets, cycling through the table
                if (offsets != null) {
                    int next = offsetIndex + 1;
                    offset = offsets[offsetIndex];
                    if (next >= offsetCount) {
                        offsetIndex = 0;
                    } else {
                        offsetIndex = next;
                    }
                }
                int ch = data[pos] & 0xff;
                if (ch < 32) {
                    // A line break or a code without a glyph draws nothing.
                    continue;
                }
                if (ch == 32) {
                    x += glyphAdvances[0] + (bearing + letterSpacing);
                } else if (ch < 128) {
                    x += drawChar(g, ch - 32, x, y + offset) + (bearing + letterSpacing);
                } else {
                    ch -= 128;
                    if (ch < extendedGlyphCount) {
                        x += drawChar(g, ch + glyphOffset, x, y + offset) + (bearing + letterSpacing);
                    } else {
                        int glyphIdx = ch - extendedGlyphCount;
                        for (int shift = 8; shift >= 0; shift -= 8) {
                            int part = glyphChars[(glyphIdx << 1) + 1] >> shift & 0xff;
                            if (part >= 32) {
                                if (part < 128) {
                                    part -= 32;
                                } else {
                                    part -= 128 - glyphOffset;
                                }
                                if (part < glyphCount) {
                                    drawChar(g, part,
                                            (glyphAdvances[glyphCount + glyphIdx] - glyphAdvances[part] >> 1) + x,
                                            y + offset);
                                }
                            }
                        }
                        x += glyphAdvances[glyphIdx + glyphCount] + (bearing + letterSpacing);
                    }
                }
            }
        }
    }

    /**
     * Draws unwrapped text and returns only the width field, bits 10 to 19 of the drawBytes
     * result.
     */
    public int drawString(final GraphicsCanvas g, final String s, final int x, final int y, final int anchor) {
        return drawStringWidth(g, s, x, y, anchor, false);
    }

    public int drawString(final GraphicsCanvas g, final String s, final int x, final int y, final int width, final int anchor) {
        return drawString(g, s, x, y, width, anchor, false);
    }

    /**
     * Encodes a fresh array, breaks it into lines for width, then draws with no height limit; the
     * result packs width and height as drawWrapped does.
     */
    public int drawString(final GraphicsCanvas g, final String s, final int x, final int y, final int width,
                          final int anchor, final boolean jitter) {
        if ((s != null) && (s.length() != 0)) {
            byte[] data = encodeString(s);
            wrapText(data, width);
            return drawBytes(g, data, x, y, width, -1, 0, anchor, jitter);
        }
        return 0;
    }

    public int drawStringWidth(final GraphicsCanvas g, final String s, final int x, final int y, final int anchor, final boolean jitter) {
        if ((s != null) && (s.length() != 0))
            return ((drawBytes(g, encodeString(s), x, y, -1, -1, 0, anchor, jitter) >> 10) & 1023);
        else
            return 0;
    }

    /**
     * A non-positive h means no height limit and no skipping of lines above the box.
     */
    public int drawBytes(final GraphicsCanvas g, final byte[] data, final int x, final int y, final int width, final int h, final int yOffset, final int anchor, final boolean jitter) {
        if (data == null)
            return 0;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int result = drawWrapped(g, data, x, y, width, h, yOffset, anchor, false, jitter);
        // drawWrapped narrows the clip to the text box; the caller's clip is given back.
        g.setClip(clipX, clipY, clipW, clipH);
        return result;
    }

    /**
     * Gives the same width-only result as drawStringWidth, for data that is already encoded.
     */
    public int drawBytesWidth(final GraphicsCanvas g, final byte[] data, final int x, final int y, final int anchor, final boolean jitter) {
        if (data == null)
            return 0;
        if (data.length == 0)
            return 0;
        return ((drawBytes(g, data, x, y, -1, -1, 0, anchor, jitter) >> 10) & 1023);
    }

    /**
     * Measures the first line only, stopping at the first CR or LF; header-only data gives 0.
     */
    public int measureWidth(final byte[] data) {
        if (data == null)
            return 0;

        final int size = data.length;
        if (4 >= size)
            return 0;

        int result = 0;
        for (int j = 4; j < size; j++) {
            if ((data[j] == 10) || (data[j] == 13))
                break;
            result += (charWidths[data[j] & 0xFF] + letterSpacing);
        }
        return (result - (bearing + letterSpacing));
    }

    /**
     * Breaks the encoded text into lines of at most maxWidth by turning spaces into
     * carriage returns. The width and line count are cached in the header bytes.
     */
    public int wrapText(byte[] text, final int maxWidth) {
        int index = 4;
        int lineCount;
        if ((text != null) && (text.length > 4)) {
            final int textLength = text.length;
            // Bytes 0 and 1 cache the last wrap width, read as 15 bits, and byte 2 the line count;
            // a repeat call with the same width returns the cached count. A fresh encodeString
            // array holds width 0 there.
            final int oldWidth = ((text[0] & 0x7F) << 8) + (text[1] & 0xFF);
            if (oldWidth == maxWidth) {
                lineCount = text[2] & 0xFF;
            } else {
                int lastBreakOffset;
                int lineEnd;
                // Carriage returns from an earlier wrap become spaces again before rewrapping; CR
                // codes that were in the original text become spaces as well.
                if (oldWidth != 0) {
                    int k = 4;
                    do {
                        if (text[k] == 13)
                            text[k] = (byte) 32;
                    } while (++k < textLength);
                }
                lastBreakOffset = 0;
                lineEnd = 0;
                lineCount = 0;
                // Each pass lays out one line from index; lineEnd marks where it breaks, and the
                // next line starts just after it.
                for (; index < textLength; index = lineEnd + 1) {
                    int breakOffset = lastBreakOffset;
                    int lineWidth = 0;
                    // Adds widths until the line reaches maxWidth, meets an LF, or the text ends.
                    while ((lineWidth < maxWidth) && (index < textLength) && (text[index] != 10)) {
                        lineWidth += (charWidths[text[index] & 0xFF] + letterSpacing);
                        if (text[index] == 32) {
                            // A space at or past the limit becomes the break, unless the next code
                            // is one of !?;:@/-, in which case that space is passed over.
                            if (lineWidth >= maxWidth) {
                                if ((index + 1 < textLength) && ("!?;:@/-".indexOf(text[index + 1]) != -1)) {
                                    index++;
                                    continue;
                                }
                                breakOffset = index;
                                break;
                            }
                            // A space within the limit becomes the candidate break unless a code
                            // from the punctuation list follows it.
                            if (++index < textLength) {
                                if ("!?;:@/-".indexOf(text[index]) == -1)
                                    breakOffset = index - 1;
                                continue;
                            }
                        }
                        index++;
                    }
                    if (lineWidth >= maxWidth) {
                        // Example: maxWidth 20, every width 6, text "ab cd": a, b and the space
                        // reach 18, c reaches 24, so the space at index 6 becomes a CR and d forms
                        // a second line; the call returns 2.
                        if (breakOffset > lineEnd) {
                            text[breakOffset] = 13;
                            lastBreakOffset = breakOffset;
                            lineEnd = breakOffset;
                        } else {
                            // no space in this line: break at the next space
                            for (lastBreakOffset = index; (lastBreakOffset < textLength) && (text[lastBreakOffset] != 32); lastBreakOffset++) {
                            }
                            if (lastBreakOffset < textLength) {
                                text[lastBreakOffset] = 13;
                                lineEnd = lastBreakOffset;
                            } else {
                                lineEnd = lastBreakOffset;
                                lastBreakOffset = breakOffset;
                            }
                        }
                    } else {
                        // A line that ends at an LF or at the end of the text under the limit lets
                        // the next line start after that position.
                        lastBreakOffset = breakOffset;
                        lineEnd = index;
                    }
                    lineCount++;
                }

                // Stores the width and the line count; the count keeps only its low 8 bits.
                text[0] = (byte) ((maxWidth >> 8) & 0xFF);
                text[1] = (byte) (maxWidth & 0xFF);
                text[2] = (byte) (lineCount & 0xFF);
            }
        } else {
            lineCount = 0;
        }
        return lineCount;
    }
    /**
     * Returns len+4 bytes with a zero header, or null for null. Characters below 32+glyphOffset
     * keep their value; characters from 128 are packed as 0xC080 with bits 6 to 10 in the high
     * byte and bits 0 to 5 in the low byte (the two-byte UTF-8 layout), then looked up in
     * glyphChars to give unsigned code 128 + extendedGlyphCount + index. Any other character stays
     * 0, which the draw loops skip as a control code.
     */
    public byte[] encodeString(String s) {
        byte[] encoded = null;
        if (s != null) {
            int len = s.length();
            final char[] buf = new char[len];
            encoded = new byte[len + 4];
            s.getChars(0, len, buf, 0);
            for (int i = 0; i < len; i++) {
                if (buf[i] >= 128) {
                    buf[i] = (char) (0xC080 | ((buf[i] << 2) & 0x1F00) | (buf[i] & 0x3F));
                    for (int k = 0; k < charCount << 1; k += 2) {
                        if (buf[i] == glyphChars[k]) {
                            encoded[i + 4] = (byte) ((k >> 1) - 128 + extendedGlyphCount);
                            break;
                        }
                    }
                } else if (buf[i] < 32 + glyphOffset) {
                    encoded[i + 4] = (byte) (buf[i] & 0x7F);
                }
            }
        }
        return encoded;
    }

    public int setLineSpacing(int spacing) {
        lineSpacing = spacing;
        return ascent + lineSpacing;
    }

    public int measureString(final String s) {
        return measureWidth(encodeString(s));
    }

    /**
     * Counts one line plus one for each CR or LF, a trailing one included, then drops the last
     * lineSpacing. Example: ascent 10, lineSpacing 2 and two breaks give 36-2 = 34.
     */
    public int measureHeight(byte[] data) {
        int result = ascent + lineSpacing;
        final int n = data.length;

        if (4 >= n)
            return 0;

        for (int k = 4; k < n; k++) {
            if ((data[k] == 10) || (data[k] == 13))
                result += (ascent + lineSpacing);
        }
        return result - lineSpacing;
    }

    public void setLetterSpacing(final int spacing) {
        letterSpacing = spacing;
    }

    public int getHeight() {
        return ascent + lineSpacing;
    }

    /**
     * Control codes give 0, as do codes 32 to 127 without a basic glyph; negative bytes (unsigned
     * 128 and up) use glyphOffset plus unsigned-128. Example: byte 0x81 is -127, and -127 ^
     * 0xffffff80 = 1, so it reads glyphAdvances[glyphOffset+1] plus bearing.
     */
    int charWidth(byte code) {
        return code >= 0 && code < 32 ? 0
                : (code & ~0x7f) == 0 ? (code - 32 >= this.glyphOffset ? 0 : this.glyphAdvances[code - 32] + this.bearing)
                : this.glyphAdvances[(code ^ 0xffffff80) + this.glyphOffset] + this.bearing;
    }

    /**
     * A negative colour keeps only its 24 RGB bits, so 0xFF112233 becomes 0x112233; a non-negative
     * value passes unchanged, which is the only way bit 24 reaches setGradient to request
     * inversion.
     */
    int stripAlpha(int color) {
        if (color < 0) {
            int rgb = ((color >> 16 & 255) << 16) + ((color >> 8 & 255) << 8) + (color & 255);
            if (0 != 0) {
                rgb = 16777216 + rgb;
            }

            color = rgb;
        }

        return color;
    }
    /**
     * Draws only when renderMode is 1, shifted down by the glyph's y offset; the advance comes
     * back in every mode, so layout still moves the pen.
     */
    int drawChar(GraphicsCanvas g, int glyph, int x, int y) {
        byte advance = this.glyphAdvances[glyph];
        if (this.renderMode == 1) {
            this.surface.drawPageAt(g, x, y + this.glyphYOffsets[glyph], glyph, 0);
        }

        return advance;
    }
    void setColors(int topColor, int bottomColor) {
        setGradient(topColor, bottomColor, 255, false);
    }

    /**
     * Any failure while loading or parsing is swallowed, leaving the metric fields at their
     * defaults.
     */
    private void loadFont(int entry) {
        try {
            byte[] data = GameCore.loadEntry(entry);
            // The stream covers only the slice starting at GameCore.entryOffset and running for
            // GameCore.entrySize bytes.
            this.loadFontData(new ByteArrayInputStream(data, GameCore.entryOffset, GameCore.entrySize));
        } catch (Exception e) {
        }
    }

    /**
     * Reads in this order: two ignored bytes, a byte whose top three bits give renderMode, then
     * bearing, ascent, glyphOffset, extendedGlyphCount and charCount, then charCount four-byte
     * records, glyphCount advances and glyphCount y offsets.
     */
    private void loadFontData(InputStream in) throws IOException {
        in.read();
        in.read();
        this.renderMode = in.read() & 255;
        this.renderMode >>= 5;
        this.bearing = in.read();
        this.ascent = in.read();
        this.glyphOffset = in.read();
        this.extendedGlyphCount = in.read();
        this.glyphCount = this.glyphOffset + this.extendedGlyphCount;
        this.charCount = in.read();
        this.glyphChars = new char[this.charCount << 1];
        byte[] charData = new byte[this.charCount << 2];
        in.read(charData);
        int dataPos = 0;
        this.glyphAdvances = new byte[this.glyphCount + this.charCount];
        in.read(this.glyphAdvances, 0, this.glyphCount);
        this.glyphYOffsets = new byte[this.glyphCount];
        in.read(this.glyphYOffsets, 0, this.glyphCount);

        int advanceIdx = this.glyphCount;

        // each extra character: its code, then the two glyphs it is composed of
        for (int charIdx = 0; charIdx < this.charCount << 1; ++advanceIdx) {
            // Each record is a big-endian character code followed by its two component codes.
            char code = (char) ((charData[dataPos++] & 255) << 8 | charData[dataPos++] & 255);
            byte first = charData[dataPos++];
            byte second = charData[dataPos++];
            // A composed character's advance is the wider component's width minus bearing, because
            // charWidth includes bearing.
            this.glyphAdvances[advanceIdx] = (byte) (Math.max(this.charWidth(first),
                    this.charWidth(second)) - this.bearing & 255);
            this.glyphChars[charIdx++] = code;
            this.glyphChars[charIdx++] = (char) ((first & 255) << 8 | second & 255);
        }

        this.charWidths = new byte[256];

        // Fills the width table from code 32 to the last composed code; codes without a glyph come
        // out as 0 through charWidth.
        for (advanceIdx = 32; advanceIdx < 128 + this.extendedGlyphCount + this.charCount; ++advanceIdx) {
            this.charWidths[advanceIdx] = (byte) (this.charWidth((byte) advanceIdx) & 255);
        }

    }

    /**
     * Metrics and renderMode are loaded before the surface is built, because setColors inside
     * createSurface branches on renderMode.
     */
    void loadFontFrom(int fontEntry, int pageId, int topColor, int bottomColor, int mode, BitmapFont source) {
        this.loadFont(fontEntry);
        this.createSurface(pageId, topColor, bottomColor, mode, source);
    }
    /**
     * In mode -1 the surface is nulled first, so setGradient queues the colours through
     * PageCache.queueParamsWithMode before the page loads with 80. Otherwise the page loads with 20, is
     * filled from source or by reloadPage(mode), and is then coloured directly. finishLoad always
     * runs last.
     */
    void createSurface(int pageId, int topColor, int bottomColor, int mode, BitmapFont source) {
        if (mode == -1) {
            this.surface = null;
            if (topColor != -1) {
                this.setColors(topColor, bottomColor);
            }

            this.surface = PageCache.loadPage(pageId, 80);
        } else {
            this.surface = PageCache.loadPage(pageId, 20);
            if (source != null) {
                this.surface.copyFrom(source.surface);
            } else {
                this.surface.reloadPage(mode);
            }

            if (topColor != -1) {
                this.setColors(topColor, bottomColor);
            }
        }

        this.surface.finishLoad();
    }

    /**
     * ARGB gradient ends, written by setGradient when renderMode is not 1.
     */
    int gradientTop = 0xFFFFFF;
    int gradientBottom = 0;
    /**
     * Bit 24 of the top colour requests inversion: in mode 1 it is passed on as 0x1000000,
     * otherwise every channel of both colours becomes 255 minus itself.
     */
    void setGradient(int topColor, int bottomColor, int alpha, boolean flag) {
        topColor = this.stripAlpha(topColor);
        bottomColor = this.stripAlpha(bottomColor);
        int topRed = topColor >> 16 & 255;
        int topGreen = topColor >> 8 & 255;
        int topBlue = topColor & 255;
        boolean inverted = (0x1000000 & topColor) > 0;
        int bottomRed = bottomColor >> 16 & 255;
        int bottomGreen = bottomColor >> 8 & 255;
        int bottomBlue = bottomColor & 255;
        if (this.renderMode == 1) {
            // reduce the channels to 5 bits
            int topR = (topRed + 1) >> 3;
            int topG = (topGreen + 1) >> 3;
            int topB = (topBlue + 1) >> 3;
            int bottomR = (bottomRed + 1) >> 3;
            int bottomG = (bottomGreen + 1) >> 3;
            int bottomB = (bottomBlue + 1) >> 3;
            int invertFlag = 0;
            if (inverted) {
                invertFlag = 0x1000000;
            }

            // For example, channel 128 becomes 16. With no surface yet the parameters are queued
            // for the next page load; otherwise effects are cleared before the new transform is
            // set.
            if (this.surface == null) {
                PageCache.queueParamsWithMode((topR << 16) + invertFlag + (topG << 8) + topB,
                        (bottomR << 16) + (bottomG << 8) + bottomB, 0, alpha, 16);
            } else {
                this.surface.clearEffects();
                this.surface.setTransform(invertFlag + (topR << 16) + (topG << 8) + topB,
                        (bottomR << 16) + (bottomG << 8) + bottomB, 0, alpha, 16);
            }
        } else {
            if (inverted) {
                topBlue = 255 - topBlue;
                bottomGreen = 255 - bottomGreen;
                topRed = 255 - topRed;
                bottomBlue = 255 - bottomBlue;
                bottomRed = 255 - bottomRed;
                topGreen = 255 - topGreen;
            }

            // Example: alpha 255 with top colour 0x102030 gives 0xFF102030.
            this.gradientTop = topBlue + ((topGreen << 8) + ((topRed << 16) + (alpha << 24)));
            this.gradientBottom = bottomBlue + ((bottomGreen << 8) + ((bottomRed << 16) + (alpha << 24)));
        }
    }

    /**
     * -1 until a font loads, then the top three bits of its third header byte; 1 turns on glyph
     * drawing and the 5-bit colour path.
     */
    int renderMode = -1;

    private Image[] fontSets = null;
    private int scanPos = 0;
    private Random random = new Random();

    private int frameCount = 0;

    private void loadBounds(GraphicsCanvas g) {
        originX = g.getClipX();
        originY = g.getClipY();
        width = g.getClipWidth();
        height = g.getClipHeight();
        right = originX + width;
        bottom = originY + height;
    }

    /**
     * Example: 7 gives 7 % 3 - 1 = 0, and 8 gives 1.
     */
    private int randomOffset() {
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }

        return (value % 3) - 1;
    }

    /**
     * Clamps the box to the cached clip and sets the result; an empty overlap returns false and
     * leaves the clip unchanged. Example: clip 0,0,100,100 and box -10,20,50,200 set the clip to
     * 0,20,40,80.
     */
    private boolean intersectClip(GraphicsCanvas g, int x, int y, int w, int h) {
        int boxRight = x + w;
        int boxBottom = y + h;
        if (x < originX) {
            x = originX;
        }
        if (boxRight > right) {
            boxRight = right;
        }
        if (boxRight <= x) {
            return false;
        }
        if (y < originY) {
            y = originY;
        }
        if (boxBottom > bottom) {
            boxBottom = bottom;
        }
        if (boxBottom <= y) {
            return false;
        }
        g.setClip(x, y, boxRight - x, boxBottom - y);
        return true;
    }
}
