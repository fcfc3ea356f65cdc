package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.exceptions.RLException;

/**
 * The end of a rule: each token reaching it is a full match, handed to the rule (which makes an
 * activation of it), and taken back when the token goes.
 */
class NodeTerminal extends Node
{
    NodeTerminal(HasLHS rule)
    {
        super(rule);
    }

    void leftActivate(Token t, Rete engine) throws RLException
    {
        // The rule makes the activation; this node keeps no state of its own.
        m_rule.tokenMatched(t, engine);
    }

    void parentTokenRemoved(Token t, Rete engine) throws RLException
    {
        // Undoes leftActivate for the same token.
        m_rule.tokenUnmatched(t, engine);
    }

    String traceCode()
    {
        return "+t";
    }
}
