package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.exceptions.RLException;

/**
 * A two-sided test: a slot of the right fact compared for equality (or, with a false test flag,
 * inequality) with a slot of the fact at one position of the left token. MemoryInfo recognizes
 * the equality form as one that memories could be indexed on.
 */
class Test2Simple implements TestBase
{
    private boolean m_test;
    private int m_tokenIndex;
    private int m_leftIndex;
    private int m_rightIndex;

    Test2Simple(boolean test, int tokenIndex, int leftIndex, int rightIndex)
    {
        m_test = test;
        m_tokenIndex = tokenIndex;
        m_leftIndex = leftIndex;
        m_rightIndex = rightIndex;
    }

    boolean getTest()
    {
        return m_test;
    }

    /** Position in the left token of the fact holding the left slot. */
    int getTokenIndex()
    {
        return m_tokenIndex;
    }

    /** Slot of the token fact. */
    int getLeftIndex()
    {
        return m_leftIndex;
    }

    /** Slot of the right fact. */
    int getRightIndex()
    {
        return m_rightIndex;
    }

    public boolean doTest(Token token, Fact fact, Rete engine) throws RLException
    {
        // equalsStar compares the right fact's slot with the slot of the token fact. The pair
        // passes when that equality agrees with the flag: equal values pass a true test, and for
        // example 5 against 5 fails a false one.
        boolean eq = fact.get(m_rightIndex).equalsStar(token.fact(m_tokenIndex).get(m_leftIndex));
        return eq == m_test;
    }

    public String toString()
    {
        // Prints, for example, "[Test2Simple: slot 2 == token fact 1 slot 3]".
        return "[Test2Simple: slot " + m_rightIndex + (m_test ? " == " : " != ") + "token fact "
            + m_tokenIndex + " slot " + m_leftIndex + "]";
    }
}
