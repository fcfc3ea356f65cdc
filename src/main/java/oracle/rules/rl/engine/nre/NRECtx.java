package oracle.rules.rl.engine.nre;

import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.RTCtx;

/**
 * Execution context of the NRE engine. Holds the current fact, fact tuple, logical tuple and modify/retract state.
 */
public class NRECtx extends RTCtx {
  private Fact m_fact;
  private FactTuple tuple;
  private boolean isModify;
  private boolean isRetract;
  /**
   * Special OG information set during certain evaluation operations which require an OG related context.
   */
  private WorkingMemory.OGInfo m_specOGInfo;
  FactTuple logicalTuple;

  @Override
  public RTCtx newInstance(RTCtx parent) {
    return new NRECtx((NRECtx) parent);
  }

  @Override
  public RTCtx newInstance(RT rt) {
    return new NRECtx((NRE) rt);
  }

  /**
   * Create a context with the given parent.
   * @param parent - context of the parent
   */
  NRECtx(NRECtx parent) {
    super(parent);
  }

  /**
   * Create the context for an NRE engine.
   * @param config - basic NRE object
   */
  NRECtx(NRE config) {
    super(config);
  }

  /**
   * Retrieve the fact for the context.
   * @return the current Fact for the context.
   */
  public final Fact getFact() {
    return m_fact;
  }

  /**
   * Set the fact of the context.
   * @param fact Fact matching the engine context.
   */
  final void setFact(Fact fact) {
    m_fact = fact;
  }

  /**
   * Return the fact tuple, falling back to the parent context when none is set here.
   * @return FactTuple fact tuple.
   */
  public FactTuple getFactTuple() {
    // A tuple set in this context overrides the parent's; a null here falls through the chain of
    // parents.
    return (tuple == null && m_parent != null) ? ((NRECtx) m_parent).getFactTuple(): tuple;
  }

  /**
   * Set the internal fact tuple.
   * @param tuple Fact tuple.
   */
  public void setFactTuple(FactTuple tuple) {
    this.tuple = tuple;
  }

  /**
   * Get Ogroup Information.
   * @return OGInfo for now.
   */
  public WorkingMemory.OGInfo getOGInfo() {
    return m_specOGInfo;
  }

  /**
   * Sets OGInfo.
   * @param ogInfo OGInfo object.
   */
  public void setOGInfo(WorkingMemory.OGInfo ogInfo) {
    m_specOGInfo = ogInfo;
  }

  /**
   * Gets the isModify field.
   * @return isModify
   */
  public boolean isModify() {
    return isModify;
  }

  /**
   * Sets the isModify field.
   * @param b
   */
  public void setModify(boolean b) {
    isModify = b;
  }

  /**
   * Gets the isRetract field.
   * @return isRetract
   */
  public boolean isRetract() {
    return isRetract;
  }

  /**
   * Sets the isRetract field.
   * @param b
   */
  public void setRetract(boolean b) {
    isRetract = b;
  }

  /**
   * Return the logical fact tuple, falling back to the parent context when none is set here.
   * @return FactTuple fact tuple.
   */
  FactTuple getLogicalTuple() {
    return (logicalTuple == null && m_parent != null) ? ((NRECtx) m_parent).getLogicalTuple(): logicalTuple;
    }

  /**
   * Set the internal logical fact tuple.
   * @param t Fact tuple.
   */
  void setLogicalTuple(FactTuple t) {
    logicalTuple = t;
  }
  
  /**
   * Clears the internal logical fact tuple.
   */
  void clearLogicalTuple() {
    // When nothing is set locally, the tuple was inherited, so it is cleared where it is actually
    // held in a parent.
    if(logicalTuple == null && m_parent != null) {
      ((NRECtx) m_parent).clearLogicalTuple();
    }
    logicalTuple = null;
  }

  /**
   * Returns the LogicalCE referenced by the engine context.
   * @return Returns the LogicalCE referenced by the engine context.
   */
  LogicalCE getLogicalCE() {
    // Only valid while an activation is firing; the current activation must be an NRE Activation.
    return ((Activation) ((NRE) this.getRT()).getThisActivation()).getRule().getLogicalCE();
  }

}
