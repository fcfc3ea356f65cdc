package oracle.rules.rl.trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A decision trace: the trace level it was recorded at and its entries in the order the engine
 * produced them.
 */
@SuppressWarnings("serial")
public class DecisionTrace
    implements Serializable
{

    /**
     * A primitive int, so a trace whose level was never set reads as 0.
     */
    protected int level;
    /**
     * The list is created on first access.
     */
    protected List<TraceEntry> traceEntries;

    /**
     * Gets the value of the level property.
     */
    public int getLevel() {
        return level;
    }

    /**
     * Sets the value of the level property.
     */
    public void setLevel(int value) {
        this.level = value;
    }

    /**
     * Gets the live list of trace entries. Entries are added to the returned list.
     */
    public List<TraceEntry> getTraceEntries() {
        // Created lazily. Entries keep the order in which they were added to the returned list,
        // and nothing here sorts them.
        if (traceEntries == null) {
            traceEntries = new ArrayList<TraceEntry>();
        }
        return this.traceEntries;
    }

}
