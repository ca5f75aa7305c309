/*
 * Checked exception that carries an optional message, or none.
 */
package unnamed;

public class AppException extends Exception {
    public AppException()
    {
    }
    public AppException(String message)
    {
        super(message);
    }
}
