package unnamed;

public class StoreException extends Exception {

	public StoreException() {
		super();
	}

	/**
	 * s is ignored; both constructors build the same exception.
	 */
	public StoreException(String s) {
		super();
	}
}
