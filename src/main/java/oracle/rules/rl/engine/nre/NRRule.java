package oracle.rules.rl.engine.nre;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.engine.RLRule;
import oracle.rules.rl.engine.RLRulegroup;
import oracle.rules.rl.engine.RLRuleset;
import oracle.rules.rl.engine.shrt.BreakException;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.exceptions.RLException;

/**
 * A rule in the NRRuleset network.
 */
public class NRRule extends RLRule {

  static class RuleData implements Serializable {
    /**
     * Transient: after deserialization this is null, and getFactList() rebuilds it from working
     * memory.
     */
    private transient List<List<Fact>> factLists;
    private Map<FactTuple, Activation> activations;
    
    /**
     * Map is:
     * Key: class of the fact object
     * Value: list of BitSets, each marking a set of signature slots to reevaluate
     */
    private Map<Object, List<BitSet>> rRefsForType = new HashMap<Object, List<BitSet>>();        // for retraction
    private Map<Object, List<BitSet>> amRefsForType = new HashMap<Object, List<BitSet>>();    // for assert or modify
  }
  
  /**
   * The signature of the rule is a list of elements, one per slot in the rule.
   * If the slot contains a fact pattern, the element contains information for
   * that pattern.
   */
  List<RLPattern> signature;

  /**
   * Map contains a FactTypeInfo object for each fact type that is a condition
   * of this rule.
   */
  Map<String, FactTypeInfo> allTypes;

  /**
   * Map of slot variables in the rule to be bound into the execution context
   * when the rule fires.
   */
  Map<String, SlotVariable> varsToBind;

  /**
   * Rule's top-level AndCE. May be null if the CEs were distributed down into
   * subrules.
   */
  AndCE andCE;
  
  /**
   * Set true if the rule's CEs have to be reset when the rule is reset.
   */
  private boolean mustResetCEs = false;
  
  /**
   * Rule's action Funcalls.
   */
  private Funcall actions[] = emptyActions;
  private static final Funcall emptyActions[] = new Funcall[0];
  
  /**
   * Class number of the generated code holding the rule's actions.
   */
  private int classNumber = -1;
  
  /**
   * Method number of the rule's actions within the generated code.
   */
  private int actionMethodNumber = -1;
    
  /**
   * Name of the ruleset containing the rule. Used for the full rule name and
   * to pop the ruleset when an action returns.
   */
  private String rulesetName;
  
  /**
   * If the original rule contains an ORs (or ors nested in NOTs or EXISTS), then
   * the rule is distributed into multiple subrules. Each subrule is a successor to
   * the primary rule. The primary rule now contains the declaration and signature
   * information. The subrules only contain the CEs of the rule.
   */
  private NRRule subrule;
  
  /**
   * Rule priority.
   */
  private int priority;
  
  /**
   * Rule autofocus attribute.
   */
  private boolean autoFocus;
  
  /**
   * Rule loop attribute.
   */
  private boolean loop = true;
  
  /**
   * Rule active attribute.
   */
  private boolean active = true;
  
  /**
   * Rule effective start date attribute.
   */
  private Calendar effectiveStartDate;

  /**
   * Rule effective end date attribute.
   */
  private Calendar effectiveEndDate;

  /**
   * Rule effective date form attribute: 1 compares date and time, 2 compares
   * dates only, 3 compares times of day only.
   */
  private int effectiveDateForm = 1;
  
  /**
   * This fair read-write lock guards the effective date fields. A setter holds this rule's write
   * lock while calling the subrule's setter, which takes the subrule's own lock. Locks are
   * therefore taken from the primary down the chain.
   */
  private final ReentrantReadWriteLock edfLock = new ReentrantReadWriteLock(true);
  private final Lock edfReadLock = edfLock.readLock();
  private final Lock edfWriteLock = edfLock.writeLock();

  /**
   * True if this rule contains a logical() CE. When the rule fires, the facts
   * matched by the logical() CE are recorded as the logical tuple.
   */
  private boolean hasLogical = false;

  /**
   * Index of this rule's RuleData in the node data of the RT.
   */
  private int dataIndex;
    
  /**
   * Constructor based on RLRule.
   * @param name
   * @param ruleset
   * @param rulegroup
   */
  NRRule(String name, NRRuleset ruleset, RLRulegroup rulegroup) {
    super(name, ruleset, rulegroup);

    signature = new ArrayList<RLPattern>();
    allTypes = new HashMap<String, FactTypeInfo>();
    varsToBind = new HashMap<String, SlotVariable>();
    rulesetName = ruleset.getName();
    andCE = new AndCE(this);
  }
  
  /**
   * Constructor to build a subrule from a source rule and a CE replacing the
   * rule's top-level AndCE. The subrule inherits most of its attributes from
   * the source rule.
   * 
   * @param rule
   * @param ce
   */
  private NRRule(NRRule rule, CE ce) {
    super(rule.getName(), (RLRuleset)rule.getRuleset(), rule.getRulegroup());
    rulesetName = rule.rulesetName;
    
    // The mutex'd rules are shared among all subrules.
    mutexRules = rule.mutexRules;

    // A subrule always has a top-level AndCE; any other CE is wrapped in a new one, made on the
    // source rule since this one has no signature yet.
    if (ce instanceof AndCE) {
      andCE = (AndCE)ce;
    } else {
      andCE = new AndCE(rule);
      andCE.ces.add(ce);
    }

    priority = rule.priority;
    autoFocus = rule.autoFocus;
    loop = rule.loop;
    active = rule.active;
    effectiveStartDate = rule.effectiveStartDate;
    effectiveEndDate = rule.effectiveEndDate;
    effectiveDateForm = rule.effectiveDateForm;
    // varsToBind and actions are shared by reference with the source rule. Later additions to the
    // varsToBind map are seen by every subrule. setActions() replaces the array, so subrules built
    // before that call keep the old array.
    varsToBind = rule.varsToBind;
    actions = rule.actions;
    mustResetCEs = rule.mustResetCEs;
    hasLogical = rule.hasLogical;

    // allTypes and signature are subsets of the source rule based on what types
    // and slots are mentioned in the CE subtree passed to the constructor. The
    // number of slots must match the source rule so CEs point to the right signature
    // elements. Enter nulls in the missing slots.
    final int size = rule.signature.size();
    // Pre-filling with nulls keeps the subrule signature as long as the source rule's. The slot
    // indexes held by the CEs stay valid, and set() in walkSubruleCEs can write at any index.
    signature = new ArrayList<RLPattern>(size);
    for (int i = 0; i < size; ++i) {
      signature.add(null);
    }

    allTypes = new HashMap<String, FactTypeInfo>(rule.allTypes.size());

    walkSubruleCEs(andCE, rule.signature, rule.allTypes);
  }
  
