/*
 * Abstract rule activation held on an agenda queue. It carries a priority, a sequence number and
 * its slot in the queue, while subclasses supply the rule's names, the auto-focus flag, firing and
 * discarding.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

public abstract class Activation
    implements Serializable
{

    /**
     * -1 means not in a queue; Agenda.removeActivation relies on this to decide whether a removal
     * only unstages a pending add.
     */
    protected int index;
    protected int priority;
    protected int m_seq;

    public Activation(int priority)
    {
        index = -1;
        this.priority = priority;
    }

    /**
     * Starts at -1 like the other constructor, then takes the given queue slot.
     */
    public Activation(int priority, int indexInQ)
    {
        index = -1;
        this.priority = priority;
        index = indexInQ;
    }

    public abstract Activation newInstance(RT rt, Activation FOS);

    public abstract String getFullRuleName();

    public abstract String getRuleset();

    public abstract void fire(RT rt, RTCtx m) throws RLException;

    public abstract void dud(RT rt)
        throws RLException;

    public int getPriority()
    {
        return priority;
    }

    public void setSequenceNumber(int seq)
    {
        m_seq = seq;
    }

    public abstract boolean isAutoFocus()
        throws RLException;

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }
}
