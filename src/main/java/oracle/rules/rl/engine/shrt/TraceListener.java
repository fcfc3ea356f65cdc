package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.trace.ActivationOperation;
import oracle.rules.rl.trace.ActivationTrace;
import oracle.rules.rl.trace.DecisionTrace;
import oracle.rules.rl.trace.FactOperation;
import oracle.rules.rl.trace.FactTrace;
import oracle.rules.rl.trace.ResetTrace;
import oracle.rules.rl.trace.RuleCompilationTrace;
import oracle.rules.rl.trace.RuleTrace;
import oracle.rules.rl.trace.RulesetStackOperation;
import oracle.rules.rl.trace.RulesetStackTrace;
import oracle.rules.rl.trace.TraceEntry;

/**
 * The TraceListener collects engine events during decision execution
 * and converts them to a DecisionTrace  POJO representation.
 *
 */
public abstract class TraceListener extends JessListener implements Serializable {

	/**
	 * This is copied into each new DecisionTrace, so a change shows only once setTraceLevel or
	 * newTrace runs.
	 */
	private int traceLevel;

	/**
	 * Once this many events have been counted, further events in the current trace are dropped.
	 */
	private int traceLimit = 10000;

	/**
	 * This numbers rule firings within the current trace starting at 1, and newTrace resets it.
	 */
	private int fireSeq = 0;

	private int m_traceCnt = 0;

	private DecisionTrace m_decisionTrace;

    /**
     * Create a TraceListener with a default trace level of 0.
     */
    public TraceListener() {
        super(0);
        newTrace();
    }

    /**
     * Get the decision trace level
     * @return The trace level
     */
    public int getTraceLevel() {
        return traceLevel;
    }

    /**
     * Sets the decision trace level and starts a new decision trace with that level.
     * @param traceLevel The trace level to set
     */
    public void setTraceLevel(int traceLevel) {
        this.traceLevel = traceLevel;
        newTrace();
    }

    /**
     * Gets the maximum number of trace events that a decision trace can contain.
     * @return The maximum number of trace events that a decision trace can contain
     */
    public int getTraceLimit() {
        return traceLimit;
    }

    /**
     * Sets the maximum number of trace events that a decision trace can contain
     * @param traceLimit The maximum number of trace events that a decision trace can contain
     */
    public void setTraceLimit(int traceLimit) {
        // The limit applies from the next event. A limit at or below the current count stops
        // recording at once.
        this.traceLimit = traceLimit;
    }

    /**
     * Initializes the trace listener for another trace and sets the trace level
     */
    void newTrace() {
    	m_decisionTrace = new DecisionTrace();
    	m_decisionTrace.setLevel(traceLevel);
    	m_traceCnt = 0;
    	fireSeq = 0;
    }

    /**
     * Returns the trace-in-progress as a DecisionTrace object; The trace
     * is complete and ready to be sent to the
     * collector. The current forming trace in the listener is cleared,
     * ready to form a new trace.
     * @return A trace object ready to send to the trace consumer
     */
    DecisionTrace getTrace() {
    	// Returns the current trace and starts a fresh one, so each trace is handed out only once.
    	DecisionTrace t = m_decisionTrace;
        newTrace();
        return t;
    }

    /**
     * The eventHappened method, when registered as a listener onto the engine, will
     * collect Jess events of interest and store in the decision trace object
     */
    public void eventHappened(JessEvent event) {

    	// do not record this event if we have exceeded our limit
        if (m_traceCnt >= traceLimit) return;
    	// Events are counted before the type filter, so events that produce no entry still use up
    	// the limit.
    	m_traceCnt++;

        // Event data
        int type = event.getType();
        // The top bit marks a removal and the next bit marks a modification. Both are masked off
        // below to leave the base event type.
        boolean isRemove = (type & RT.EVENT_REMOVED) != 0;
        boolean isModify = (type & 0x40000000) != 0;
        RTCtx ctx = event.getContext();
        // This may be null when no rule is firing, and populateCore allows that.
        Activation activation = ctx.getRT().getThisActivation();

        // The type flags but the modification flags
        int eventType = type & ~RT.EVENT_FLAGS;

        // Capture the trace for the event types of interest
        switch (eventType) {
            case RT.EVENT_DEFRULE:
                RuleCompilationTrace rce = new RuleCompilationTrace();
                populateCore(rce, activation);
                populateRuleCompilationTrace(rce, event);
                m_decisionTrace.getTraceEntries().add(rce);
                break;

            case RT.EVENT_RESET:
                ResetTrace rs = new ResetTrace();
                populateCore(rs, activation);
                m_decisionTrace.getTraceEntries().add(rs);
                break;

            case RT.EVENT_FACT:
            	FactTrace ft = new FactTrace();
                populateCore(ft, activation);
                // If both flags are set, remove takes precedence over modify.
                if (isRemove) ft.setOperation(FactOperation.RETRACT);
                else if (isModify) ft.setOperation(FactOperation.MODIFY);
                else ft.setOperation(FactOperation.ASSERT);
                populateFactTrace(ft,event,ctx);
                m_decisionTrace.getTraceEntries().add(ft);
                break;

            case RT.EVENT_ACTIVATION:
                ActivationTrace act = new ActivationTrace();
                populateCore(act, activation);
                if (isRemove) act.setOperation(ActivationOperation.REMOVE);
                else act.setOperation(ActivationOperation.ADD);
                populateActivationTrace(act, event);
                m_decisionTrace.getTraceEntries().add(act);
                break;

            case RT.EVENT_FIRE:
                RuleTrace r = new RuleTrace();
                populateCore(r, activation);
                populateRuleTrace(r, event);

                // record the rule fire
                r.setSequenceNumber(++fireSeq);
                m_decisionTrace.getTraceEntries().add(r);
                break;

            case RT.EVENT_FOCUS: {
                RulesetStackTrace rst = new RulesetStackTrace();
                populateCore(rst, activation);
                rst.setRulesetName((String) event.getObject());

                if (isRemove) rst.setOperation(RulesetStackOperation.POP);
                else rst.setOperation(RulesetStackOperation.PUSH);

                // we will also record the contents of the ruleset stack
                rst.getRulesetStack().addAll(event.getContext().getRT().listFocusStack());
                m_decisionTrace.getTraceEntries().add(rst);

            }
            // An event of any other type adds no entry, but it has already counted toward the
            // limit.
            break;

		    // if the eventType isn't any of the above then we are not interested in it
		}
    }


    /**
     * Populates the core trace attributes. Implementor must call this method at the start of each specific entry type population so
     * that the core trace information is added to the entry type specific data as necessary.
     *
     * @param entry type entry to populate
     * @param a internal activation object containing the rule contributing the trace entry; it may be null
     */
    protected final void populateCore(TraceEntry entry, Activation a) {
        // The timestamp is taken when the entry is populated, in wall-clock milliseconds.
        entry.setTimestamp(System.currentTimeMillis());
        if(a != null)
            entry.setInRule(a.getFullRuleName());
    }

    // template methods
    public abstract void populateFactTrace(FactTrace entry, JessEvent event, RTCtx ctx);

    public abstract void populateActivationTrace(ActivationTrace entry, JessEvent event);

    public abstract void populateRuleTrace(RuleTrace entry, JessEvent event);

    public abstract void populateRuleCompilationTrace(RuleCompilationTrace entry, JessEvent event);


}
