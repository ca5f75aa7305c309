package unnamed;

/**
 * Thrown by getNumRecords and caught in RecordEnumerationImpl.reset.
 */
public class StoreNotOpenException  extends AppException
{
    /** Creates a <code>StoreNotOpenException</code> without
     *  details. */
    public StoreNotOpenException() {
        super();
    }

    /** Creates a <code>StoreNotOpenException</code>; the detail
     *  string is not kept. */
    public StoreNotOpenException(String message) {
        super();
    }
}
