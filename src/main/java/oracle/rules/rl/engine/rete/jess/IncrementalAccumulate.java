package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.engine.shrt.Value;

/**
 * An aggregate conditional element: for each match of the conditional elements before it, an
 * IncrementalAggregate instance of the aggregator class is fed the argument value of every match
 * of its nested group, and kept up to date as those matches come and go. The result is bound to
 * the bound name; the element matches only while the aggregate is valid.
 */
public class IncrementalAccumulate implements ConditionalElementX
{
    private Class m_aggregator;
    private Value m_argument;
    private Class m_argumentType;
    private String m_boundName;
    private int m_resultType;
    private Group m_group;

    /**
     * All fields stay null or 0 until they are set.
     */
    public IncrementalAccumulate()
    {
    }

    /**
     * Sets the nested group whose matches are aggregated.
     */
    public void add(Group g)
    {
        // Replaces any earlier group, so only one nested group is kept.
        m_group = g;
    }

    Group getGroup()
    {
        // Null until add is called.
        return m_group;
    }

    public Class getAggregator()
    {
        return m_aggregator;
    }

    public void setAggregator(Class aggregator)
    {
        m_aggregator = aggregator;
    }

    public Value getArgument()
    {
        return m_argument;
    }

    public void setArgument(Value argument)
    {
        m_argument = argument;
    }

    public Class getArgumentType()
    {
        return m_argumentType;
    }

    public void setArgumentType(Class argumentType)
    {
        m_argumentType = argumentType;
    }

    String getBoundName()
    {
        return m_boundName;
    }

    public void setBoundName(String name)
    {
        m_boundName = name;
    }

    public int getResultType()
    {
        return m_resultType;
    }

    public void setResultType(int resultType)
    {
        m_resultType = resultType;
    }

    public String toString()
    {
        return new PrettyPrinter(this).toString();
    }
}
