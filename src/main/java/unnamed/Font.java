/*
 * Maps numeric face, style and size codes onto an Android typeface and text size, and derives a
 * line height from the resulting paint metrics. The constructor builds the typeface and then calls
 * applyTo. applyTo sets the text size and caches the metrics and paint that getHeight reads.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {

    private int face;
    private int size;
    private int style;
    private Typeface typeface;
    private Paint.FontMetrics metrics;
    private Paint paint;

    public Font(int size, int face, int style) {
        this.size = size;
        this.face = face;
        this.style = style;

        Typeface family = Typeface.SANS_SERIF;

        // faces 0 and 32 are drawn monospaced
        switch (face) {
            case 0:
            case 32:
            	family = Typeface.MONOSPACE;
                break;
        }

        int typefaceStyle = Typeface.NORMAL;
        // Style bit 1 adds bold and bit 2 adds italic, so style 3 gives bold italic.
        if ((style & 1) > 0) {
            typefaceStyle |= Typeface.BOLD;
        }

        if ((style & 2) > 0) {
            typefaceStyle |= Typeface.ITALIC;
        }

        typeface = Typeface.create(family, typefaceStyle);
        applyTo(new Paint(0));
    }

    public static Font getDefaultFont() {
        // Face 64 with plain style and size 0 gives a sans-serif typeface at text size 18.
        return getFont(64, 0, 0);
    }

    public static Font getFont(int face, int style, int size) {
        return new Font(size, face, style);
    }

    public void applyTo(Paint paint) {
        paint.setTypeface(typeface);

        // Sizes other than 16, 0 and 8 leave the paint's existing text size unchanged.
        switch (size) {
            case 16:
                paint.setTextSize(20);
                break;
            case 0:
                paint.setTextSize(18);
                break;
            case 8:
                paint.setTextSize(14);
                break;
        }

        metrics = paint.getFontMetrics();
        this.paint = paint;
    }

    public int getHeight() {
        // The line height is one and a half times top-to-bottom plus leading, rounded and padded
        // by one pixel.
        float height = (metrics.bottom - metrics.top + metrics.leading) * 1.5f;
        return Math.round(height) + 1;
    }
}
