package unnamed;

/**
 * Lifecycle calls; stop, prefetch, realize and start may throw MediaException.
 */
public interface Player extends ControlProvider {

	public void close();

	public void setLoopCount(int count);

	public void stop() throws MediaException;

	public void deallocate();

	public void prefetch() throws MediaException;

	public void realize() throws MediaException;

	public void start() throws MediaException;

}
