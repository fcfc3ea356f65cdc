package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.Map;

import oracle.rules.rl.exceptions.RLException;

/**
 * An accumulate: for each parent token an IncrementalAccumulateFact is fed the argument of every
 * match of the nested group, added when the match comes and removed when it goes. While the
 * aggregate is valid the parent token passes, extended by the accumulate fact; each change of the
 * aggregate replaces the token passed on, so the conditional elements after it see the new value.
 * The accumulate fact keeps the time it was made at, like the aggregate facts of the NRE engine.
 */
class NodeAccumulate extends NodeGroup
{
    private IncrementalAccumulate m_accumulate;
    /** The variables of the nested group the argument uses, and where they are bound. */
    private String[] m_names;
    private ReteCompiler.Binding[] m_bindings;

    static class State implements Serializable
    {
        IncrementalAccumulateFact m_fact;
        Token m_out;
    }

    static class AccumulateMemory extends NodeGroup.GroupMemory
    {
        Map<Token, State> m_states = new IdentityHashMap<Token, State>();
    }

    NodeAccumulate(HasLHS rule, NodeBeta parent, IncrementalAccumulate accumulate, String[] names,
                   ReteCompiler.Binding[] bindings)
    {
        super(rule, parent);
        m_accumulate = accumulate;
        m_names = names;
        m_bindings = bindings;
    }

    Object newMemory()
    {
        return new AccumulateMemory();
    }

    private Context contextFor(Token result, Rete engine) throws RLException
    {
        return ReteCompiler.bind(m_names, m_bindings, result, null, engine);
    }

    void leftActivate(Token t, Rete engine) throws RLException
    {
        State s = new State();
        // The accumulate fact is stamped with the engine time at the moment the parent token
        // arrives.
        s.m_fact = new IncrementalAccumulateFact(m_accumulate, engine);
        s.m_fact.updateTime(engine.getTime());
        ((AccumulateMemory) memory(engine)).m_states.put(t, s);
        // Walks a copy, because the results list may change while the aggregate is being fed.
        for (Token result : results(t, engine).toArray(new Token[0]))
            s.m_fact.add(contextFor(result, engine));
        refresh(t, s, engine);
    }

    void resultsChanged(Token owner, Token result, boolean added, Rete engine) throws RLException
    {
        State s = ((AccumulateMemory) memory(engine)).m_states.get(owner);
        // No state means this node has not yet seen the owner, because the subnetwork runs first
        // for a new parent token. leftActivate later picks these results up through results().
        if (s == null)
            return;
        if (added)
            s.m_fact.add(contextFor(result, engine));
        else
            s.m_fact.remove(contextFor(result, engine));
        refresh(owner, s, engine);
    }

    private void refresh(Token owner, State s, Rete engine) throws RLException
    {
        if (s.m_out != null) {
            // The old token is cleared and deleted before a new one is made, so the elements after
            // this node never see two values of the aggregate at once.
            Token out = s.m_out;
            s.m_out = null;
            delete(out, engine);
        }
        // While the aggregate is invalid, nothing is passed on for the owner.
        if (s.m_fact.isValid()) {
            s.m_out = Rete.getFactory().newToken(owner, s.m_fact);
            emit(s.m_out, engine);
        }
    }

    void tokenRemoved(Token out, Rete engine)
    {
        State s = ((AccumulateMemory) memory(engine)).m_states.get(out.getParent());
        // Clears the state only when the removed token is the current one. A replaced token left
        // over from refresh is ignored.
        if (s != null && s.m_out == out)
            s.m_out = null;
    }

    void parentTokenRemoved(Token t, Rete engine) throws RLException
    {
        // The results of the owner are dropped first, then its state.
        super.parentTokenRemoved(t, engine);
        ((AccumulateMemory) memory(engine)).m_states.remove(t);
    }

    String traceCode()
    {
        return "+a";
    }
}