  /**
   * Walk the subrule CEs, fetch the slot signature information from the master
   * rule's signature list, and figure out which types are actually referenced;
   * we don't need to include the signature elements for other types.
   * @param ce
   * @param sourceSignature
   * @param sourceTypes
   */
  private void walkSubruleCEs(CE ce, List<RLPattern> sourceSignature, Map<String, FactTypeInfo> sourceTypes) {
    // The CE's slot range includes getEndIndex(). Each referenced slot copies the source pattern
    // and registers its type. Types used only by other OR branches stay out of this subrule's
    // allTypes.
    for (int ii = ce.getStartIndex(); ii <= ce.getEndIndex(); ++ii) {
      signature.set(ii,  sourceSignature.get(ii));
      final String factType = sourceSignature.get(ii).getTypeName();
      allTypes.put(factType, sourceTypes.get(factType));
    }
    for (CE subce : ce.getCEs()) {
      walkSubruleCEs(subce, sourceSignature, sourceTypes);
    }
  }

  /**
   * Initialize the rule data for this rule prior to normal operation.
   */
  void initRuleData(RT rt) {
    // The reserved index also serves as the rule number returned by getRuleNumber().
    dataIndex = rt.reserveNodeData();
    final RuleData rd = new RuleData();
    rt.putNodeData(dataIndex, rd);
  }
  
  /**
   * Name of the ruleset containing this rule.
   * @return
   */
  String getRulesetName() {
    return this.rulesetName;
  }
  
  /**
   * Full name of rule in ruleset.rulename format.
   * @return
   */
  String getFullName() {
    return rulesetName + "." + getName();
  }
  
  
  /**
   * Fetch the rule number, which is the index of the rule's data.
   * @return
   */
  int getRuleNumber() {
    return dataIndex;
  }
  
  /**
   * Fetch the rule data. If needed because of a reset or a rule modification, create it.
   * @return
   */
  private RuleData getRuleData(RT rt) {
    // A missing RuleData is recreated empty, which drops the cached fact lists, activations and
    // slot sets.
    RuleData rd = (RuleData)rt.getNodeData(dataIndex);
    if (rd == null) {
      rd = new RuleData();
      rt.putNodeData(dataIndex, rd);
    }
    return rd;
  }
  
  /**
   * Fetch the activation map in such a way as we insure it always has something
   * at this point in time.
   * @param rt
   * @return
   */
  private Map<FactTuple, Activation> getActivations(RT rt) {
    RuleData rd = getRuleData(rt);
    if (rd.activations == null) {
      rd.activations = new HashMap<FactTuple, Activation>();
    }
    return rd.activations;
  }

  /**
   * Fetch the list of set of facts (a List object) corresponding to index into
   * the rule's signature. This is the List of Facts in working memory for a particular
   * type; aggregate slots get no list. These lists are captured 
   * into the RuleData during the first request and used directly thereafter, as long as
   * the rule data persists.
   * @param index
   * @param rt
   * @return
   */
  List<Fact> getFactList(int index, RT rt) {
    RuleData rd = getRuleData(rt);
    if (rd.factLists == null) {
      rd.factLists = new ArrayList<List<Fact>>();
      WorkingMemory wm = ((NRE)rt).getWorkingMemory();
      final int size = signature.size();
      for (int ii = 0; ii < size; ++ii) {
        rd.factLists.add(null);
        final RLPattern pattern = signature.get(ii);
        if (pattern != null && !pattern.getTypeName().equals(AggregateFact.class.getName()))
          rd.factLists.set(ii, wm.getFactList(pattern.getTypeName()));
      }
    }
    // Aggregate slots hold null in this list. The lists are captured once per RuleData, and a new
    // RuleData captures them again.
    return rd.factLists.get(index);
  }
  
  /**
   * Indicate that the rule's CEs must be reset.
   * The ruleset that contains the rule is notified so it can reset just those rules.
   */
  void setMustResetCEs() {
    mustResetCEs = true;
    ((NRRuleset)getRuleset()).addRuleRequiringReset(this);
  }
  
  /**
   * Reset any structure after an NRE reset.
   * @param nre
   */
  void reset(NRE nre) {
    // The map is cleared under its own lock, like every other access to it. CEs are reset only
    // when flagged, and the subrule chain is reset recursively.
    final Map<FactTuple, Activation> activations = getActivations(nre);
    synchronized(activations) {
      if (!activations.isEmpty()) {
        activations.clear();
      }
    }
    if (mustResetCEs && andCE != null) andCE.reset(nre);
    if (subrule != null) subrule.reset(nre);
  }
  
  /**
   * High performance getter for priority attribute.
   * @return
   */
  int _getPriority() {
    return priority;
  }

  /**
   * Setter for priority attribute.
   * @param priority
   */
  void setPriority(int priority) {
    // Each setter recurses down the subrule chain, so every subrule keeps the primary's
    // attributes.
    this.priority = priority;
    if (subrule != null) subrule.setPriority(priority);
  }
  
  /**
   * High performance getter for autofocus attribute.
   * @return
   */
  boolean _isAutoFocus() {
    return autoFocus;
  }

