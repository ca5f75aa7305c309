package unnamed;

/**
 * Selects records of an enumeration; only passed as null.
 */
public interface RecordFilter {
}
