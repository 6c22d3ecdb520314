/*
 * Holds the fixed outcome of a validation check: whether an exception occurred and which one,
 * whether processing should halt, and whether creating or updating is allowed. All values are set
 * by the constructor and are afterwards only read through the getters.
 */
package oracle.communications.platform.ies.poms;

public class POMSValidationResult {
  private boolean exceptionOccured;
  private Exception exception;
  /**
   * The initial value true is always replaced by the constructor argument.
   */
  private boolean haltExecution = true;
  private boolean createAllowed;
  private boolean updateAllowed;

  public POMSValidationResult(boolean exceptionOccured, Exception exception, boolean haltExecution, boolean createAllowed, boolean updateAllowed) {
    this.exceptionOccured = exceptionOccured;
    this.exception = exception;
    this.haltExecution = haltExecution;
    this.createAllowed = createAllowed;
    this.updateAllowed = updateAllowed;
  }

  public boolean isExceptionOccured() {
    return exceptionOccured;
  }

  public Exception getException() {
    return exception;
  }

  public boolean isHaltExecution() {
    return haltExecution;
  }

  public boolean isCreateAllowed() {
    return createAllowed;
  }

  public boolean isUpdateAllowed() {
    return updateAllowed;
  }

}
