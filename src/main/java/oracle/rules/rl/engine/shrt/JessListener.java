package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.EventListener;

/**
 * This is the base class for event listeners.
 *
 */
public abstract class JessListener implements EventListener, Serializable {
    /**
     * The mask holds the event types this listener wants; it can be changed later only from within
     * this package.
     */
    public JessListener(int mask) {
        eventMask = mask;
    }
    
    public abstract void eventHappened(JessEvent jessEvent);
    
    /**
     * Returns a mask indicating the event types
     * recognised by this listener.
     */
    
    public int getEventMask() {
        return eventMask;
    }
    
    /* package */ void setEventMask(int mask) {
        eventMask = mask;
    }
    
    protected int eventMask;
}
