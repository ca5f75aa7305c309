/*
 * Wraps an Android Bitmap as an image built blank, from encoded bytes, a stream, a resource, or an
 * ARGB pixel array. Mutable bitmaps get a GraphicsCanvas for drawing on. getRotated lazily builds
 * and caches up to eight transformed copies keyed by transform index, where index 0 is the
 * original bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import midlet.android.J2MEProxy;

import java.io.InputStream;

public class Image {

    private Bitmap bitmap;
    private GraphicsCanvas graphics;
    private Bitmap[] rotatedCache;

    public Image() {
    }

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Only mutable bitmaps can be drawn on, so immutable ones get no canvas and getGraphics
        // throws for them.
        if (bitmap.isMutable()) {
            graphics = new GraphicsCanvas(bitmap);
        }
    }

    public static Image createBlank(int width, int height) {
        // Bitmap.createBitmap with a width and height returns a mutable bitmap, so blank images
        // get a GraphicsCanvas.
        return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
    }

    public static Image loadStream(InputStream in) {
        byte[] data = J2MEProxy.readAll(in, 8192);
        return decode(data, 0, data.length);
    }

    public static Image loadResource(String name) {
        return loadStream(J2MEProxy.openResourceStream(name));
    }

    /**
     * Any decode failure is rethrown as IllegalArgumentException without its cause.
     */
    public static Image decode(byte[] imageData, int offset, int length) {
        try {
            return new Image(BitmapFactory.decodeByteArray(imageData, offset, length));
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    public static Image createFromPixels(int[] rgb, int width, int height, boolean alpha) {
        try {
            // keep the alpha flag only if some pixel is not fully opaque
            if (alpha) {
                alpha = false;
                // Scans from the last pixel and stops at the first one that is not opaque. For
                // 0x80FF0000 the alpha byte is 0x80, so alpha stays true.
                for (int i = rgb.length - 1; i >= 0; i--) {
                    int pixelAlpha = (rgb[i] >> 24) & 0xFF;
                    if (pixelAlpha != 0xFF) {
                        alpha = true;
                        break;
                    }
                }
            }

            boolean hasAlpha = true;
            Bitmap.Config format = Bitmap.Config.ARGB_8888;

            if (hasAlpha) {
                format = alpha ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565;
            }

            return new Image(Bitmap.createBitmap(rgb, width, height, format));
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getRotated(int transform) {
        if (rotatedCache == null) {
            rotatedCache = new Bitmap[8];
            rotatedCache[0] = bitmap;
        }

        // Each transform is computed once and then served from the cache. transform must lie in 0
        // to 7, or the array access throws.
        if (rotatedCache[transform] == null) {
            Matrix matrix = ImageTransforms.matrixFor(transform);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            rotatedCache[transform] = rotated;
        }

        return rotatedCache[transform];
    }

    public GraphicsCanvas getGraphics() {
        if (!bitmap.isMutable()) {
            throw new IllegalStateException();
        }

        return graphics;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
