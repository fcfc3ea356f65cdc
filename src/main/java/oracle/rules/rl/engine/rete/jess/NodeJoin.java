package oracle.rules.rl.engine.rete.jess;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import oracle.rules.rl.exceptions.RLException;

/**
 * Joins the tokens of the parent node with the facts of an alpha node: each pair passing the join
 * tests makes a token one fact longer. The first node of a rule has no parent and makes a one-fact
 * token of each initial fact.
 */
class NodeJoin extends NodeBeta
{
    private NodeAlpha m_alpha;
    private TestBase[] m_tests;

    /**
     * Adds, for the removal of a fact, the tokens made with it.
     */
    static class JoinMemory extends NodeBeta.Memory
    {
        Map<Fact, List<Token>> m_byFact = new IdentityHashMap<Fact, List<Token>>();
    }

    NodeJoin(HasLHS rule, NodeBeta parent, NodeAlpha alpha, TestBase[] tests)
    {
        super(rule, parent);
        m_alpha = alpha;
        m_tests = tests;
        // Each alpha node feeds exactly one join, the last one made for it.
        alpha.m_join = this;
    }

    Object newMemory()
    {
        return new JoinMemory();
    }

    private boolean passes(Token t, Fact f, Rete engine) throws RLException
    {
        for (TestBase test : m_tests) {
            if (!test.doTest(t, f, engine))
                return false;
        }
        return true;
    }

    private void join(Token t, Fact f, Rete engine) throws RLException
    {
        Token n = t == null ? Rete.getFactory().newToken(f, 0) : Rete.getFactory().newToken(t, f);
        // The new token is indexed by its fact before it is emitted, so rightRetract finds it even
        // if it was made during a cascade.
        Map<Fact, List<Token>> byFact = ((JoinMemory) memory(engine)).m_byFact;
        List<Token> list = byFact.get(f);
        if (list == null)
            byFact.put(f, list = new ArrayList<Token>(2));
        list.add(n);
        emit(n, engine);
    }

    void leftActivate(Token t, Rete engine) throws RLException
    {
        List<Fact> facts = m_alpha.facts(engine);
        // Walks a copy, because joining may add facts to or remove facts from the alpha memory.
        Fact[] a = facts.toArray(new Fact[facts.size()]);
        for (Fact f : a) {
            // Stops once downstream work has deleted the left token.
            if (t.m_dead)
                return;
            if (passes(t, f, engine))
                join(t, f, engine);
        }
    }

    /**
     * A new fact in the alpha memory.
     */
    void rightActivate(Fact f, Rete engine) throws RLException
    {
        if (m_parent == null) {
            join(null, f, engine);
            return;
        }
        // Walks a snapshot, because joins can add or delete parent tokens. Tokens that died
        // meanwhile are skipped.
        for (Token t : m_parent.snapshot(engine)) {
            if (!t.m_dead && passes(t, f, engine))
                join(t, f, engine);
        }
    }

    /**
     * A fact left the alpha memory: the tokens made with it go.
     */
    void rightRetract(Fact f, Rete engine) throws RLException
    {
        // The entry is taken out of the map first, so tokenRemoved does not edit this list while
        // it is being walked.
        List<Token> list = ((JoinMemory) memory(engine)).m_byFact.remove(f);
        if (list != null) {
            for (Token t : list.toArray(new Token[list.size()]))
                delete(t, engine);
        }
    }

    void tokenRemoved(Token t, Rete engine)
    {
        Map<Fact, List<Token>> byFact = ((JoinMemory) memory(engine)).m_byFact;
        // The top fact is the one this join added, which is the key the token was filed under.
        List<Token> list = byFact.get(t.topFact());
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i) == t) {
                    list.remove(i);
                    break;
                }
            }
            if (list.isEmpty())
                byFact.remove(t.topFact());
        }
    }

    String traceCode()
    {
        return "+2";
    }
}
