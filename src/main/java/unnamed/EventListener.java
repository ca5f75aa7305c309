package unnamed;

/**
 * Listener notified of named events
 */
public interface EventListener {

	/**
	 * Receives the actor concerned, the event name and an event-specific argument.
	 */
	public void onEvent(Actor actor, String event, Object arg);
}
