/*
 * Runnable posted by J2MEProxy.showView that records the view in the static contentView and makes
 * it the activity's content; failures are printed, not rethrown.
 */
package midlet.android;

import android.view.View;

final class ShowViewTask implements Runnable {
	final J2MEProxy activity;
	final View view;
	
	ShowViewTask(J2MEProxy activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void run() {
		try {
			J2MEProxy.contentView = view;
			activity.setContentView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
