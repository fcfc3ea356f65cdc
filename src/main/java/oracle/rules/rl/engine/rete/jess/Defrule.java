package oracle.rules.rl.engine.rete.jess;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import oracle.rules.rl.engine.nre.NRRule;
import oracle.rules.rl.engine.rete.ReteRLRule;
import oracle.rules.rl.engine.shrt.BreakException;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

/**
 * A rule of the Rete engine: a left-hand side, actions, and the properties of the RL rule
 * (priority, auto-focus, no-loop, active flag, effective dates). Each full match of the left-hand
 * side makes an Activation. Subrules made for the alternatives of an "or" read their properties
 * and actions from the first rule of the chain.
 */
public class Defrule extends HasLHS
{
    private Object m_rlRule;
    /** The first rule of the chain; this rule itself unless it is a subrule. */
    private Defrule m_primary;

    private int m_salience;
    private boolean m_autoFocus;
    private boolean m_noLoop;
    private boolean m_active = true;
    private int m_effectiveDateForm = 1;
    private Calendar m_effectiveStartDate;
    private Calendar m_effectiveEndDate;
    private List<Funcall> m_actions = new ArrayList<Funcall>();

    public Defrule(String name, String docstring, Rete engine, ReteRLRule rlRule)
    {
        super(name, docstring);
        m_rlRule = rlRule;
        // A rule made by this constructor is its own primary; only the subrules made by
        // newAlternative point elsewhere.
        m_primary = this;
    }

    private Defrule(Defrule primary, int i)
    {
        super(primary.m_name + "&" + i, primary.m_docstring);
        m_rlRule = primary.m_rlRule;
        // A subrule shares the RL rule; its properties and actions are read from and written to
        // the primary.
        m_primary = primary;
    }

    HasLHS newAlternative(int i)
    {
        return new Defrule(this, i);
    }

    Defrule getPrimary()
    {
        return m_primary;
    }

    public void setLHS(Group lhs, Rete engine) throws RLException
    {
        setConditions(lhs);
    }

    Group getLHS()
    {
        return m_lhs;
    }

    public Object getRLRule()
    {
        return m_rlRule;
    }

    /**
     * The ruleset the rule belongs to.
     */
    public String getRuleset()
    {
        return getModule();
    }

    public void addAction(Funcall f)
    {
        // Actions always go to the primary's list, so an action added through a subrule is run by
        // every rule of the chain.
        m_primary.m_actions.add(f);
    }

    List<Funcall> getActions()
    {
        return m_primary.m_actions;
    }

    // properties, kept by the primary rule

    /**
     * The priority, evaluated once in the engine's global context.
     */
    public void setSalience(Value v, Rete engine) throws RLException
    {
        // The value is evaluated here, once. Activations take the salience current when they are
        // made, so a later call does not change activations already queued.
        m_primary.m_salience = v.intValue(engine.getGlobalContext());
    }

    public int getSalience(Rete engine)
    {
        return m_primary.m_salience;
    }

    public boolean getAutoFocus()
    {
        return m_primary.m_autoFocus;
    }

    public void setAutoFocus(boolean autoFocus)
    {
        m_primary.m_autoFocus = autoFocus;
    }

    public boolean isNoLoop()
    {
        return m_primary.m_noLoop;
    }

    public void setNoLoop(boolean noLoop)
    {
        m_primary.m_noLoop = noLoop;
    }

    public boolean isActive()
    {
        return m_primary.m_active;
    }

    /**
     * An inactive rule still gets activations, but the agenda drops them instead of firing them
     * (see isEffective).
     */
    public void setActive(boolean active, Rete engine) throws RLException
    {
        m_primary.m_active = active;
    }

    public int getEffectiveDateForm()
    {
        return m_primary.m_effectiveDateForm;
    }

    public void setEffectiveDateForm(int form, Rete engine) throws RLException
    {
        m_primary.m_effectiveDateForm = form;
    }

    public Calendar getEffectiveStartDate()
    {
        return m_primary.m_effectiveStartDate;
    }

    /**
     * The date is reduced to what the date form compares (see conform); it is changed in place.
     */
    public void setEffectiveStartDate(Calendar date, Rete engine) throws RLException
    {
        // The current date form decides what is kept, so the form must be set before the dates;
        // changing the form later does not re-conform stored dates. The caller's Calendar is
        // modified.
        if (date != null)
            conform(date);
        m_primary.m_effectiveStartDate = date;
    }

    public Calendar getEffectiveEndDate()
    {
        return m_primary.m_effectiveEndDate;
    }

    public void setEffectiveEndDate(Calendar date, Rete engine) throws RLException
    {
        if (date != null)
            conform(date);
        m_primary.m_effectiveEndDate = date;
    }

