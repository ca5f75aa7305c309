package unnamed;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import midlet.android.J2MEProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * A display manager for an application
 */
public class Display {

	/**
	 * Holds one Display per MIDlet, looked up by the MIDlet's equals and hashCode.
	 */
	private static Map instances = new HashMap();
	Runnable serialRunnable;

	private Runnable pendingRunnable;
	private Displayable current;
	private Vibrator vibrator;

	/** 
	 * empty constructor 
	 */
	public Display(MIDlet midlet) {
	}

	/**
	 * Get the display instance for the given MIDlet, creating it on first use
	 */
	public static Display getInstance(MIDlet midlet) {
		Display instance = (Display) instances.get(midlet);
		if (instance == null) {
			instance = new Display(midlet);
			instances.put(midlet, instance);
		}

		return instance;
	}

	/**
	 * Current Displayable (Canvas in this case)
	 */
	public Displayable getCurrent() {
		return current;
	}

	/**
	 * Run the runnable on a new thread once the current canvas is ready
	 * @param runnable Runnable to be called
	 */
	public void callSerially(Runnable runnable) {
		try {

			// Nothing runs unless the current displayable is a KeyWorkerCanvas. instanceof also
			// excludes null.
			if (current != null && current instanceof KeyWorkerCanvas) {
				((KeyWorkerCanvas) current).waitUntilReady();

				serialRunnable = runnable;
				pendingRunnable = new PendingRunnable(this);

				// call run in other thread to free current one
				new Thread(pendingRunnable).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set a displayable (Canvas, in this case) as current were drawing
	 * @param displayable Displayable (Canvas) to be set as current
	 */
	public void setCurrent(Displayable displayable) {
		// A null displayable throws here, before current changes. The view is shown before current
		// is updated.
		View view = displayable.getView();
		J2MEProxy.instance.showView(view);
		current = displayable;
	}

	/**
	 * Vibrate device for the required duration
	 * 
	 * @param duration duration of the vibration in milliseconds
	 * @return true if vibration succeeds
	 */
	public boolean vibrate(int duration) {
		// The service is looked up once it succeeds. If it is missing, the lookup is retried on
		// the next call and false is returned.
		if (vibrator == null) {
			vibrator = (Vibrator) J2MEProxy.instance.getSystemService(Context.VIBRATOR_SERVICE);
		}

		if (vibrator != null) {
			vibrator.vibrate(duration);
		}

		return vibrator != null;
	}
}
