package oracle.rules.rl.engine.rete.jess;

import java.util.IdentityHashMap;
import java.util.Map;

import oracle.rules.rl.exceptions.RLException;

/**
 * A negated group: a parent token passes, extended by the null fact, while the group has no match
 * extending it. "exists" is a negated group inside a negated group.
 */
class NodeNot extends NodeGroup
{
    static class NotMemory extends NodeGroup.GroupMemory
    {
        /** Parent tokens seen, each with the token passed on for it, or null while blocked. */
        Map<Token, Token> m_out = new IdentityHashMap<Token, Token>();
    }

    NodeNot(HasLHS rule, NodeBeta parent)
    {
        super(rule, parent);
    }

    Object newMemory()
    {
        return new NotMemory();
    }

    private void pass(Token owner, Rete engine) throws RLException
    {
        // Extended by the null fact, so the token grows by one like the tokens of every other
        // node.
        Token out = Rete.getFactory().newToken(owner, JessFact.getNullFact());
        ((NotMemory) memory(engine)).m_out.put(owner, out);
        emit(out, engine);
    }

    void leftActivate(Token t, Rete engine) throws RLException
    {
        ((NotMemory) memory(engine)).m_out.put(t, null);
        if (results(t, engine).isEmpty())
            pass(t, engine);
    }

    void resultsChanged(Token owner, Token result, boolean added, Rete engine) throws RLException
    {
        Map<Token, Token> outs = ((NotMemory) memory(engine)).m_out;
        // Results for an owner not seen yet are ignored, because the subnetwork runs before this
        // node. leftActivate checks them.
        if (!outs.containsKey(owner))
            return;
        Token out = outs.get(owner);
        if (added) {
            if (out != null) {
                // Marked blocked before the token is deleted, so tokenRemoved finds nothing left
                // to clear.
                outs.put(owner, null);
                delete(out, engine);
            }
        } else if (out == null && results(owner, engine).isEmpty()) {
            pass(owner, engine);
        }
    }

    void tokenRemoved(Token out, Rete engine)
    {
        Map<Token, Token> outs = ((NotMemory) memory(engine)).m_out;
        Token owner = out.getParent();
        // Only the current token clears the entry.
        if (outs.get(owner) == out)
            outs.put(owner, null);
    }

    void parentTokenRemoved(Token t, Rete engine) throws RLException
    {
        super.parentTokenRemoved(t, engine);
        ((NotMemory) memory(engine)).m_out.remove(t);
    }

    String traceCode()
    {
        return "+n";
    }
}