    /**
     * Form 1 compares date and time, form 2 the date only (the time of day is zeroed), form 3 the
     * time of day only (the date is set to 1 January 1970).
     */
    private void conform(Calendar date)
    {
        NRRule.conformDate(date, getEffectiveDateForm());
    }

    /**
     * True if the rule is active and the date lies in its effective period. Forms 1 and 2 use the
     * period from the start date (included) to the end date (excluded). Form 3 compares times of
     * day; a start not before the end makes a period across midnight.
     */
    public boolean isEffective(Calendar date)
    {
        return isActive() && NRRule.isEffective(date, getEffectiveStartDate(), getEffectiveEndDate(),
                                                 getEffectiveDateForm());
    }

    // activations

    /**
     * True while this rule (or one of its alternatives) fires on the calling thread.
     */
    private boolean isFiring(Rete engine)
    {
        // Only the engine's run thread can be firing this rule; a match raised on another thread
        // never counts as its own firing.
        if (engine.getRunThread() != Thread.currentThread())
            return false;
        oracle.rules.rl.engine.shrt.Activation a = engine.getThisActivation();
        // Primaries are compared, so the firing of any alternative counts as the firing of the
        // whole rule.
        return a instanceof Activation && ((Activation) a).getRule().m_primary == m_primary;
    }

    /**
     * A full match makes an activation, unless the rule does not loop and the match is caused by
     * its own firing.
     */
    void tokenMatched(Token t, Rete engine) throws RLException
    {
        RuleData d = getRuleData(engine);
        // A skipped match is neither recorded nor queued, so its later unmatch finds nothing to
        // remove.
        if (isNoLoop() && isFiring(engine))
            return;
        Activation a = new Activation(t, this, getSalience(engine));
        // The token is mapped to its activation so that tokenUnmatched and mutuallyExclude can
        // find it and take it off the agenda.
        d.m_matches.put(t, a);
        engine.addActivation(a);
    }

    void tokenUnmatched(Token t, Rete engine) throws RLException
    {
        RuleData d = getRuleData(engine);
        Object a = d.m_matches.remove(t);
        // Null when the match made no activation (no-loop) or the activation already left the
        // agenda.
        if (a != null)
            engine.removeActivation((Activation) a);
    }

    /**
     * The activation left the agenda to fire or be dropped.
     */
    void activationDone(Activation a, Rete engine)
    {
        synchronized (engine.getWorkingMemoryLock()) {
            Map<Token, Object> matches = getRuleData(engine).m_matches;
            // The entry is removed only while it still maps to this activation; a newer activation
            // for the same token stays.
            if (matches.get(a.getToken()) == a)
                matches.remove(a.getToken());
        }
    }

    /**
     * Runs the actions in a new context below the given one, with the variables of the
     * left-hand side set from the activation's token. The logical support node and token of the
     * context make the facts the actions assert depend on the match. A return ends the actions and
     * pops the rule's ruleset; a break just ends them.
     */
    void fire(Activation a, Rete engine, Context context) throws RLException
    {
        // The activation is marked done before the actions run, so a new match of the same token
        // during the actions gets its own entry, which this call does not remove.
        activationDone(a, engine);
        Context c = context.push();
        // A return value left over in the context would otherwise end the actions before the first
        // one finishes.
        c.clearReturnValue();
        c.setToken(a.getToken());
        if (getLogicalNode() != null)
            c.setLogicalSupportNode(getLogicalNode());
        // Variables are bound after the token and logical support node are set on the new context.
        bindVariables(a.getToken(), c);
        try {
            for (Funcall f : getActions()) {
                f.execute(c);
                if (c.returning()) {
                    c.clearReturnValue();
                    engine.popRuleset(getRuleset());
                    break;
                }
            }
        } catch (BreakException e) {
            // ends the actions
        }
    }

    /**
     * Removes this rule's activations whose token holds the same data facts as the given one;
     * called for the rules excluded by a rule of a mutually exclusive rulegroup that fired.
     */
    public void mutuallyExclude(Token t, Rete engine) throws RLException
    {
        synchronized (engine.getWorkingMemoryLock()) {
            for (HasLHS h = this; h != null; h = h.getNext()) {
                Map<Token, Object> matches = h.getRuleData(engine).m_matches;
                // The keys are copied because entries are removed inside the loop; iterating the
                // key set directly would throw ConcurrentModificationException.
                for (Token u : matches.keySet().toArray(new Token[0])) {
                    if (u.sameFacts(t))
                        engine.removeActivation((Activation) matches.remove(u));
                }
            }
        }
    }

    /**
     * Forgets what this rule and its subrules matched in the engine.
     */
    public void removeRuleData(Rete engine)
    {
        // Each alternative in the getNext chain keeps its own rule data, so each is cleared.
        for (HasLHS h = this; h != null; h = h.getNext())
            h.clearRuleData(engine);
    }
}
