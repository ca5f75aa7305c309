/*
 * Template base class whose final resume and pause delegate to the subclass hooks doResume and
 * doPause.
 */
package midlet.android;

public abstract class LifecycleHandler {
	protected abstract void doResume();

	public final void resume() {
		doResume();
	}

	public final void pause() {
		doPause();
	}
	
	protected abstract void doPause();

}
