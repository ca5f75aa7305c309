package unnamed;

/**
 * Marker for the controls a player hands out by type name.
 */
public interface Control {
}
