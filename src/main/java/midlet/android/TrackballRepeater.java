/*
 * Background loop that checks every 25 ms, until stopped is set, and releases the held trackball
 * direction key once 150 ms pass with no trackball move, e.g. a last move at t=1000 is released on
 * the first check after t=1150.
 */
package midlet.android;

class TrackballRepeater implements Runnable {
	final J2MEProxy activity;
	volatile boolean stopped;

	TrackballRepeater(J2MEProxy activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		while(!stopped) {
			long now = System.currentTimeMillis();
			int delay = 150; // ms
			
			// release the trackball direction key once no movement arrived for a while
			if (now - activity.lastTrackballTime > delay && activity.trackDirection != 0 && activity.getCanvas() != null) {
				activity.getCanvas().queueKeyRelease(activity.trackDirection, 0);
				activity.trackDirection = 0;
			}

			try {
				Thread.sleep(25);
				Thread.yield();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
