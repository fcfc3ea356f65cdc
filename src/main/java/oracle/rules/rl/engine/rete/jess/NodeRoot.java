/*
 * Holds the compiled rules and an index from template name to the alpha nodes of patterns on that
 * template. addRule and removeRule update the index and the rule list together under the object's
 * lock. getRules hands out a copy of the rule list. alphasFor gathers the alpha nodes for a
 * template and every template up its parent chain.
 */
package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The root of the network: the compiled rules and, by template name, the alpha nodes of their
 * patterns. Shared by peer engines.
 */
class NodeRoot implements Serializable
{
    private Map<String, List<NodeAlpha>> m_alphas = new HashMap<String, List<NodeAlpha>>();
    private List<HasLHS> m_rules = new ArrayList<HasLHS>();

    /**
     * Orders alpha nodes by ascending m_sequence, e.g. sequences 3 and 5 compare as -2, so 3 comes
     * first.
     */
    private static final Comparator<NodeAlpha> s_order = new SequenceOrder();

    private static class SequenceOrder implements Comparator<NodeAlpha>, Serializable
    {
        public int compare(NodeAlpha a, NodeAlpha b)
        {
            return a.m_sequence - b.m_sequence;
        }
    }

    synchronized void addRule(HasLHS rule)
    {
        for (NodeAlpha a : rule.getAlphaNodes()) {
            List<NodeAlpha> list = m_alphas.get(a.m_deft.getName());
            if (list == null)
                m_alphas.put(a.m_deft.getName(), list = new ArrayList<NodeAlpha>());
            list.add(a);
        }
        m_rules.add(rule);
    }

    synchronized void removeRule(HasLHS rule)
    {
        for (NodeAlpha a : rule.getAlphaNodes()) {
            List<NodeAlpha> list = m_alphas.get(a.m_deft.getName());
            // A rule whose alpha nodes were never added leaves the index unchanged.
            if (list != null)
                list.remove(a);
        }
        m_rules.remove(rule);
    }

    synchronized List<HasLHS> getRules()
    {
        // Returns a copy, so callers can iterate without holding the lock while rules are added or
        // removed.
        return new ArrayList<HasLHS>(m_rules);
    }

    /**
     * The alpha nodes of patterns on the template or one of its ancestors, in creation order.
     */
    synchronized List<NodeAlpha> alphasFor(Deftemplate deft)
    {
        List<NodeAlpha> result = new ArrayList<NodeAlpha>();
        // Walks from the template up through getParent until null, adding each level's list.
        for (Deftemplate d = deft; d != null; d = d.getParent()) {
            List<NodeAlpha> list = m_alphas.get(d.getName());
            if (list != null)
                result.addAll(list);
        }
        // Sorting is needed only when lists from several templates are merged. For example, child
        // [4, 9] and parent [2, 7] give [4, 9, 2, 7], which sorts to [2, 4, 7, 9]. A template
        // without a parent has a single list, which keeps the order its nodes were added.
        if (deft.getParent() != null)
            Collections.sort(result, s_order);
        return result;
    }
}