  /**
   * Setter for autoFocus attribute.
   * @param autoFocus
   */
  public void setAutoFocus(boolean autoFocus) {
    this.autoFocus = autoFocus;
    if (subrule != null) subrule.setAutoFocus(autoFocus);
  }
  
  /**
   * High performance getter for loop attribute.
   * @return
   */
  boolean _isLoop() {
    return loop;
  }
  
  /**
   * Setter for loop attribute.
   * @param loop
   */
  public void setLoop(boolean loop) {
    this.loop = loop;
    if (subrule != null) subrule.setLoop(loop);
  }

  /**
   * High performance getter for active attribute.
   * @return
   */
  boolean _isActive() {
    return active;
  }
  
  /**
   * Setter for active attribute.
   * @param active
   */
  void _setActive(boolean active) {
    this.active = active;
    if (subrule != null) subrule._setActive(active);
  }
  
  /**
   * Effective start date getter.
   * @return
   */
  Calendar _getEffectiveStartDate() {
    edfReadLock.lock();
    try {
      return effectiveStartDate;
    }
    finally {
      edfReadLock.unlock();
    }
  }

  /**
   * Effective start date setter.
   */
  void _setEffectiveStartDate(Calendar effectiveStartDate) {
    edfWriteLock.lock();
    try {
      // conformDate() uses the current effectiveDateForm, so the form must be set before the
      // dates. Changing the form later does not reconform dates already stored. The Calendar
      // passed in is changed in place, and the same object is stored in every subrule.
      if (effectiveStartDate != null) conformDate(effectiveStartDate);
      this.effectiveStartDate = effectiveStartDate;
      if (subrule != null) subrule._setEffectiveStartDate(effectiveStartDate);
    }
    finally {
      edfWriteLock.unlock();
    }
  }

  /**
   * Effective end date getter.
   * @return
   */
  Calendar _getEffectiveEndDate() {
    edfReadLock.lock();
    try {
      return effectiveEndDate;
    }
    finally {
      edfReadLock.unlock();
    }
  }

  /**
   * Effective end date setter.
   */
  void _setEffectiveEndDate(Calendar effectiveEndDate) {
    edfWriteLock.lock();
    try {
      if (effectiveEndDate != null) conformDate(effectiveEndDate);
      this.effectiveEndDate = effectiveEndDate;
      if (subrule != null) subrule._setEffectiveEndDate(effectiveEndDate);
    }
    finally {
      edfWriteLock.unlock();
    }
  }

  /**
   * Effective date form getter.
   * @return
   */
  int _getEffectiveDateForm() {
    edfReadLock.lock();
    try {
      return effectiveDateForm;
    }
    finally {
      edfReadLock.unlock();
    }
  }

  /**
   * Effective date form setter.
   */
  void _setEffectiveDateForm(int effectiveDateForm) {
    edfWriteLock.lock();
    try {
      this.effectiveDateForm = effectiveDateForm;
      if (subrule != null) subrule._setEffectiveDateForm(effectiveDateForm);
    }
    finally {
      edfWriteLock.unlock();
    }
  }
  
  /**
   * Given a date, drop the time or the date portion as required by the
   * effective date form.
   * @param date
   */
  private void conformDate(Calendar date) {
    conformDate(date, effectiveDateForm);
  }

  /**
   * The same for a given form; the Rete engine's rules share it.
   */
  public static void conformDate(Calendar date, int effectiveDateForm) {
    // Form 2 zeroes the time of day, so 14:30:15.250 becomes midnight of the same day. Form 3
    // moves the day to 1 January 1970 and keeps the time of day, so only times of day are
    // compared.
    if (effectiveDateForm == 2) {
      date.set(Calendar.MILLISECOND, 0);
      date.set(Calendar.SECOND, 0);
      date.set(Calendar.MINUTE, 0);
      date.set(Calendar.HOUR_OF_DAY, 0);      
    }
    else if (effectiveDateForm == 3) {
      date.set(Calendar.DATE, 1);
      date.set(Calendar.MONTH, 0);
      date.set(Calendar.YEAR, 1970);
    }
  }
  
  /**
   * Determine whether or not the rule is effective at the date and time as defined
   * by the calendar object.
   * @param date
   */
  public boolean isEffective(Calendar date) {
    edfReadLock.lock();
    try {
      return isEffective(date, effectiveStartDate, effectiveEndDate, effectiveDateForm);
    }
    finally {
      edfReadLock.unlock();
    }
  }

  /**
   * The same for given dates and form; the Rete engine's rules share it.
   */
  public static boolean isEffective(Calendar date, Calendar effectiveStartDate,
                                    Calendar effectiveEndDate, int effectiveDateForm) {
    // With neither start nor end the rule is effective whatever the form.
    if (effectiveStartDate == null && effectiveEndDate == null) return true;
    switch(effectiveDateForm) {
      case 1:
      case 2:
        // Forms 1 and 2 use a half-open window: start is inclusive, end is exclusive, and a
        // missing bound leaves that side open.
        if ((effectiveStartDate == null || date.compareTo(effectiveStartDate) >= 0) &&
            (effectiveEndDate == null || date.compareTo(effectiveEndDate) < 0)) return true;
        break;
      case 3:
        // Cloned because conformDate() changes its argument; the caller's Calendar is left as it
        // was.
        date = (Calendar)date.clone();
        conformDate(date, effectiveDateForm);
        // At least one bound is set here. When start is not before end, the window wraps
        // midnight: with start 22:00 and end 06:00, 23:00 and 05:00 are effective and 12:00 is
        // not.
        if (effectiveEndDate == null) return date.compareTo(effectiveStartDate) >= 0;
        else if (effectiveStartDate == null) return date.compareTo(effectiveEndDate) < 0;
        else if (effectiveStartDate.compareTo(effectiveEndDate) < 0) {
          if (date.compareTo(effectiveStartDate) >= 0 &&
              date.compareTo(effectiveEndDate) < 0) return true;
        }
        else if (date.compareTo(effectiveStartDate) >= 0 || date.compareTo(effectiveEndDate) < 0) return true;
        break;
      default:
        // Any form other than 1, 2 or 3 makes the rule always effective.
        return true;
    }
    return false;
  }

