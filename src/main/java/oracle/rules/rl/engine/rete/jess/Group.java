package oracle.rules.rl.engine.rete.jess;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of conditional elements combined by its name: "and", "or", "not" or "logical" (an "and"
 * whose matches logically support the facts the rule asserts).
 */
public class Group implements ConditionalElementX
{
    private String m_name;
    private List<ConditionalElementX> m_data = new ArrayList<ConditionalElementX>();

    public Group(String name)
    {
        m_name = name;
    }

    /**
     * Returns this so that nested groups can be built in one expression. Elements keep the order
     * they were added in.
     */
    public Group add(ConditionalElementX ce)
    {
        m_data.add(ce);
        return this;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Counts the patterns and accumulates in this group and in its nested groups.
     */
    public int getPatternCount()
    {
        int count = 0;
        for (ConditionalElementX ce : m_data) {
            // Only nested groups are descended into. Any other element counts as one, so an
            // accumulate counts once and the patterns of its own group are not counted.
            if (ce instanceof Group)
                count += ((Group) ce).getPatternCount();
            else
                count++;
        }
        return count;
    }

    /**
     * This is the live list, not a copy.
     */
    List<ConditionalElementX> getConditionalElements()
    {
        return m_data;
    }

    public String toString()
    {
        return new PrettyPrinter(this).toString();
    }
}
