package oracle.rules.rl.trace;

import java.util.ArrayList;
import java.util.List;

/**
 * A ruleset being pushed onto or popped off the ruleset stack, with the contents of the stack,
 * top first.
 */
@SuppressWarnings("serial")
public class RulesetStackTrace
    extends TraceEntry
{

    /**
     * The ruleset that was pushed or popped. It is held separately from the stack list.
     */
    protected String rulesetName;
    protected RulesetStackOperation operation;
    /**
     * The list is created on first access.
     */
    protected List<String> rulesetStack;

    /**
     * Gets the value of the rulesetName property.
     */
    public String getRulesetName() {
        return rulesetName;
    }

    /**
     * Sets the value of the rulesetName property.
     */
    public void setRulesetName(String value) {
        this.rulesetName = value;
    }

    /**
     * Gets the value of the operation property.
     */
    public RulesetStackOperation getOperation() {
        return operation;
    }

    /**
     * Sets the value of the operation property.
     */
    public void setOperation(RulesetStackOperation value) {
        this.operation = value;
    }

    /**
     * Gets the live list of ruleset names on the stack, top first.
     */
    public List<String> getRulesetStack() {
        // Created lazily. Index 0 is the top of the stack, so an empty list means an empty stack.
        // Every call returns the same list.
        if (rulesetStack == null) {
            rulesetStack = new ArrayList<String>();
        }
        return this.rulesetStack;
    }

}
