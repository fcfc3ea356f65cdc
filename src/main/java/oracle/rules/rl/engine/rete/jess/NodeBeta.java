package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import oracle.rules.rl.exceptions.RLException;

/**
 * A node that makes tokens of one size and keeps them in its memory. The node at the end of the
 * logical conditional elements of a rule is its LogicalNode: facts the rule asserts depend on the
 * token there, and lose that support when the token goes.
 */
abstract class NodeBeta extends Node implements LogicalNode
{
    /** The node this one takes tokens from, null for the first node of a rule. */
    NodeBeta m_parent;
    /** Size of the tokens this node makes. */
    int m_tokenSize;
    private MatchInfoSource m_matchInfoSource;

    /**
     * Memory of a node: its tokens and, for a logical node, the facts each token supports.
     */
    static class Memory implements Serializable
    {
        ArrayTokenList m_tokens = new ArrayTokenList();
        Map<Token, List<Fact>> m_dependencies;
    }

    NodeBeta(HasLHS rule, NodeBeta parent)
    {
        super(rule);
        m_parent = parent;
        // The first node makes one-fact tokens and each node below adds one. For example, the
        // third node in a chain makes 3-fact tokens.
        m_tokenSize = parent == null ? 1 : parent.m_tokenSize + 1;
        if (parent != null)
            parent.addChild(this);
    }

    Object newMemory()
    {
        return new Memory();
    }

    final ArrayTokenList tokens(Rete engine)
    {
        return ((Memory) memory(engine)).m_tokens;
    }

    /**
     * A copy of the live tokens, safe to walk while tokens come and go.
     */
    final Token[] snapshot(Rete engine)
    {
        // A copy, so the caller may add or delete tokens while walking it.
        ArrayTokenList list = tokens(engine);
        Token[] a = new Token[list.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = list.get(i);
        return a;
    }

    /**
     * Stores a new token and passes it on.
     */
    final void emit(Token t, Rete engine) throws RLException
    {
        // The owning node and the parent link are set before any child runs, so delete can undo
        // the token from inside the cascade.
        t.m_node = this;
        if (t.getParent() != null)
            t.getParent().addChild(t);
        tokens(engine).add(t);
        for (int i = 0; i < m_children.size(); i++) {
            // A child may have deleted the token. Once it is dead, the remaining children are not
            // activated.
            if (t.m_dead)
                break;
            m_children.get(i).leftActivate(t, engine);
        }
    }

    /**
     * Removes a token and all the tokens made from it, from the leaves up.
     */
    static void delete(Token t, Rete engine) throws RLException
    {
        if (t.m_dead)
            return;
        t.m_dead = true;
        List<Token> children = t.takeChildren();
        if (children != null) {
            // Children are deleted first, last made first, so a node is always told after
            // everything made from its token is gone.
            for (int i = children.size() - 1; i >= 0; i--)
                delete(children.get(i), engine);
        }
        Token parent = t.getParent();
        if (parent != null && !parent.m_dead)
            parent.removeChild(t);
        // The token is removed from the node that emitted it, which need not be the node calling
        // delete.
        t.m_node.removeOwned(t, engine);
    }

    private void removeOwned(Token t, Rete engine) throws RLException
    {
        Memory m = (Memory) memory(engine);
        ArrayTokenList list = m.m_tokens;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) == t) {
                list.remove(i);
                break;
            }
        }
        // The subclass bookkeeping runs before logical support is withdrawn and before the
        // children are told.
        tokenRemoved(t, engine);
        if (m.m_dependencies != null) {
            List<Fact> facts = m.m_dependencies.remove(t);
            if (facts != null) {
                // Every fact this token logically supported loses that support.
                for (Fact f : facts)
                    engine.removeLogicalSupportFrom(t, f);
            }
        }
        // By now every token made from t is already gone, as Node.parentTokenRemoved promises.
        for (int i = 0; i < m_children.size(); i++)
            m_children.get(i).parentTokenRemoved(t, engine);
    }

    /**
     * Bookkeeping of the node when one of its own tokens is removed.
     */
    void tokenRemoved(Token t, Rete engine) throws RLException
    {
    }

    // LogicalNode

    public void dependsOn(Fact support, Token supportToken, Rete engine)
    {
        Map<Token, List<Fact>> deps = getLogicalDependencies(engine);
        List<Fact> facts = deps.get(supportToken);
        if (facts == null)
            deps.put(supportToken, facts = new ArrayList<Fact>(2));
        // Compares by identity, so the same fact is recorded only once for a token.
        for (Fact f : facts) {
            if (f == support)
                return;
        }
        facts.add(support);
    }

    public int getTokenSize()
    {
        return m_tokenSize;
    }

    public Map getLogicalDependencies(Rete engine)
    {
        Memory m = (Memory) memory(engine);
        // Made on first use. removeOwned skips dependencies while this map is null.
        if (m.m_dependencies == null)
            m.m_dependencies = new IdentityHashMap<Token, List<Fact>>();
        return m.m_dependencies;
    }

    public void setMatchInfoSource(MatchInfoSource s)
    {
        m_matchInfoSource = s;
    }

    /**
     * The live token of this node holding the same data facts as the given one, or null.
     */
    Token findSameToken(Token t, Rete engine)
    {
        ArrayTokenList list = tokens(engine);
        for (int i = 0; i < list.size(); i++) {
            Token u = list.get(i);
            // Dead tokens are skipped, even if they are still in the list.
            if (!u.m_dead && u.sameFacts(t))
                return u;
        }
        return null;
    }
}
