package unnamed;

/**
 * Listener notified of named events
 */
public interface EventListener {

	/**
	 * Receives the player concerned, the event name and an event-specific argument.
	 */
	public void onEvent(Player player, String event, Object arg);
}
