package unnamed;

/**
 * Orders records of an enumeration; only passed as null.
 */
public interface RecordComparator {
}
