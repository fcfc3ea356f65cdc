package oracle.rules.rl.engine.rete.jess;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.rules.rl.engine.shrt.PNV;

import oracle.rules.rl.exceptions.RLException;

/**
 * The fact side of a pattern: the facts of the pattern's template (or of templates derived from
 * it) that pass the tests needing nothing but the fact itself. Its memory is the list of those
 * facts; the join node of the pattern joins them with the tokens of the conditional elements
 * before it.
 */
class NodeAlpha extends Node
{
    Deftemplate m_deft;
    private TestBase[] m_tests;
    NodeJoin m_join;
    /** Creation order across all rules; the working memory feeds alpha nodes in this order. */
    int m_sequence;
    /** The property slots the pattern tests or binds. */
    private Set<String> m_tested;
    /** Set for a pattern inside a negated group or an accumulate. */
    boolean m_inGroup;
    /** Set for a pattern inside an accumulate. */
    boolean m_inAccumulate;

    NodeAlpha(HasLHS rule, Deftemplate deft, TestBase[] tests, Set<String> tested, int sequence)
    {
        super(rule);
        m_deft = deft;
        m_tests = tests;
        m_tested = tested;
        m_sequence = sequence;
    }

    /**
     * True if the pattern tests or binds one of the given properties.
     */
    boolean testsAny(List<PNV> properties)
    {
        for (PNV pnv : properties) {
            // Properties are matched by name only.
            if (m_tested.contains(pnv.getName()))
                return true;
        }
        return false;
    }

    Object newMemory()
    {
        return new ArrayList<Fact>();
    }

    @SuppressWarnings("unchecked")
    List<Fact> facts(Rete engine)
    {
        return (List<Fact>) memory(engine);
    }

    /**
     * Adds the fact if it passes the tests, then joins it with the tokens on the left.
     */
    void assertFact(Fact f, Rete engine) throws RLException
    {
        for (TestBase test : m_tests) {
            // Tests get a null token, so only tests that need nothing but the fact can be placed
            // here.
            if (!test.doTest(null, f, engine))
                return;
        }
        // The fact is stored before joining, so it is in the memory while its tokens are made.
        // assertFact requires m_join, which NodeJoin sets.
        facts(engine).add(f);
        m_join.rightActivate(f, engine);
    }

    /**
     * Takes the fact out of the memory; true if it was there. Its tokens are removed separately
     * (NodeJoin.rightRetract), after the fact has left every alpha memory.
     */
    boolean removeFact(Fact f, Rete engine)
    {
        List<Fact> facts = facts(engine);
        // Compares by identity, not equals, and removes only one occurrence, starting from the
        // end.
        for (int i = facts.size() - 1; i >= 0; i--) {
            if (facts.get(i) == f) {
                facts.remove(i);
                return true;
            }
        }
        return false;
    }

    String traceCode()
    {
        return "+1";
    }
}
