package unnamed;

/**
 * Lifecycle calls; stop, prefetch, realize and start may throw StoreException.
 */
public abstract interface Actor extends ControlProvider {

	public abstract void close();

	public abstract void setLoopCount(int paramInt);

	public abstract void stop()  throws StoreException;

	public abstract void deallocate();

	public abstract void prefetch() throws StoreException;

	public abstract void realize()  throws StoreException;

	public abstract void start()  throws StoreException;

}
