package allaza;

/**
 * Unchecked failure of the SDK's own setup, such as an SDK.config that can't be loaded.
 */
public class GCException extends RuntimeException {
    public GCException(String message, Throwable cause) {
        super(message, cause);
    }
}
