package unnamed;

/**
 * A key press or release waiting in KeyWorkerCanvas.keyQueue, dispatched after delay ms.
 */
class QueuedEvent {
	final boolean pressed;
	final int keyCode;
	final int delay;

	QueuedEvent(boolean pressed, int keyCode, int delay) {
		this.pressed = pressed;
		this.keyCode = keyCode;
		this.delay = delay;
	}
}
