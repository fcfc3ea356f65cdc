package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.exceptions.RLException;

/**
 * A test conditional element: passes on the tokens for which its test holds, extended by the null
 * fact.
 */
class NodeTest extends NodeBeta
{
    private TestBase m_test;

    NodeTest(HasLHS rule, NodeBeta parent, TestBase test)
    {
        super(rule, parent);
        m_test = test;
    }

    void leftActivate(Token t, Rete engine) throws RLException
    {
        // The test reads only the token, so no fact is passed. The null fact still takes this
        // element's token position, keeping later positions aligned.
        if (m_test.doTest(t, null, engine))
            emit(Rete.getFactory().newToken(t, JessFact.getNullFact()), engine);
    }

    String traceCode()
    {
        return "+c";
    }
}
