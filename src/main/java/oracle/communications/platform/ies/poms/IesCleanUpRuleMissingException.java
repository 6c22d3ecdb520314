package oracle.communications.platform.ies.poms;

import oracle.communications.platform.ies.exceptions.IesBaseException;

/**
 * Thrown if no Cleanup rule exists for a cycle that is to be removed
 *
 */
public class IesCleanUpRuleMissingException extends IesBaseException {
    /**
     * Each constructor passes straight to IesBaseException; no state is added.
     */
    public IesCleanUpRuleMissingException() {
    }

    public IesCleanUpRuleMissingException(String message) {
        super(message);
    }

    public IesCleanUpRuleMissingException(Throwable cause) {
        super(cause);
    }

    public IesCleanUpRuleMissingException(String message, Throwable cause) {
        super(message, cause);
    }
}
