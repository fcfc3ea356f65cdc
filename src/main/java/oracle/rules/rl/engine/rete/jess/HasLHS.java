package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import oracle.rules.rl.exceptions.RLException;

/**
 * Something with a left-hand side compiled into the network: a rule or a query. A left-hand side
 * with alternatives ("or") is split in setLHS: this object takes the first alternative and a chain
 * of subrules (getNext) the others; they share the name of this one in the engine. What the
 * network matched for this rule is kept per engine, as the rule data in the engine's node data.
 */
public abstract class HasLHS implements Serializable
{
    protected String m_name;
    protected String m_docstring;
    /** The left-hand side as given, for printing. */
    Group m_lhs;
    /**
     * Empty until setConditions runs.
     */
    private List<Object> m_conjunction = new ArrayList<Object>();
    private HasLHS m_next;
    private StringBuilder m_compilationTrace = new StringBuilder();

    // set by the compiler
    private int m_ruleNumber;
    /**
     * Stays -1 until initCompilation. At -1, clearRuleData does nothing.
     */
    private int m_dataIndex = -1;
    private List<Node> m_nodes = new ArrayList<Node>();
    private List<NodeAlpha> m_alphas = new ArrayList<NodeAlpha>();
    private NodeBeta m_logicalNode;
    /** The node whose tokens are the full matches. */
    private NodeBeta m_last;
    private String[] m_varNames = new String[0];
    private ReteCompiler.Binding[] m_varBindings = new ReteCompiler.Binding[0];

    /**
     * Per-engine state: the memories of the nodes, and the full matches seen by the terminal,
     * each with what the rule made of it (an activation, a query result row).
     */
    static class RuleData implements Serializable
    {
        Object[] m_memories;
        Map<Token, Object> m_matches = new IdentityHashMap<Token, Object>();

        RuleData(int nodes)
        {
            m_memories = new Object[nodes];
        }
    }

    protected HasLHS(String name, String docstring)
    {
        m_name = name;
        m_docstring = docstring;
    }

    public String getName()
    {
        return m_name;
    }

    String getDocstring()
    {
        return m_docstring;
    }

    /**
     * The name as the rule language writes it: "ruleset.name".
     */
    public String getDisplayName()
    {
        return getModule() + "." + getBaseName();
    }

    String getModule()
    {
        int i = m_name.indexOf("::");
        // A name without "::" is in module "main". For example, "ops::check" gives module "ops"
        // and base name "check".
        return i < 0 ? "main" : m_name.substring(0, i);
    }

    String getBaseName()
    {
        int i = m_name.indexOf("::");
        String base = i < 0 ? m_name : m_name.substring(i + 2);
        // Everything from the last '&' on is dropped. For example, "ops::check&1" is displayed as
        // "ops.check".
        int amp = base.lastIndexOf('&');
        return amp < 0 ? base : base.substring(0, amp);
    }

    public StringBuilder getCompilationTrace()
    {
        return m_compilationTrace;
    }

    public HasLHS getNext()
    {
        return m_next;
    }

    /**
     * Splits the left-hand side into alternatives: this object keeps the first, a subrule made by
     * newAlternative is chained for each other one.
     */
    void setConditions(Group lhs) throws RLException
    {
        m_lhs = lhs;
        List<List<Object>> alternatives = ReteCompiler.normalize(lhs);
        // A left-hand side that normalizes to no alternatives is rejected, so getConjunction is
        // never empty after this.
        if (alternatives.isEmpty())
            throw new RuleCompilerException("No conditions in " + m_name);
        m_conjunction = alternatives.get(0);
        HasLHS last = this;
        // Cleared so that a second call drops the previous chain of subrules.
        m_next = null;
        for (int i = 1; i < alternatives.size(); i++) {
            // Subrule i takes alternative i, so the chain follows the order normalize returned.
            // Each subrule keeps the whole left-hand side, for printing.
            HasLHS sub = newAlternative(i);
            sub.m_lhs = lhs;
            sub.m_conjunction = alternatives.get(i);
            last.m_next = sub;
            last = sub;
        }
    }

    abstract HasLHS newAlternative(int i);

    List<Object> getConjunction()
    {
        return m_conjunction;
    }

    /**
     * Removes this rule and its subrules from the network.
     */
    public void remove(Object root)
    {
        // Walks the whole chain, so removing the head removes every alternative. The root must be
        // a NodeRoot.
        for (HasLHS h = this; h != null; h = h.m_next)
            ((NodeRoot) root).removeRule(h);
    }

    // compilation

    void setRuleNumber(int n)
    {
        m_ruleNumber = n;
    }

    int getRuleNumber()
    {
        return m_ruleNumber;
    }

    void initCompilation(int dataIndex)
    {
        // Node slots restart at 0 for every compilation. m_last and the variables are left as they
        // were.
        m_dataIndex = dataIndex;
        m_nodes.clear();
        m_alphas.clear();
        m_logicalNode = null;
    }

    int addNode(Node n)
    {
        m_nodes.add(n);
        if (n instanceof NodeAlpha)
            m_alphas.add((NodeAlpha) n);
        // The slot is the node's index in m_nodes. It is also its index in RuleData.m_memories.
        return m_nodes.size() - 1;
    }

    List<Node> getNodes()
    {
        return m_nodes;
    }

    List<NodeAlpha> getAlphaNodes()
    {
        return m_alphas;
    }

    void setLastNode(NodeBeta n)
    {
        m_last = n;
    }

    /**
     * The full matches in the engine.
     */
    Token[] currentMatches(Rete engine)
    {
        // Requires setLastNode to have been called.
        return m_last.snapshot(engine);
    }

    /**
     * Handles a full match again, as if it were new; see Defrule.
     */
    void rematch(Token t, Rete engine) throws RLException
    {
        // Unmatched comes first, so what was made of the old match is dropped before a new one is
        // made for the same token.
        tokenUnmatched(t, engine);
        tokenMatched(t, engine);
    }

    void setLogicalNode(NodeBeta n)
    {
        m_logicalNode = n;
    }

    LogicalNode getLogicalNode()
    {
        return m_logicalNode;
    }

    void setVariables(String[] names, ReteCompiler.Binding[] bindings)
    {
        m_varNames = names;
        m_varBindings = bindings;
    }

    /**
     * Sets the variables of the left-hand side from a full match.
     */
    void bindVariables(Token t, Context c) throws RLException
    {
        // Names and bindings are parallel arrays, so they must be the same length.
        for (int i = 0; i < m_varNames.length; i++)
            c.setVariable(m_varNames[i], m_varBindings[i].valueIn(t, null));
    }

    // per-engine state

    RuleData getRuleData(Rete engine)
    {
        RuleData d = (RuleData) engine.getNodeData(m_dataIndex);
        // Made on first use. Its memory array has one slot for each node this rule had at that
        // moment.
        if (d == null) {
            d = new RuleData(m_nodes.size());
            engine.putNodeData(m_dataIndex, d);
        }
        return d;
    }

    /**
     * Forgets everything this rule (not its subrules) matched in the engine.
     */
    void clearRuleData(Rete engine)
    {
        // Only this rule's own slot is cleared. Subrules are reached through getNext and are not
        // touched here.
        if (m_dataIndex >= 0)
            engine.putNodeData(m_dataIndex, null);
    }

    /**
     * A full match reached the terminal.
     */
    abstract void tokenMatched(Token t, Rete engine) throws RLException;

    /**
     * A full match is gone.
     */
    abstract void tokenUnmatched(Token t, Rete engine) throws RLException;

    public String toString()
    {
        return "[" + getClass().getSimpleName() + ": " + m_name + "]";
    }
}
