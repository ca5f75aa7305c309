/*
 * Wraps an Android Canvas, either passed in or built over a Bitmap, with integer drawing calls
 * that take anchor bits, a color, a font and a clip. Anchor bit 1 centers and bit 8 right-aligns
 * horizontally; bit 2 centers and bit 32 bottom-aligns vertically. setClip, fillRect, fillArc,
 * drawLine and drawImageRegion scale positions by the shared factors, while drawString and
 * setRgbData do not. setClip and updateClipState keep the clip and translation fields in step with
 * the canvas, and setRgbData reads those fields to limit its writes.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class GraphicsCanvas {

	private int clipX;
	private int clipY;
	private Font font;
	private int clipWidth;
	private int clipHeight;
	private int translateX;
	private int translateY; 
	private float[] matrixValues = new float[9]; // this held translation.
	private Bitmap  bitmap;
	private Paint paint;
	private Canvas canvas;
	private int canvasWidth;
	private int canvasHeight;
	private Rect srcRect;
	private Rect dstRect;
	private Matrix matrix; // this doesn't actually match the canvas matrix, but a copy of it
	private int flags;
	private Rect clipRect;
	/**
	 * Static, so every instance shares these factors; they start at 1.0, and setClip, drawLine and
	 * updateClipState apply them even under identity scale.
	 */
	private static float scaleX = 1.0f;
	private static float scaleY = 1.0f;
	private static boolean useIdentityScale = true;

	
	/**
	 * Takes the canvas matrix and clip bounds, then resetClip replaces that clip with the full
	 * width and height given here.
	 */
	public GraphicsCanvas(Canvas canvas, int width, int height) {
		paint = new Paint();
		this.canvas = canvas;
		this.canvasWidth = width;
		this.canvasHeight = height;
		srcRect = new Rect();
		dstRect = new Rect();
		

		matrix = this.canvas.getMatrix();
		clipRect = this.canvas.getClipBounds();
		flags = 0;
		setFont(Font.getDefaultFont());
		resetClip();
	}

	/**
	 * Fills rect from x, y, width, height. Under identity scale the factors are ignored. Otherwise
	 * edges are scaled and truncated, so x=3, width=5, factorX=1.5 gives left 4, right 12.
	 */
	private Rect scaleRect(Rect rect, int x, int y, int width, int height, float factorX, float factorY)
	{
		if (useIdentityScale) {
			rect.left   = x;
			rect.right  = x + width;
		} else {
			rect.left   = (int) (x*factorX);
			rect.right  = (int) ((x + width)*factorX);
		}

		if (useIdentityScale) {
			rect.top    = y;
			rect.bottom = y + height;
		} else {
			rect.top    = (int) (y*factorY);
			rect.bottom = (int) ((y + height)*factorY);
		}

		return rect;
	}
	
	private Rect scaledDstRect(int x, int y, int width, int height) {
		return scaleRect(dstRect, x, y, width, height, scaleX,scaleY);
	}
	

	public GraphicsCanvas(Canvas canvas) {
		this(canvas, canvas.getWidth(), canvas.getHeight());
	}

	public GraphicsCanvas(Bitmap bitmap) {
		this.bitmap = bitmap;
		paint = new Paint(0);
		canvas = new Canvas(this.bitmap);
		this.canvasWidth = this.bitmap.getWidth();
		this.canvasHeight = this.bitmap.getHeight();
		srcRect = new Rect();
		dstRect = new Rect();

		matrix = this.canvas.getMatrix(); // this is a copy
		flags = 0;
		setFont(Font.getDefaultFont());
		resetClip();
	}

	// set the clip to the whole space
	public void resetClip() {
		clipX = 0;
		clipY = 0;
		clipWidth = canvasWidth;
		clipHeight = canvasHeight;
		// Only these fields are zeroed; the canvas matrix is left as it is.
		translateX = 0;
		translateY = 0;
		clipRect = new Rect(0,0,clipWidth,clipHeight);
		canvas.clipRect(clipRect, Region.Op.REPLACE);
	}

	public void setColor(int rgbCode) {
		// Alpha is forced to opaque: 0x336699 becomes 0xff336699, and any alpha bits passed in are
		// lost.
		paint.setColor(0xff000000 | rgbCode);
	}

	public void setColorRgb(int r, int g, int b) {
		// Each part is masked to 8 bits, so r = 300 contributes 44.
		setColor(((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff));
	}

	public void setClip(int x, int y, int width, int height) {
	    // REPLACE sets the clip outright instead of intersecting it with the current one.
	    canvas.clipRect(x*scaleX, y*scaleY, (x + width)*scaleX, (y + height)*scaleY, Region.Op.REPLACE);
	    updateClipState();
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		scaledDstRect(x, y, width, height);
		RectF arc = new RectF(dstRect);
		
		paint.setStyle(Paint.Style.FILL);
		// Android sweeps positive angles clockwise, so both angles are negated to make positive
		// values run counterclockwise; useCenter true fills a pie wedge.
		canvas.drawArc(arc, -startAngle, -arcAngle, true, paint);
	}

	/**
	 * Copies a region of this object's own bitmap onto its own canvas; bits 1 and 2 win over 8 and
	 * 32. Example: width 20, height 10 and anchor 1|32 at (50, 40) draw at (40, 30).
	 */
	public void drawBitmapRegion(int srcX, int srcY, int regionWidth, int regionHeight,
            int x, int y, int anchor)
	{
		if (bitmap != null) {
			int dstX = x;
			int dstY = y;
			
			if ( (anchor & 1) > 0 ) {
				dstX -= regionWidth >> 1;
			} else if ((anchor & 8) > 0) {
				dstX -= regionWidth;
			}
			
			if ( (anchor & 2) > 0 ) {
				dstY -= regionHeight >> 1;
			} else if ((anchor & 32) > 0) {
				dstY -= regionHeight;
			}
			
			scaleRect(srcRect, srcX, srcY, regionWidth, regionHeight, 1.0f,1.0f);
			scaleRect(dstRect, dstX, dstY, regionWidth, regionHeight, 1.0f,1.0f);
			
			canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
		}
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
	}

	public void drawImageRegion(Image img, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		if (img != null) {
			
			Bitmap bm;
			if (transform != 0) {
				bm = img.getRotated(transform);
			} else {
				bm = img.getBitmap();
			}
			// 20 is the default top-left anchor
			if (anchor != 20) {
				
				if ( (anchor & 1) > 0 ) {
					x -= width >> 1;
				} else if ((anchor & 8) > 0) {
					x -= width;
				}
				if ( (anchor & 2) > 0 ) {
					y -= height >> 1;
				} else if ((anchor & 32) > 0) {
					y -= height;
				}
			}
			// The source rectangle stays in image pixels; only the destination is scaled.
			srcRect.left = srcX;
			srcRect.right = srcX + width;
			srcRect.top = srcY;
			srcRect.bottom = srcY + height;
			                   
			if (useIdentityScale) {
				dstRect.left = x;
				dstRect.right = x + width;
				dstRect.top = y;
				dstRect.bottom = y + height;	
			} else {
				dstRect.left = (int) (x*scaleX);
				dstRect.right = (int) ((x + width)*scaleX);
				dstRect.top = (int) (y*scaleY);
				dstRect.bottom = (int) ((y + height)*scaleY);	
			}

			canvas.drawBitmap(bm, srcRect, dstRect, paint);
		}
	}

	public void setFont(Font font) {
		this.font = font;
		font.applyTo(paint);
	}

	public void drawString(String str, int x, int y, int anchor) {
        if (font == null) {
            setFont(Font.getDefaultFont());
        }
		Paint.Align align;
		
		if ( (anchor & 1) > 0 ) {
			align = Paint.Align.CENTER;
		} else if ((anchor & 8) > 0) {
			align = Paint.Align.RIGHT;
		} else {
			align = Paint.Align.LEFT;
		}
		// drawText takes a baseline, so dstY starts half a font height below y; bit 32 subtracts a
		// full height and bits 2 or 64 subtract a half. With height 16 and y 100 this gives 108 by
		// default, 92 for bit 32 and 100 for bit 2.
		int fontHeight = getFont().getHeight();
		
		int verticalOffset = (fontHeight >> 1);
		int dstY = y+verticalOffset; 
		if ( (anchor & 32) > 0 ) {
			dstY -= fontHeight;
		} else if ((anchor & 66) > 0) {
			dstY -= (fontHeight >> 1);
		}  
		
		paint.setTextAlign(align);

		// Anti-aliasing is on only for this text; turning it off afterwards keeps other shapes
		// drawn with the same paint aliased.
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
        canvas.drawText(str, x, dstY, paint);
        paint.setAntiAlias(false);
		paint.setSubpixelText(false);
    }

	/**
	 * Writes straight into the bitmap, bypassing the canvas matrix and clip, so the clip fields
	 * bound it instead. Pixel (lx, ly) reads rgbData[offset + (lx - x) + (ly - y) * scanlength];
	 * with offset 0 and scanlength 4, (x + 1, y + 2) reads index 9. With processAlpha false every
	 * pixel is made opaque and so is drawn.
	 */
	public void setRgbData(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
		if (bitmap != null) {
			for (int lx = x; lx < x+width; lx++) {
				for (int ly = y; ly < y+height; ly++) {
					int color = rgbData[lx - x + offset + (ly - y)*scanlength];
					
					if (!processAlpha) {
						color = color | 0xff000000;
					}
					
					// Alpha-0 pixels stay as they are; pixels outside the clip or the bitmap are skipped.
					if ((color >>> 24) != 0 && lx >= Math.max(clipX, 0) && ly >= Math.max(clipY, 0)
							&& lx < Math.min(clipX + clipWidth, canvasWidth) && ly < Math.min(clipY + clipHeight, canvasHeight)) {
						bitmap.setPixel(lx, ly, color);
					}
				}
			}
		}
	}

	public int getClipWidth() {
		return clipWidth;
	}

	public int getClipHeight() {
		return clipHeight;
	}

	/**
	 * Converts the canvas clip and matrix translation back to unscaled units by dividing by the
	 * factors, dropping fractions.
	 */
	public void updateClipState() {
	    canvas.getClipBounds(clipRect);
		
		clipX      = (int) (clipRect.left/scaleX);
		clipY      = (int) (clipRect.top/scaleY);
		clipHeight = (int) ((clipRect.bottom - clipRect.top)/scaleX);
		clipWidth  = (int) ((clipRect.right - clipRect.left)/scaleY);

		canvas.getMatrix(matrix);
		matrix.getValues(matrixValues);

		translateX = (int) (matrixValues[Matrix.MTRANS_X]/scaleX); // the matrix is a mutable object
		translateY = (int) (matrixValues[Matrix.MTRANS_Y]/scaleY);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		// Width 0 draws a one-pixel hairline.
		paint.setStrokeWidth(0);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setStrokeJoin(Paint.Join.BEVEL);
		canvas.drawLine(x1*scaleX,y1*scaleY,x2*scaleX,y2*scaleY, paint);
	}

	public Font getFont() {
        if (font == null) {
            setFont(Font.getDefaultFont());
        }
		return font;
	}

	public void fillRect(int dstX, int dstY, int width, int height) {
		// A negative width or height draws nothing.
		if ( width >= 0 && height >= 0 ) {
			paint.setStyle(Paint.Style.FILL);
			scaledDstRect(dstX, dstY, width, height);
			canvas.drawRect(dstRect, paint);
		}
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}


	
}
