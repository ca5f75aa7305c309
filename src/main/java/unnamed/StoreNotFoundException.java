package unnamed;

/**
 * Both constructors build the same exception, so callers cannot tell them apart.
 */
public class StoreNotFoundException   extends AppException
{
    /** Creates a <code>StoreNotFoundException</code> without
     *  details. */
    public StoreNotFoundException() {
        super();
    }

    /** Creates a <code>StoreNotFoundException</code>; the detail
     *  string is not kept. */
    public StoreNotFoundException(String message) {
        super();
    }

}
