package oracle.communications.platform.ies.exceptions;

/**
 * Indicates that an External Reference Key was associated with an Object that
 * is already related to another External Reference Key.
 */
@SuppressWarnings("serial")
public class IesInvalidRelationException extends RuntimeException {

    /**
     * Default constructor.
     */
    public IesInvalidRelationException() {
    }

    /**
     * Constructor that takes message.
     * @param message the message
     */
    public IesInvalidRelationException(String message) {
        // Unchecked, and outside the IesBaseException hierarchy. A catch of IesBaseException or
        // IesPersistenceException will not catch it, and methods need not declare it.
        super(message);
    }

    /**
     * Constructor that takes cause.
     * @param cause the cause
     */
    public IesInvalidRelationException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor that takes message and cause.
     * @param message the message
     * @param cause the cause
     */
    public IesInvalidRelationException(String message, Throwable cause) {
        super(message, cause);
    }

}
