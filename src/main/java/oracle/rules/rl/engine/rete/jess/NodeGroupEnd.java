package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.exceptions.RLException;

/**
 * The end of the subnetwork of a nested group: reports the subnetwork's tokens, as they come and
 * go, to the group node.
 */
class NodeGroupEnd extends Node
{
    private NodeGroup m_group;

    NodeGroupEnd(HasLHS rule, NodeGroup group)
    {
        super(rule);
        m_group = group;
    }

    void leftActivate(Token t, Rete engine) throws RLException
    {
        // Every token reaching the end of the subnetwork is a result of the group.
        m_group.resultAdded(t, engine);
    }

    void parentTokenRemoved(Token t, Rete engine) throws RLException
    {
        // This node keeps no tokens. The removal of its parent's token is the removal of a result.
        m_group.resultRemoved(t, engine);
    }

    String traceCode()
    {
        return "+e";
    }
}