  /**
   * Disable the activation of this rule and tuple of facts.
   * @param factTuple tuple of facts that identifies the instantiation(s) of the rule.
   * @param rt run-time context of the engine.
   */
  public void dud(FactTuple factTuple, RT rt) throws RLException {
    // This drops only the entry in this rule's map; it does not remove the activation from the
    // engine here.
    final Map<FactTuple, Activation> activations = getActivations((NRE)rt);
    synchronized(activations) {
      activations.remove(factTuple);
    }
  }
  
  /**
   * Remove all activations for this rule.
   * @param nre NRE engine in use
   */
  private void removeAllActivations(NRE nre) throws RLException {
    nre.removeActivationsOfRule(this);
  }
  
  /**
   * Fetch the andCE for this rule.
   * @return
   */
  AndCE getCE() {
    return andCE;
  }

  /**
   * Create a new list of rules that are mutually exclusive with this rule. If this
   * rule has any subrules, propagate the list to them, rather than having their own,
   * individual lists.
   */
  @Override
  protected void addMutexRule(RLRule rule) {
    // The set is created once and handed to every subrule in the chain, so later additions through
    // super.addMutexRule() are seen by all of them. Subrules copy mutexRules at construction, so a
    // set that already existed then is shared too.
    if (mutexRules == null) {
      mutexRules = new HashSet<RLRule>();
      if (subrule != null) {
        NRRule sr = subrule;
        do {
          sr.mutexRules = mutexRules;
          sr = sr.subrule;
        } while (sr != null);
      }
    }
    super.addMutexRule(rule);
  }

  /**
   * Realize mutual exclusion, if it has been specified, by removing the
   * activations of the mutually exclusive rules for the fired activation's
   * fact tuple.
   */
  @Override
  public void mutuallyExclude(oracle.rules.rl.engine.shrt.Activation activation, RT rt)
    throws RLException {
    if (mutexRules != null) excludeForThisRule(((Activation)activation).getFactTuple(), (NRE)rt);
  }

  /**
   * Remove conflicting activations of rules that are mutually exclusive
   * of this rule.
   * 
   * @param factTuple
   * @param nre
   */
  private void excludeForThisRule(FactTuple factTuple, NRE nre)
      throws RLException {
    for (RLRule rule : mutexRules) {
      ((NRRule)rule).excludeThisRule(factTuple, nre);
    }
  }
  
  /**
   * Remove this rule's activations for the fact tuple, including those of its subrules.
   * @param factTuple
   * @param nre
   */
  private void excludeThisRule(FactTuple factTuple, NRE nre) throws RLException {
    // A primary rule with subrules holds no activations of its own, so the subrules' maps are
    // searched instead.
    if (subrule == null) {
      final Map<FactTuple, Activation> activations = getActivations(nre);
      synchronized(activations) {
        removeActivationForFactTuple(factTuple, activations, nre);
      }
    }
    else {
      NRRule sr = subrule;
      do {
        final Map<FactTuple, Activation> activations = sr.getActivations(nre);
        synchronized(activations) {
          sr.removeActivationForFactTuple(factTuple, activations, nre);
        }
        sr = sr.subrule;
      } while (sr != null);
    }
  }

  /**
   * Get size of rule signature.
   * @return
   */
  public int getSignatureSize() {
    return signature.size();
  }
  
  /**
   * Get rule signature.
   * @return
   */
  public List<RLPattern> getSignature() {
    return signature;
  }
  
  /**
   * Add to the signature the slot pattern info associated with the slot. At 
   * the end we have a full signature for the rule of all of its slot patterns.
   * @param slotPatternInfo
   * @return slot number
   */
  public int addToSignature(RLPattern slotPatternInfo) {
    signature.add(slotPatternInfo);
    // The returned index is the slot number by which CEs refer to this pattern.
    return signature.size() - 1;
  }
  
  /**
   * Add a type to the type map, so we can gather information about it.
   * @param typeName
   * @param typeObject
   */
  public void addFactType(String typeName, Object typeObject) {
    // The first registration of a type name wins; later calls with the same name are ignored.
    FactTypeInfo fti = allTypes.get(typeName);
    if (fti == null) {
      fti = new FactTypeInfo(typeObject);
      allTypes.put(typeName, fti);
    }
  }
  
  /**
   * Get the FactTypeInfo associated with the named type.
   * @param typeName
   * @return
   */
  public FactTypeInfo getFactTypeInfo(String typeName) {
    return allTypes.get(typeName);
  }
    
  /**
   * Add a slot variable into the list.
   * @param sv
   */
  public void addSlotVariable(SlotVariable sv) {
    // The first slot variable with a given name wins; duplicates are ignored.
    if (!varsToBind.containsKey(sv.getName())) {
      varsToBind.put(sv.getName(), sv);
    }
  }

  /**
   * Set the action Funcalls.
   * @param actions
   */
  public void setActions(List<Funcall> actions) {
    // The actions are stored as an array for the indexed loop in fire().
    this.actions = actions.toArray(new Funcall[actions.size()]);
  }

  /**
   * Get the action funcalls.
   * @return actions
   */
  Funcall[] getActions() {
    return this.actions;
  }

  /**
   * Set actionMethodNumber attribute.
   * @param methodNumber
   */
  void setActionMethodNumber(int methodNumber) {
    this.actionMethodNumber = methodNumber;
  }

  /**
   * Set classNumber attribute.
   * @param classNumber
   */
  void setClassNumber(int classNumber) {
    this.classNumber = classNumber;
  }

