package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.exceptions.RLException;

/**
 * A deftemplate connected with an RL class; its slot defaults hold the class's RL properties.
 */
public class RLDeftemplate extends Deftemplate
{
    /**
     * Stays null until setRLClass is called.
     */
    private RLClass m_rlClass;

    public RLDeftemplate(String name, String description, Deftemplate parent, Rete engine)
        throws RLException
    {
        super(name, description, parent, engine);
    }

    /**
     * Package-private and only assigned here. The template works without it until it is set.
     */
    void setRLClass(RLClass rlClass)
    {
        m_rlClass = rlClass;
    }
}
