package oracle.communications.platform.ies.exceptions;

/**
 * An exception that may be raised by the underlying IES framework.
 * This exception is intended to be extended to provide fine-grained
 * distinctions for receivers of such exceptions. This allows the receiver of 
 * the exception type to provide specific handling of checked exceptions - and
 * not catching them via RuntimeException.
 */

@SuppressWarnings("serial")
public class IesBaseException extends Exception {

    
    /**
     * Basic constructor.
     */
    public IesBaseException() {
    }
    /**
     * Constructor taking message.
     * @param message the message
     */
        public IesBaseException(String message) {
            // Every subclass is a checked exception, so callers must declare or catch it. A
            // handler written for RuntimeException will not catch it.
            super(message);
        }

        /**
         * Constructor taking cause.
         * @param cause the cause
         */
        public IesBaseException(Throwable cause) {
            super(cause);
        }

        /**
         * Constructor taking message and cause.
         * @param message the message
         * @param cause the cause
         */
        public IesBaseException(String message, Throwable cause) {
            // Keeps the cause so the underlying failure stays visible in the stack trace.
            super(message, cause);
        }
    }
