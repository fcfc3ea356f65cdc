package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.rules.rl.exceptions.RLException;

/**
 * A partial match: the facts matched by the first conditional elements of a rule, one per
 * position. Position 0 holds the initial fact; a negated group or a test holds the null fact, an
 * accumulate its result fact. A token made by extending another keeps it as its parent, and the
 * node that made it records it in its memory; removing a token removes the tokens made from it.
 * Tokens compare by identity.
 */
public class Token implements Serializable
{
    private Fact[] m_facts;
    private Token m_parent;
    /**
     * -1 means that no data fact has been timed.
     */
    private int m_time = -1;
    private int m_totalTime;

    /** The node whose memory holds this token; set when the node emits it. */
    NodeBeta m_node;
    /** Tokens made from this one. */
    private List<Token> m_children;
    /** Set when the token is being removed from the network. */
    boolean m_dead;

    public Token(Fact fact) throws RLException
    {
        m_facts = new Fact[] { fact };
        computeTimes();
    }

    /**
     * A token with the same facts, made from the given one.
     */
    public Token(Token t) throws RLException
    {
        // The fact array is shared with the parent, not copied. Nothing writes to m_facts after
        // construction, so both tokens see the same facts.
        m_facts = t.m_facts;
        m_parent = t;
        // The times are copied rather than computed again, because the facts are identical.
        m_time = t.m_time;
        m_totalTime = t.m_totalTime;
    }

    /**
     * The given token extended by one fact.
     */
    public Token(Token t, Fact fact) throws RLException
    {
        // A new array, so the parent keeps its own size and facts.
        m_facts = new Fact[t.m_facts.length + 1];
        System.arraycopy(t.m_facts, 0, m_facts, 0, t.m_facts.length);
        m_facts[t.m_facts.length] = fact;
        m_parent = t;
        computeTimes();
    }

    /**
     * The facts of the left token followed by those of the right one.
     */
    public Token(Token lt, Token rt) throws RLException
    {
        m_facts = new Fact[lt.m_facts.length + rt.m_facts.length];
        System.arraycopy(lt.m_facts, 0, m_facts, 0, lt.m_facts.length);
        System.arraycopy(rt.m_facts, 0, m_facts, lt.m_facts.length, rt.m_facts.length);
        // Only the left token becomes the parent. The right token's facts are not reachable
        // through the parent chain.
        m_parent = lt;
        computeTimes();
    }

    /**
     * The time is that of the last fact that is not a placeholder (-1 if there is none), the total
     * time the sum of the times of those facts; the depth strategy orders activations by both.
     */
    private void computeTimes()
    {
        m_time = -1;
        m_totalTime = 0;
        // The scan runs from the last fact to the first, so the first data fact found gives
        // m_time. For example, with facts [null, time 3, time 5], time is 5 and total is 8.
        for (int i = m_facts.length - 1; i >= 0; i--) {
            Fact f = m_facts[i];
            // Null entries and placeholders count toward neither time.
            if (f != null && !f.isSpecial()) {
                if (m_time == -1)
                    m_time = f.getTime();
                m_totalTime += f.getTime();
            }
        }
    }

    public Fact fact(int i)
    {
        return m_facts[i];
    }

    public int size()
    {
        return m_facts.length;
    }

    public int getTime()
    {
        return m_time;
    }

    public int getTotalTime()
    {
        return m_totalTime;
    }

    Fact topFact()
    {
        return m_facts[m_facts.length - 1];
    }

    Token getParent()
    {
        return m_parent;
    }

    /**
     * The ancestor (or this token) of the given size.
     */
    Token getAncestor(int size)
    {
        Token t = this;
        // Returns the first token in the parent chain with at most the given size, or null.
        // Because the two-token constructor adds several facts at once, the size found can be
        // smaller than the one asked for.
        while (t != null && t.m_facts.length > size)
            t = t.m_parent;
        return t;
    }

    void addChild(Token t)
    {
        // The list is created on the first child, with room for two.
        if (m_children == null)
            m_children = new ArrayList<Token>(2);
        m_children.add(t);
    }

    void removeChild(Token t)
    {
        if (m_children != null) {
            // Matches by identity and removes one occurrence only. A token that is not a child is
            // ignored.
            for (int i = m_children.size() - 1; i >= 0; i--) {
                if (m_children.get(i) == t) {
                    m_children.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Takes the children away, so that they can be removed.
     */
    List<Token> takeChildren()
    {
        List<Token> c = m_children;
        // The caller owns the returned list, which may be null. A later addChild starts a new one.
        m_children = null;
        return c;
    }

    /**
     * True if both tokens hold the same data facts in the same order; placeholders are ignored.
     */
    boolean sameFacts(Token t)
    {
        int i = 0, j = 0;
        while (true) {
            // Unlike computeTimes, this method and factList call isSpecial on every entry, so they
            // expect no null facts.
            while (i < m_facts.length && m_facts[i].isSpecial())
                i++;
            while (j < t.m_facts.length && t.m_facts[j].isSpecial())
                j++;
            // Equal only if both tokens run out of data facts together. For example, [initial,
            // f-3] and [f-3] are equal if the initial fact is a placeholder.
            if (i == m_facts.length || j == t.m_facts.length)
                return i == m_facts.length && j == t.m_facts.length;
            // Facts are compared by identity, not by equals.
            if (m_facts[i++] != t.m_facts[j++])
                return false;
        }
    }

    /**
     * The ids of the data facts, as "f-1, f-2".
     */
    public String factList()
    {
        StringBuilder sb = new StringBuilder();
        for (Fact f : m_facts) {
            // Facts with a negative id are left out of the list.
            if (f.isSpecial() || f.getFactId() < 0)
                continue;
            if (sb.length() > 0)
                sb.append(", ");
            sb.append("f-").append(f.getFactId());
        }
        return sb.toString();
    }

    public String toString()
    {
        return "[Token: size=" + m_facts.length + " " + factList() + " ; time=" + m_time + "]";
    }
}
