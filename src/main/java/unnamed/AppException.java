package unnamed;

public class AppException extends Exception {
    public AppException()
    {
    }
    /**
     * The message is not passed to Exception, so getMessage() returns null.
     */
    public AppException(String message)
    {
    }
}
