package oracle.communications.platform.ies;

import java.util.EventObject;

/**
 * This interface models processing exception and exception listeners that handle them.
 */
public interface StageProcessingEventListener extends StageProcessingListener
{
    /**
     * Listen to a generic event that occured in the {@link StageHandler}.
     */
    void eventOccured(EventObject event);
}
