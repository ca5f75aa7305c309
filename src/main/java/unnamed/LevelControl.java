package unnamed;

/**
 * A Control that reports a level.
 */
public interface LevelControl extends Control {

	/**
	 * Returns the level for the given value.
	 */
	public abstract int getLevel(int level);

}
