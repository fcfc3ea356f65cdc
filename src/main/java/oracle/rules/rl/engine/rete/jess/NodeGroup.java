package oracle.rules.rl.engine.rete.jess;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import oracle.rules.rl.exceptions.RLException;

/**
 * A node over a nested group of conditional elements (a negated group or an accumulate). The
 * group is compiled as a subnetwork that starts from the same parent node and extends the
 * parent's tokens; its matches ("results") come back through a NodeGroupEnd at its end and are
 * filed under the parent token they extend ("owner"). The subnetwork is attached to the parent
 * before this node, so the results for a new parent token are known when this node sees it.
 */
abstract class NodeGroup extends NodeBeta
{
    static class GroupMemory extends NodeBeta.Memory
    {
        Map<Token, List<Token>> m_results = new IdentityHashMap<Token, List<Token>>();
    }

    NodeGroup(HasLHS rule, NodeBeta parent)
    {
        super(rule, parent);
    }

    Object newMemory()
    {
        return new GroupMemory();
    }

    final List<Token> results(Token owner, Rete engine)
    {
        List<Token> list = ((GroupMemory) memory(engine)).m_results.get(owner);
        // An empty list made on the spot and never stored. Adding to it changes nothing.
        return list == null ? new ArrayList<Token>(0) : list;
    }

    final Token ownerOf(Token result)
    {
        // The owner is the result's ancestor of the parent's token size. For example, with 2-fact
        // parent tokens, a 4-fact result belongs to its 2-fact ancestor.
        return result.getAncestor(m_parent.m_tokenSize);
    }

    void resultAdded(Token result, Rete engine) throws RLException
    {
        Token owner = ownerOf(result);
        Map<Token, List<Token>> map = ((GroupMemory) memory(engine)).m_results;
        List<Token> list = map.get(owner);
        if (list == null)
            map.put(owner, list = new ArrayList<Token>(2));
        // The result is filed before resultsChanged, so the subclass already sees it in results().
        list.add(result);
        resultsChanged(owner, result, true, engine);
    }

    void resultRemoved(Token result, Rete engine) throws RLException
    {
        Token owner = ownerOf(result);
        Map<Token, List<Token>> map = ((GroupMemory) memory(engine)).m_results;
        List<Token> list = map.get(owner);
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i) == result) {
                    list.remove(i);
                    break;
                }
            }
            // Empty lists are dropped, so the map holds only owners that have results.
            if (list.isEmpty())
                map.remove(owner);
        }
        // A dead owner is being deleted, and what was passed on for it goes along with it. No
        // change is reported for it.
        if (!owner.m_dead)
            resultsChanged(owner, result, false, engine);
    }

    /**
     * A result of a live owner came or went.
     */
    abstract void resultsChanged(Token owner, Token result, boolean added, Rete engine)
        throws RLException;

    /**
     * The owner is gone: drop what is kept for it.
     */
    void parentTokenRemoved(Token t, Rete engine) throws RLException
    {
        ((GroupMemory) memory(engine)).m_results.remove(t);
    }
}
