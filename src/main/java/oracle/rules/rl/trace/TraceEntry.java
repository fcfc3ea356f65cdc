package oracle.rules.rl.trace;

import java.io.Serializable;

/**
 * The common part of every entry of a decision trace: when it was recorded and, if a rule was
 * firing at that time, the full name of that rule.
 */
@SuppressWarnings("serial")
public abstract class TraceEntry
    implements Serializable
{

    /**
     * Wall-clock time in milliseconds at which the entry was recorded.
     */
    protected long timestamp;
    /**
     * Stays null when the entry was not recorded while a rule was firing.
     */
    protected String inRule;

    /**
     * Gets the value of the timestamp property.
     */
    public long getTimestamp() {
        // A primitive long, so an entry whose time was never set reads as 0.
        return timestamp;
    }

    /**
     * Sets the value of the timestamp property.
     */
    public void setTimestamp(long value) {
        this.timestamp = value;
    }

    /**
     * Gets the value of the inRule property.
     */
    public String getInRule() {
        // Null means no rule was firing when the entry was recorded, so callers must check for
        // null before using the name.
        return inRule;
    }

    /**
     * Sets the value of the inRule property.
     */
    public void setInRule(String value) {
        this.inRule = value;
    }

}
