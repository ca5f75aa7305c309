package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the device's surface behind android.view.SurfaceView (midlet.android.GameSurface):
 * Robolectric's own holder gives no Canvas, so nothing would paint. This holder's lockCanvas gives
 * a Canvas on a bitmap of the view's size (Robolectric's native graphics), and unlockCanvasAndPost
 * keeps that bitmap as the last frame, so it can be looked at or saved as a PNG.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {

   private final BitmapHolder holder = new BitmapHolder();

   @Override
   @Implementation
   protected SurfaceHolder getHolder() {
      return holder;
   }

   /** A copy of the last frame posted, or null before the first. */
   public Bitmap lastFrame() {
      synchronized (holder) {
         return holder.posted == null ? null : holder.posted.copy(Bitmap.Config.ARGB_8888, false);
      }
   }

   /** Two bitmaps: one being drawn, one posted; unlockCanvasAndPost swaps them. */
   class BitmapHolder extends FakeSurfaceHolder {
      Bitmap drawn;
      Bitmap posted;

      @Override
      public Canvas lockCanvas() {
         int w = realView.getWidth();
         int h = realView.getHeight();
         if (w <= 0 || h <= 0) {
            return null; // not laid out yet: GameSurface skips the frame
         }
         synchronized (this) {
            if (drawn == null || drawn.getWidth() != w || drawn.getHeight() != h) {
               drawn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(drawn);
         }
      }

      @Override
      public Canvas lockCanvas(Rect dirty) {
         return lockCanvas();
      }

      @Override
      public void unlockCanvasAndPost(Canvas canvas) {
         if (canvas == null) {
            return;
         }
         synchronized (this) {
            Bitmap done = drawn;
            drawn = posted;
            posted = done;
         }
      }

      @Override
      public Rect getSurfaceFrame() {
         return new Rect(0, 0, realView.getWidth(), realView.getHeight());
      }
   }
}
