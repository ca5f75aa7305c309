/*
 * A SurfaceView that draws frames of the current KeyWorkerCanvas when repaint is called. repaint
 * locks the surface canvas under the holder's monitor and calls onDraw. onDraw either renders into
 * an app-sized back buffer and scales it onto the view, or renders straight onto the surface
 * canvas. resize takes the same monitor to drop the buffer and painter, so the next frame rebuilds
 * them. The drawing flag makes overlapping repaint calls return without drawing.
 */
package midlet.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import unnamed.GraphicsCanvas;
import unnamed.KeyWorkerCanvas;

public class GameSurface extends SurfaceView 
	implements SurfaceHolder.Callback 
{
	public SurfaceHolder holder;
	private boolean buffered;
	private GraphicsCanvas painter;
	private Bitmap backBuffer;

	/**
	 * Set by repaint and cleared by onDraw on every path, including a null canvas or an exception
	 * from renderFrame.
	 */
	private boolean drawing;

	private boolean antiAlias;
	
	public GameSurface(Context context, boolean buffered, boolean antiAlias) {
		super(context);

		this.holder = this.getHolder();
		this.holder.addCallback(this);
		this.buffered = buffered;
		this.antiAlias = antiAlias;
	}
	
	/**
	 * Dropping the back buffer and painter makes the next draw recreate them at the current app
	 * size. The canvas is hidden while handleSizeChanged runs.
	 */
	public void resize(int width, int height) {
		// not while repaint draws a frame with them
		synchronized (holder) {
			backBuffer = null;
			painter = null;
		}
		
		KeyWorkerCanvas current = J2MEProxy.instance.getCanvas();
		if (current != null) {
			current.hide();
			current.handleSizeChanged(width, height);
			current.show();
		}
	}

	public boolean isIdle() {
		return !drawing;
	}

	public void repaint() {
		// A repaint that arrives while a frame is in progress is dropped, not queued.
		if (!drawing) {
			drawing = true;

			Canvas canvas = null;
			
			try {
				synchronized (holder) {
				    canvas = holder.lockCanvas();
					draw(canvas);
				 }
			} finally {
				 try
				 {
					 // Runs even when lockCanvas returned null or drawing threw; any exception
					 // from posting is swallowed.
					 holder.unlockCanvasAndPost(canvas);
				 }
				 catch (Exception e)
				 {
					 // ignored
				 }
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}
	
	@Override
	public void draw(Canvas canvas) {
		onDraw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas == null) {
			drawing = false;
			return;
		}
		
		try {
			KeyWorkerCanvas current = J2MEProxy.instance.getCanvas();

			if (current != null) {

				if (buffered) {
					if (backBuffer == null) {
						int width = J2MEProxy.instance.getAppWidth();
						int height = J2MEProxy.instance.getAppHeight();
						Log.w("onDraw", "creating backbuffer: " + width + ", " + height);
						// Sized to the app resolution, not the view; RGB_565 uses two bytes per
						// pixel and has no alpha.
						backBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					}
					synchronized (backBuffer) {
						if (painter == null) {
							painter = new GraphicsCanvas(backBuffer);
						}
						painter.resetClip();
						current.renderFrame(painter);
						Rect source = new Rect(0,0, backBuffer.getWidth(), backBuffer.getHeight());
						// Scaling source to dest stretches the app frame over the whole view
						// without keeping the aspect ratio, e.g. a 240x320 buffer on a 480x800
						// view is scaled 2x across and 2.5x down.
						Rect dest = new Rect(0, 0, getWidth(), getHeight());
						Paint paint = new Paint(antiAlias ? Paint.FILTER_BITMAP_FLAG : 0);
						
						canvas.drawBitmap(backBuffer, source, dest, paint);
					}
				} else {
					if (painter == null) {
						// In unbuffered mode the painter wraps the canvas from the first locked
						// frame and is reused until resize clears it.
						painter = new GraphicsCanvas(canvas);
					}
					painter.resetClip();
					current.renderFrame(painter);					
				}
			} else {
				Paint paint = new Paint(0);
				paint.setColor(Color.WHITE);
				canvas.drawText("Loading...", 10, 10, paint);
			}
		} finally {
			drawing = false;
		}
		
		// Drawn over every frame and over the loading text; it sits after the finally block, so it
		// is skipped when renderFrame throws.
		J2MEProxy.instance.drawDebugInfo(canvas);
	}
}