  /**
   * After the rule is fully built, do any final canonicalization
   * and optimization.
   * @param engine
   * @throws RLException
   */
  void complete(NRE engine) throws RLException {
    // These exceptions aren't recoverable, so we wrap them in a
    // RuntimeException rather than use the RLException exception chain.
    try {
      // Order matters: optimize() walks the subrule chain that canonicalize() may create.
      canonicalize(engine);
      optimize();
    }
    catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Promote CEs and split the rule into subrules if ORs are present.
   * @param engine
   * @throws CloneNotSupportedException
   */
  void canonicalize(NRE engine) throws CloneNotSupportedException, RLException {
    // remove the noop CEs
    andCE.removeNoopCEs();
    // Do promotions, if any
    CE distributedCE = andCE.canonicalize(engine);
    // See if we need to split ORs into multiple rules
    if (distributedCE instanceof OrCE) {
      createSubrules((OrCE)distributedCE, engine);
    }
    else if (distributedCE != andCE) {
      // The AndCE object stays the rule's top-level CE; only its contents are replaced by the
      // single distributed CE.
      final List<CE> list = andCE.getCEs();
      list.clear();
      list.add(distributedCE);
    }
  }
  
  /**
   * Create subrules when an OR CE appears at the top-level of the rule.
   * Each OR subCE becomes the CE for a subrule. Each subrule inherits the
   * rest of the information from the this rule.
   * @param orCE OR at the top level of the rule
   */
  void createSubrules(OrCE orCE, NRE engine) throws CloneNotSupportedException, RLException {
    final List<CE> ce = orCE.ces;

    CE sr = ce.get(0);

    NRRule rule = this;
    for (int ii = 0; ii < ce.size(); ++ii) {
      // Every subrule is built from the primary rule (this), not from the previous subrule, and
      // linked after it. This gives a chain primary -> sub 1 -> sub 2, with one subrule and one
      // RuleData slot per OR branch.
      // Branches may share CEs; each subrule gets its own copy, whose CEs report to the subrule.
      CE branch = (CE)ce.get(ii).clone();
      rule.subrule = new NRRule(this, branch);
      rule.subrule.initRuleData(engine);
      rule.subrule.ownCEs(rule.subrule.andCE, engine);
      rule = rule.subrule;
    }
    
    // After splitting, the primary rule has no CEs and keeps only the declarations and signature.
    // Evaluation and fact events go to the subrules.
    this.andCE = null;
  }
  
  /**
   * Makes a subrule the rule of a cloned CE tree, so that the CEs remove the subrule's
   * activations, and gives each CE its own node data.
   */
  private void ownCEs(CE ce, NRE engine) {
    ce.rule = this;
    ce.completeClone(engine);
    for (CE sub : ce.getCEs()) ownCEs(sub, engine);
  }

  /**
   * Optimize the rule if need be.
   */
  private void optimize() {
    if (subrule == null) {
      optimizeRule();
    }
    else {
      NRRule sr = subrule;
      do {
        sr.optimizeRule();
        sr = sr.subrule;
      } while (sr != null);
    }    
  }
  
  /**
   * Optimize a specific rule, which could be the primary rule or a subrule.
   */
  private void optimizeRule() {
    // This is applied to each rule in the chain.
    if (andCE.ces.size() == 1 && andCE.ces.get(0) instanceof AndCE) {
      // Unwrap a top-level AndCE with single AndCE
      andCE = (AndCE)andCE.ces.get(0);
    }
  }


  /**
   * Remove the rule, and its subrules, from the network.
   */
  void removeRule(NRE nre) throws RLException {
    // commit any activations pending on the agenda.
    nre.commitActivations();
    
    // Now remove activations for this rule. Other rules' activations are not
    // affected.
    if (subrule == null) {
      nre.removeActivationsOfRule(this);
      nre.removeRuleFromWMLists(this);
    }
    else {
      NRRule sr = subrule;
      do {
        nre.removeActivationsOfRule(sr);
        nre.removeRuleFromWMLists(sr);
        sr = sr.subrule;
      } while (sr != null);
    }
  }
  
  /**
   * True once the rule has been evaluated.
   */
  private boolean evaluated = false;
  
  /**
   * Whether the rule has been evaluated.
   */
  public boolean isEvaluated() {
    return evaluated;
  }

  /**
   * Set whether the rule has been evaluated.
   */
  public void setEvaluated(boolean evaluated) {
    this.evaluated = evaluated;
  }
  
  /**
   * Evaluate the rule, or each of its subrules, and add the resulting activations.
   * Marks the rule and its subrules as evaluated.
   * 
   * @param ctx - NRECtx
   * @throws RLException
   */
  public void evaluate(NRECtx ctx) throws RLException {
    // Both the primary rule and each subrule are marked evaluated.
    evaluated = true;
    if (subrule == null) {
      evaluateRule(ctx);
    }
    else {
      NRRule sr = subrule;
      do {
        sr.evaluated = true;
        sr.evaluateRule(ctx);
        sr = sr.subrule;
      } while (sr != null);
    }    
  }

  private void evaluateRule(NRECtx ctx) throws RLException {
    List<FactTuple> varray = new ArrayList<FactTuple>();
    // Evaluation starts from one empty tuple sized to the whole signature. The CEs extend or
    // filter this list, and an empty result adds no activations.
    varray.add(new FactTuple(signature.size()));
    List<FactTuple> tuples = andCE.evaluate(ctx, varray);
    if (!tuples.isEmpty()) {
      addActivations(tuples, ctx);
    }
  }
  
  /**
   * Add a List or Collection of tuples as activations. Again, if the collection is a List, we 
   * avoid iterators.
   * @param tuples
   * @param ctx
   */
  private void addActivations(Collection<FactTuple> tuples, NRECtx ctx) throws RLException {
    final NRE rt = (NRE)ctx.getRT();
    final Map<FactTuple, Activation> activations = getActivations(rt);
    synchronized(activations) {
      if (tuples instanceof List) {
        final List<FactTuple> list = (List<FactTuple>)tuples;
        final int size = list.size();
        for (int ii = 0; ii < size; ++ii) {
          addActivation(list.get(ii), activations, rt); 
        }
      }
      else {
        for (FactTuple t : tuples) {
          addActivation(t, activations, rt);
        }
      }
    }
  }
  
  /**
   * Add a FactTuple as a rule activation object.
   * @param tuple
   * @param activations
   * @param nre
   * @throws RLException
   */
  private void addActivation(FactTuple tuple, Map<FactTuple, Activation> activations, NRE nre) throws RLException {
    tuple.setTimes(nre);
    // A previous activation for an equal tuple is removed from the map and from the engine first,
    // so each tuple has at most one activation.
    removeActivationForFactTuple(tuple, activations, nre);
    final Activation activation = new Activation(tuple, this);
    nre.addActivation(activation);
    activations.put(tuple, activation);
    if (activation.getRule().isAutoFocus()) {
      nre.autoFocusActivation();
    }
  }

  /**
   * Determines and returns the slot sets that would be affected by an add, modify, or 
   * retract of this fact based on the patterns in the rule.
   * 
   * The slots considered are the signature slots whose fact type matches the class of the
   * fact. For retracts, a slot is only considered if its type is used in an exists, not or
   * aggregate CE, or if the rule has a logical() CE.
   * 
   * One BitSet is returned for each nonempty subset of the considered slots. Each BitSet is
   * sized based on the size of the signature.
   *  
   * Since the set of BitSets depends only on the class of the fact, they are cached in a 
   * map keyed by object class.
   */
  private List<BitSet> patternRefs(Fact fact, boolean retract, RT rt) {
    // The RuleData holds these two references:
    //   Map of fact class -> BitSets for retraction
    //   Map of fact class -> BitSets for asserts and modifies
    Object obj = fact.getObject();
    // The cache key is the RL class for RL objects and the Java class otherwise. RL objects of
    // different RL classes therefore get separate entries even if they share one Java class.
    Object cls = obj instanceof RLObject ? ((RLObject)obj).getRLClass() : obj.getClass();
    List<BitSet> refs = null;
    RuleData rd = getRuleData(rt);
    if (retract) {
      if (rd.rRefsForType != null) refs = rd.rRefsForType.get(cls);
    }
    else {
      if (rd.amRefsForType != null) refs = rd.amRefsForType.get(cls);
    }
    
    // A cached list is reused for every later fact of the same class until the RuleData is
    // replaced. The slot scan below runs once per class and per event kind (retract, or assert and
    // modify).
    if (refs != null) return refs;
    
    List<Integer> indeces = new ArrayList<Integer>();    
    final int size = signature.size();
    for (int ii = 0; ii < size; ++ii) {
      RLPattern pattern = signature.get(ii);
      // Subrule signatures hold null for slots their CEs do not reference, and those slots never
      // match.
      if (pattern == null) continue;
      String typeName = pattern.getTypeName();
      FactTypeInfo fti = allTypes.get(typeName);
      Object typeCls = fti.getFactTypeClass();
      if (obj instanceof RLObject && typeCls instanceof RLClass) {
        if (((RLClass)typeCls).isAssignableFrom(((RLObject)obj).getRLClass())) {
          // On retract, a slot counts only if its type is under an exists, not or aggregate CE, or
          // if the rule has a logical() CE. Activations holding the retracted fact were already
          // removed in reevaluate().
          if (!retract || fti.isInExists() || fti.isInNot() || fti.isInAggregate() || hasLogical) {
            indeces.add(ii);
          }
        }
      }
      else if (typeCls instanceof Class<?>) {
        if (((Class<?>)typeCls).isAssignableFrom(obj.getClass())) {
          // An RL object tested against a slot whose type is a Java Class is matched by its Java
          // class.
          if (!retract || fti.isInExists() || fti.isInNot() || fti.isInAggregate() || hasLogical) {
            indeces.add(ii);
          }
        }
      }
    }

    // Now create one BitSet for every nonempty subset of the matching slots,
    // i.e. 2^n - 1 BitSets for n matching slots.
    int size1 = signature.size();
    // With n matching slots there are 2^n - 1 nonempty subsets, numbered 1 to limit. For n = 3 the
    // loop builds 7 BitSets, and each extra matching slot doubles the list and the reevaluation
    // work per fact.
    int limit = (1 << indeces.size()) - 1;
    List<BitSet> list = new ArrayList<BitSet>();
    for (int ii = 1; ii <= limit; ++ii) {
      BitSet set = new BitSet(size1);
      for (int jj = 0; jj < indeces.size(); ++jj) {
        // Bit jj of the subset number selects the jj-th matching slot. With matching slots 0, 2
        // and 4, subset 5 (binary 101) sets bits 0 and 4 of the BitSet.
        if ((ii & (1 << jj)) != 0) {
          set.set(indeces.get(jj).intValue());
        }
      }
      list.add(set);
    }

    if (retract) {
      if (rd.rRefsForType == null) rd.rRefsForType = new HashMap<Object, List<BitSet>>();
      rd.rRefsForType.put(cls, list);
    }
    else {
      if (rd.amRefsForType == null) rd.amRefsForType = new HashMap<Object, List<BitSet>>();
      rd.amRefsForType.put(cls, list);
    }
    
    return list;
  }
  
  /**
   * Returns true if the rule does not loop, the NRE is running in the current thread and
   * the current activation is of this rule or of another subrule of the same rule.
   * @param nre
   * @return
   */
  private boolean preventingSelfLooping(NRE nre) {
    // With loop off, facts changed by this rule's own firing on the engine's run thread add no
    // activations of it. Changes from other threads or from other rules' activations still do.
    if (!loop) {
      if (nre.getRunThread() == Thread.currentThread()) {
        final Activation activation = (Activation)nre.getThisActivation();
        if (activation  != null) {
          // A rule and all its subrules share one varsToBind map.
          if (activation.getRule().varsToBind == varsToBind) return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Called when a fact of a type referenced by this rule is asserted.
   * If this rule has subrules, dispatch the same event to the subrules.
   */
  public void assertFact(Fact fact, NRECtx ctx) throws RLException {
    if (subrule == null) {
      _assertFact(fact, ctx);
    }
    else {
      NRRule sr = subrule;
      do {
        sr._assertFact(fact, ctx);
        sr = sr.subrule;
      } while (sr != null);
    }    
  }

  /**
   * Perform a fact assertion for this rule by reevaluating it. The tuples enumerated
   * during the reevaluation are added to the agenda.
   * 
   * @param fact
   * @param ctx
   */
  private void _assertFact(Fact fact, NRECtx ctx) throws RLException {
    // The flags (retract, modify) are: assert false, false; retract true, false; modify false,
    // true.
    reevaluate(fact, false, false, ctx);
  }
 
  /**
   * Called when a fact of a type referenced by this rule is retracted.
   * If this rule has subrules, dispatch the same event to the subrules.
   */
  public void retractFact(Fact fact, NRECtx ctx) throws RLException {
    if (subrule == null) {
      _retractFact(fact, ctx);
    }
    else {
      NRRule sr = subrule;
      do {
        sr._retractFact(fact, ctx);
        sr = sr.subrule;
      } while (sr != null);
    }    
  }

  /**
   * Perform a fact retraction for this rule. The reevaluation removes the existing
   * activations containing the fact and adds new activations when possible.
   * @param fact
   * @param ctx
   * @throws RLException
   */
  private void _retractFact(Fact fact, NRECtx ctx) throws RLException {
    reevaluate(fact, true, false, ctx);
  }
  
  /**
   * Called when a fact of a type referenced by this rule is modified.
   * If this rule has subrules, dispatch the same event to the subrules.
   */
  public void modifyFact(Fact fact, NRECtx ctx) throws RLException {
    if (subrule == null) {
      _modifyFact(fact, ctx);
    }
    else {
      NRRule sr = subrule;
      do {
        sr._modifyFact(fact, ctx);
        sr = sr.subrule;
      } while (sr != null);
    }    
  }

  /**
   * Perform a fact modification for this rule by reevaluating it.
   * @param fact
   * @param ctx
   * @throws RLException
   */
  private void _modifyFact(Fact fact, NRECtx ctx) throws RLException {
    reevaluate(fact, false, true, ctx);
  }
  
  /**
   * Call the CE tree's reevaluate() function to recalculate the activations for the rule.
   * For retracts, the activations containing the fact are removed first. The slot sets
   * from patternRefs() limit the slots that need to be reevaluated.
   * 
   * @param fact
   * @param ctx
   * @throws RLException
   */
  private void reevaluate(Fact fact, boolean retract, boolean modify, NRECtx ctx) throws RLException {
    if (retract) {
      // Activations holding the retracted fact are removed before reevaluation, so any tuple that
      // still matches is added back as a new activation.
      removeActivationsForFact(fact, (NRE)ctx.getRT());
    }
    List<BitSet> refs = patternRefs(fact, retract, ctx.getRT());
    Collection<FactTuple> set;
    // A single slot set cannot produce duplicates, so no map is needed.
    if (refs.size() == 1) {
      set = reevalPatternRef(fact, refs.get(0), retract, modify, ctx);
    }
    else {
      // Several slot sets may produce the same tuple; keep each tuple once, in order.
      LinkedHashMap<FactTuple, FactTuple> activationMap = new LinkedHashMap<FactTuple, FactTuple>();
      final int size = refs.size();
      for (int ii = 0; ii < size; ++ii) {
        List<FactTuple> list = reevalPatternRef(fact, refs.get(ii), retract, modify, ctx);
        final int size1 = list.size();
        for (int jj = 0; jj < size1; ++jj) {
          FactTuple tuple = list.get(jj);
          activationMap.put(tuple, tuple);
        }
      }
      // values() keeps the tuples in first-insertion order.
      set = activationMap.values();
    }
    // Without loop, the rule's own changes take its activations away but add none.
    if (preventingSelfLooping((NRE)ctx.getRT())) {
      removeActivationsForFact(fact, (NRE)ctx.getRT());
    }
    else if (!set.isEmpty()) {
      addActivations(set, ctx);
    }
  }
  
  /**
   * Reevaluate for a single pattern reference.
   * @param fact
   * @param whichRule
   * @param retract
   * @param modify
   * @param ctx
   * @return
   * @throws RLException
   */
  private List<FactTuple> reevalPatternRef(Fact fact,  BitSet whichRule, boolean retract, boolean modify, NRECtx ctx) throws RLException {
    // The retract and modify flags are set on a pushed context so they do not reach the caller's
    // context; it is popped once andCE.reevaluate() returns.
    NRECtx ctx1 = (NRECtx)ctx.push();    
    ctx1.setRetract(retract);
    ctx1.setModify(modify);
    List<FactTuple> initialTuple = new ArrayList<FactTuple>();
    SpecialCaseTuples special = new SpecialCaseTuples();
    initialTuple.add(new FactTuple(signature.size()));
    List<FactTuple> tuples = andCE.reevaluate(fact, whichRule, ctx1, initialTuple, special);
    ctx1.pop();
    // Drop the tuples that start with a tuple which must not be reactivated.
    List<FactTuple> rtuples = special.getNoReactivateList();
    // A tuple is dropped when startsWith() is true for any entry of the no-reactivate list,
    // unless it holds the changed fact: then it is a new match.
    if (rtuples != null && rtuples.size() > 0 && tuples.size() > 0) {
      for (int ii = 0; ii < rtuples.size(); ++ii) {
        FactTuple rt = rtuples.get(ii);
        // The index advances only when nothing was removed, so the element shifted into position
        // jj is not skipped.
        for (int jj = 0; jj < tuples.size(); ) {
          FactTuple ft = tuples.get(jj);
          if (ft.startsWith(rt) && !ft.containsFact(fact)) {
            tuples.remove(jj);
          }
          else ++jj;
        }
      }
    }
    return tuples;
  }
  
  /**
   * Remove the activation for a given fact tuple.
   * @param tuple
   * @throws RLException
   */
  void removeActivationForFactTuple(FactTuple tuple, NRE nre) throws RLException {
    final Map<FactTuple, Activation> activations = getActivations(nre);
    synchronized(activations) {
      removeActivationForFactTuple(tuple, activations, nre);
    }
  }
  
  /**
   * Core function for removing activations based on their tuples. Called by removeActivationForFactTuple().
   * @param tuple
   * @param activations
   * @param nre
   * @throws RLException
   */
  private void removeActivationForFactTuple(FactTuple tuple, Map<FactTuple, Activation> activations, NRE nre)
  throws RLException {
    final Activation act = activations.remove(tuple);
    if (act  != null) {
      nre.removeActivation(act);
    }
  }

  /**
   * Find and remove activations that reference a given fact.
   * @param fact
   * @throws RLException
   */
  private void removeActivationsForFact(Fact fact, NRE nre) throws RLException {
    final Map<FactTuple, Activation> activations = getActivations(nre);
    synchronized(activations) {
      final List<FactTuple> removals = new ArrayList<FactTuple>();
      // Matches are collected first and removed afterwards, since removing from the map while
      // iterating its key set throws ConcurrentModificationException.
      for (FactTuple key : activations.keySet()) {
        FactTuple ft = key;
        if (ft.containsFact(fact)) {
          removals.add(ft);
        }
      }
      final int size = removals.size();
      for (int ii = 0; ii < size; ++ii) {
        removeActivationForFactTuple(removals.get(ii), activations, nre);
      }
    }
  }
  
  /**
   * Find and remove activations whose tuples start with a given partial tuple.
   * @param tuple
   * @throws RLException
   */
  void removeActivationsForPartialTuple(FactTuple tuple, NRE nre) throws RLException {
    final Map<FactTuple, Activation> activations = getActivations(nre);
    synchronized(activations) {
      final List<FactTuple> removals = new ArrayList<FactTuple>();
      // Same two-pass removal as in removeActivationsForFact().
      for (FactTuple key : activations.keySet()) {
        if (key.startsWith(tuple)) {
          removals.add(key);
        }
      }
      final int size = removals.size();
      for (int ii = 0; ii < size; ++ii) {
        removeActivationForFactTuple(removals.get(ii), activations, nre);
      }
    }
  }
  
  /**
   * Fire the rule's actions for the activation of the given fact tuple.
   * @param tuple
   * @param nre
   * @param ctx
   * @throws RLException
   */
  public void fire(FactTuple tuple, NRE nre, NRECtx ctx)
      throws RLException {
    // The fired tuple leaves the map before the actions run, so removals made during the actions
    // no longer find it.
    final Map<FactTuple, Activation> activations = getActivations(nre);
    synchronized(activations) {
      activations.remove(tuple);
    }
    NRECtx ctx1 = (NRECtx)ctx.push();
    ctx1.clearReturnValue();
    ctx1.setFactTuple(tuple);
    
    // Populate the current slot variable values into the context
    for (Iterator<?> vitr = varsToBind.values().iterator(); vitr.hasNext();) {
      final SlotVariable variable = (SlotVariable) vitr.next();
      // Each slot variable is resolved against ctx1, which now holds the fired tuple.
      ctx1.setVariable(variable.getName(), variable.getSlot().getBinding().resolveValue(ctx1));
    }

    // If there is a logical CE, create a fact tuple with just the facts matched by the logical CE.
    if (hasLogical) {
      // The logical tuple is taken from the leading slots of the fired tuple. With 2 patterns in
      // the logical CE, it holds the facts of slots 0 and 1.
      final int size = getLogicalCE().patternsInLogical();
      FactTuple logicalTuple = new FactTuple(size);
      for (int ii = 0; ii < size; ++ii) logicalTuple.setFact(ii, tuple.getFact(ii));
      ctx1.setLogicalTuple(logicalTuple);
    }
    
    try {
      // Use the generated code for the rule actions if there is any.
      GeneratedCode gcode = ((NRE)ctx1.getRT()).getGeneratedCode(classNumber);
      // When generated code exists for classNumber, it runs instead of the action Funcalls.
      if (gcode != null) {
        gcode.executeRuleActions(ctx1, actionMethodNumber);
        if (ctx1.returning()) {
          ctx1.clearReturnValue();
          nre.popRuleset(rulesetName);
        }
      }
      else {
        final Funcall[] fcs = actions;
        final int fcssize = fcs.length;
        for (int iii = 0; iii < fcssize; ++iii) {
          Funcall fb = fcs[iii];
          fb.execute(ctx1);
          if (ctx1.returning()) {
            // A return ends the actions: clear the return value and pop the
            // rule's ruleset.
            ctx1.clearReturnValue();
            nre.popRuleset(rulesetName);
            break;
          }
        }
      }
    }
    catch (BreakException e) {
      // Do nothing
    }
    finally {
      // This runs on every exit, including after a BreakException, which ends the actions without
      // an error.
      ctx1.setFactTuple(null);
      ctx1.clearLogicalTuple();
      ctx1.pop();
    }
  }

  void setHasLogical() {
    hasLogical = true;
  }
  
  LogicalCE getLogicalCE() {
    // The primary rule contains an AndCE containing the LogicalCE
    return (LogicalCE)andCE.getCEs().get(0);
  }
  
  NRRule getSubrule() {
    return subrule;
  }
  
  public void debugPrint(FactTuple structuralTuple, int ruleNumber, PrintWriter pw, String title) {
    pw.print(title);
    pw.print(" ");
    pw.print(ruleNumber);
    pw.print(" ");
    pw.print(rulesetName + "." + getName());
    pw.print(" ");
    pw.println(structuralTuple.factList());
    pw.flush();
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    toString(sb);
    return sb.toString();
  }
  
  /**
   * This recurses through the subrule chain; after splitting, the primary prints no conditions.
   */
  void toString(StringBuilder sb) {
    sb.append("rule ");
    sb.append(getFullName());
    sb.append('\n');
    if (andCE != null) {
      sb.append("if");
      sb.append('\n');
      andCE.toString(sb, 2);
    }
    if (subrule != null) {
      sb.append("  sub");
      subrule.toString(sb);
    }
  }

}
