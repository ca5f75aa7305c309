package unnamed;

/**
 * Lifecycle calls; stop, prefetch, realize and start may throw StoreException.
 */
public interface Actor extends ControlProvider {

	public void close();

	public void setLoopCount(int count);

	public void stop() throws StoreException;

	public void deallocate();

	public void prefetch() throws StoreException;

	public void realize() throws StoreException;

	public void start() throws StoreException;

}
