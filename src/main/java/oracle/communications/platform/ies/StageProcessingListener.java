package oracle.communications.platform.ies;

/**
 * This interface models exception thrown during stage processing. An exception can be either
 * a warning or critical condition that must be handled by the this listener.
 */
public interface StageProcessingListener
{
    /**
     * Listen on an exception during stage processing.
     */
    void exceptionOccurred(Throwable exception);
    
    /**
     * Listen on a warning exception during stage processing.
     */
    void warningExceptionOccurred(Throwable warning);
}
