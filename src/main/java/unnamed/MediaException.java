package unnamed;

public class MediaException extends Exception {

	public MediaException() {
		super();
	}

	/**
	 * message is ignored; both constructors build the same exception.
	 */
	public MediaException(String message) {
		super();
	}
}
