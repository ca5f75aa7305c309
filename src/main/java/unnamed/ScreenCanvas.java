/*
 * A canvas whose refresh services pending events and then waits until it is ready, while painting
 * does nothing.
 */
package unnamed;

public class ScreenCanvas extends KeyWorkerCanvas {

	protected ScreenCanvas(boolean freeze) {
	}

	protected GraphicsCanvas getBuffer() {
		return null;
	}

	@Override
	public void onPaint(GraphicsCanvas g) {
	}

	public int getState() {
		return 0;
	}

	public void refresh() {
		serviceEvents();
		waitUntilReady();
	}
}
