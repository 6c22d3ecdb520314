/*
 * Collects every error, warning and event a handler reports into three public lists, which tests
 * read and assert on directly after a run.
 */
package oracle.communications.platform.ies;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Listener of the tests: records what the handlers report.
 */
public class Recorder implements StageProcessingEventListener
{
    /**
     * The lists are plain ArrayLists. Runs that reuse one Recorder keep adding to the same lists.
     */
    public List<Throwable> errors = new ArrayList<Throwable>();
    public List<Throwable> warnings = new ArrayList<Throwable>();
    public List<EventObject> events = new ArrayList<EventObject>();

    public void exceptionOccurred(Throwable exception)
    {
        errors.add(exception);
    }

    public void warningExceptionOccurred(Throwable warning)
    {
        warnings.add(warning);
    }

    public void eventOccured(EventObject event)
    {
        events.add(event);
    }
}
