package unnamed;

/**
 * Both constructors build the same exception, so callers cannot tell them apart.
 */
public class StoreFullException extends AppException
{
    
    /** Creates a <code>StoreFullException</code> without
     *  details. */
    public StoreFullException() {
        super();
    }

    /** Creates a <code>StoreFullException</code>; the detail
     *  string is not kept. */
    public StoreFullException(String message) {
        super();
    }
}
