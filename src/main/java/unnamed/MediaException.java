package unnamed;

public class MediaException extends Exception {

	public MediaException() {
		super();
	}

	/**
	 * s is ignored; both constructors build the same exception.
	 */
	public MediaException(String s) {
		super();
	}
}
