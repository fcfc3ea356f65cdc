package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.rules.rl.exceptions.RLException;

/**
 * A node of the Rete network. The network itself is shared by peer engines; what a node has
 * matched is kept per engine, in the rule data of its rule (HasLHS.getRuleData), at the node's
 * slot. Nodes of one rule are numbered in the order they are made, which is a topological order.
 */
abstract class Node implements Serializable
{
    HasLHS m_rule;
    int m_slot;
    /** Nodes that receive the tokens this node makes, in the order they were attached. */
    List<Node> m_children = new ArrayList<Node>(2);

    Node(HasLHS rule)
    {
        m_rule = rule;
        // Registering in the constructor makes the slot the creation order. The order is
        // topological only if a parent is always made before its children.
        m_slot = rule.addNode(this);
    }

    /**
     * This node's memory in the given engine, made on first use.
     */
    final Object memory(Rete engine)
    {
        Object[] memories = m_rule.getRuleData(engine).m_memories;
        Object m = memories[m_slot];
        // Made on first use and stored. A node whose newMemory returns null stores nothing and
        // gets null each time.
        if (m == null)
            memories[m_slot] = m = newMemory();
        return m;
    }

    Object newMemory()
    {
        return null;
    }

    void addChild(Node n)
    {
        // The order matters: emit activates children in attach order. NodeGroup relies on its
        // subnetwork being attached before the group node.
        m_children.add(n);
    }

    /**
     * A token made by the parent node.
     */
    void leftActivate(Token t, Rete engine) throws RLException
    {
    }

    /**
     * A token made by the parent node is being removed; the tokens made from it are gone already.
     */
    void parentTokenRemoved(Token t, Rete engine) throws RLException
    {
    }

    /**
     * A short code for the compilation trace.
     */
    abstract String traceCode();
}
