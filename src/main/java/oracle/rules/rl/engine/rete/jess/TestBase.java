package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/**
 * A compiled test that a join or pattern node runs against a left token and a right fact.
 */
public interface TestBase extends Serializable
{
    /**
     * @param token the left token, or null when the test only looks at the fact
     * @param fact the right fact, or null when the test only looks at the token
     * @param engine the engine doing the match
     * @return true if the pair passes
     */
    boolean doTest(Token token, Fact fact, Rete engine) throws RLException;
}
