package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;

import oracle.rules.rl.engine.shrt.Value;

/**
 * One test on one slot of a Pattern, as the rule compiler of the RL engine writes it. The value is
 * a literal (the slot must equal it), a Variable (the first occurrence binds the variable to the
 * slot, later ones compare with the bound value), or a FuncallValue (a predicate that must be
 * true). A false test flag negates the test. Token index 0 marks a binding occurrence of a
 * variable, 1 a test.
 */
public class Test1 implements Serializable
{
    /**
     * True for a plain test; false negates it.
     */
    private boolean m_test;
    private String m_slotName;
    private Value m_value;
    private int m_tokenIndex;

    public Test1(boolean test, String slotName, Value value)
    {
        // Without an explicit token index, the test counts as a binding occurrence (index 0).
        this(test, slotName, value, 0);
    }

    public Test1(boolean test, String slotName, Value value, int tokenIndex)
    {
        m_test = test;
        m_slotName = slotName;
        m_value = value;
        m_tokenIndex = tokenIndex;
    }

    boolean getTest()
    {
        return m_test;
    }

    String getSlotName()
    {
        return m_slotName;
    }

    Value getValue()
    {
        return m_value;
    }

    int getTokenIndex()
    {
        return m_tokenIndex;
    }

    public String toString()
    {
        // A negated test prints "~" before its value. A plain test prints a single space there.
        return "(" + m_slotName + (m_test ? " " : " ~") + m_value.toStringWithParens() + ")";
    }
}
