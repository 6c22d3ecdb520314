package oracle.communications.platform.ies;

import oracle.communications.platform.ies.exceptions.IesPersistenceException;

/**
 * Processes a staged object graph, reporting problems to the listener or throwing
 * IesPersistenceException.
 */
public interface StageHandler
{
    /**
     * Process {@link Stage} stage operations.
     * 
     * @param stage
     *     The {@link Stage} to process.
     * @param listener
     *     Proccessing exception listener.
     * @throws IesPersistenceException
     *     Processing errors.
     */
    public void processStage(Stage stage, StageProcessingListener listener) 
        throws IesPersistenceException;
}
