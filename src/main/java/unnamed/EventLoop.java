/*
 * Drains the canvas's key queue in a loop until the canvas is paused. Each event waits out its own
 * delay and is then dispatched as a key press or a key release.
 */
package unnamed;

/**
 * Dispatches queued key events to the canvas
 */
class EventLoop implements Runnable {
	final KeyWorkerCanvas owner;

	EventLoop (KeyWorkerCanvas canvas) {
		owner = canvas;
	}

	@Override
	public void run() {
		while (!owner.paused) {
			QueuedEvent event = null;

			// The head is taken while holding the queue's lock, so removal cannot interleave with
			// other code that locks the same list.
			synchronized (owner.keyQueue) {
				if (owner.keyQueue.size() > 0) {
					event = (QueuedEvent) owner.keyQueue.remove(0);
				}
			}

			if (event != null) {
				try {
					Thread.sleep(event.delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (event.pressed) {
					owner.dispatchKeyPressed(event.keyCode);
				} else {
					owner.dispatchKeyReleased(event.keyCode);
				}
			}

			if (owner.keyQueue.size() == 0) {
				Thread.yield();

				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// While the canvas is inactive, each pass ends with a half-second sleep, so the loop
			// runs roughly twice a second.
			if (!owner.active) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
