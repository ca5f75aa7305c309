package unnamed;

/**
 * Lifecycle calls; load, start, pause and stop may throw StoreException.
 */
public abstract interface Actor extends ControlProvider {

	public abstract void update();

	public abstract void setState(int paramInt);

	public abstract void load()  throws StoreException;

	public abstract void reset();

	public abstract void start() throws StoreException;

	public abstract void pause()  throws StoreException;

	public abstract void stop()  throws StoreException;

}
