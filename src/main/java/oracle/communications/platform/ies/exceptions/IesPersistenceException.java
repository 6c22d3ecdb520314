package oracle.communications.platform.ies.exceptions;

/**
 * Any exception that is caused by an IES persistence related issue.
 */
@SuppressWarnings("serial")
public class IesPersistenceException extends IesBaseException {

    /**
     * default constructor.
     */
    public IesPersistenceException() {
    }

    /**
     * construct with a messages.
     * @param message message
     */
    public IesPersistenceException(String message) {
        // Sits between IesBaseException and IESException. Catching this type also covers
        // IESException but not IesInvalidRelationException.
        super(message);
    }

    /**
     * Construct with a throwable.
     * @param cause the throwable.
     */
    public IesPersistenceException(Throwable cause) {
        super(cause);
    }

    /**
     * Construct with a message and a throwable.
     * @param message the message
     * @param cause the throwable
     */
    public IesPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }


}
