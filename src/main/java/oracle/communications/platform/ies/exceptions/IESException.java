package oracle.communications.platform.ies.exceptions;

/**
 * Persistence exception of the IES framework.
 */
@SuppressWarnings("serial")
public class IESException extends IesPersistenceException {

  /**
   * IESException constructor with message and cause.
   * @param message Message
   * @param cause Throwable cause.
   */
    public IESException(String message, Throwable cause) {
        // Checked exception. It extends IesPersistenceException, so a catch of that type or of
        // IesBaseException also catches this one.
        super(message, cause);
    }

    /**
     * IESException constructor with cause.
     * @param cause Throwable cause.
     */
    public IESException(Throwable cause) {
        super(cause);
    }

    /**
     * IESException constructor with message.
     * @param message Message
     */
    public IESException(String message) {
        super(message);
    }

    /**
     * IESException constructor.
     */
    public IESException() {
    }

}
