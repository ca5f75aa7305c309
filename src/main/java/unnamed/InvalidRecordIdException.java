package unnamed;

/**
 * Thrown by RecordEnumerationImpl.nextRecordId when no ids remain.
 */
public class InvalidRecordIdException extends AppException
{
   /** Creates an <code>InvalidRecordIdException</code> without
    *  details. */
   public InvalidRecordIdException() {
       super();
   }

   /** Creates an <code>InvalidRecordIdException</code>; the detail
    *  string is not kept. */
   public InvalidRecordIdException(String message) {
       super();
   }
}
