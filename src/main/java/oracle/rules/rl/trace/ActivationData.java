package oracle.rules.rl.trace;

import java.util.ArrayList;
import java.util.List;

/**
 * What an activation and a rule firing have in common: the rule, its priority and, when recorded,
 * the token time and the ids of the facts that matched, one per pattern position.
 */
@SuppressWarnings("serial")
public abstract class ActivationData
    extends TraceEntry
{

    protected String ruleName;
    protected int priority;
    /**
     * Stays 0 unless set; the fields are protected so subclasses can fill them directly.
     */
    protected int tokenTime;
    /**
     * The list is created on first access. A position without a fact holds -9999.
     */
    protected List<Integer> factIds;

    /**
     * Gets the value of the ruleName property.
     */
    public String getRuleName() {
        return ruleName;
    }

    /**
     * Sets the value of the ruleName property.
     */
    public void setRuleName(String value) {
        this.ruleName = value;
    }

    /**
     * Gets the value of the priority property.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Sets the value of the priority property.
     */
    public void setPriority(int value) {
        this.priority = value;
    }

    /**
     * Gets the value of the tokenTime property.
     */
    public int getTokenTime() {
        return tokenTime;
    }

    /**
     * Sets the value of the tokenTime property.
     */
    public void setTokenTime(int value) {
        this.tokenTime = value;
    }

    /**
     * Gets the live list of fact ids. Ids are added to the returned list.
     */
    public List<Integer> getFactIds() {
        // Created on first call, so callers get an empty list, never null, and every later call
        // returns the same list.
        if (factIds == null) {
            factIds = new ArrayList<Integer>();
        }
        return this.factIds;
    }

}
