package oracle.rules.rl.engine.rete.jess;

import java.io.PrintWriter;

import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.exceptions.RLException;

/**
 * An activation: a rule together with a token that matches its whole left-hand side. Activations
 * compare by identity.
 */
public class Activation extends oracle.rules.rl.engine.shrt.Activation
{
    private Token m_token;
    private Defrule m_rule;

    Activation(Token token, Defrule rule, int priority)
    {
        super(priority);
        m_token = token;
        m_rule = rule;
    }

    /**
     * A copy sharing the token and rule, with the same priority and queue index.
     */
    Activation(Activation a)
    {
        // Priority, queue index and sequence number are carried over. Because activations compare
        // by identity, the copy is still not equal to the original.
        super(a.priority, a.index);
        m_token = a.m_token;
        m_rule = a.m_rule;
        m_seq = a.m_seq;
    }

    public oracle.rules.rl.engine.shrt.Activation newInstance(RT rt, oracle.rules.rl.engine.shrt.Activation original)
    {
        // The original must be an activation of this engine; any other subtype makes the cast
        // throw ClassCastException.
        return new Activation((Activation) original);
    }

    public Token getToken()
    {
        return m_token;
    }

    public Defrule getRule()
    {
        return m_rule;
    }

    public String getFullRuleName()
    {
        return m_rule.getDisplayName();
    }

    public String getRuleset()
    {
        return m_rule.getRuleset();
    }

    public void fire(RT rt, RTCtx ctx) throws RLException
    {
        // The engine must be a Rete and the context a Context, or the casts throw.
        m_rule.fire(this, (Rete) rt, (Context) ctx);
    }

    /**
     * The agenda drops the activation without firing it.
     */
    public void dud(RT rt) throws RLException
    {
        // Dropping still reports the activation as done, so the rule's match table stops mapping
        // its token to it.
        m_rule.activationDone(this, (Rete) rt);
    }

    public boolean isAutoFocus() throws RLException
    {
        return m_rule.getAutoFocus();
    }

    /**
     * Prints "title sequence ruleset.rule f-1, f-2".
     */
    public void debugPrint(PrintWriter out, String title)
    {
        out.print(title);
        out.print(" ");
        out.print(m_seq);
        out.print(" ");
        out.print(m_rule.getDisplayName());
        out.print(" ");
        // The fact list of the token is what the debug line shows after the rule name.
        out.println(m_token.factList());
        out.flush();
    }

    public String toString()
    {
        StringBuilder s = new StringBuilder(100);
        s.append("[Activation: ");
        s.append(m_rule.getDisplayName());
        s.append(" ");
        s.append(m_token.factList());
        s.append(" ; time=");
        s.append(m_token.getTime());
        s.append(" ; priority=");
        s.append(getPriority());
        s.append("]");
        return s.toString();
    }
}
