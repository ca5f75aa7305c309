package unnamed;

/**
 * A Control that sets a level.
 */
public interface LevelControl extends Control {

	/**
	 * Sets the level and returns the level actually set.
	 */
	public int setLevel(int level);

}
