package oracle.rules.rl.engine.shrt;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rules.rl.ObjectFilter;
import oracle.rules.rl.RLClass;
import oracle.rules.rl.RuleSession;
import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.engine.EngineConfig;
import oracle.rules.rl.engine.RLRuleset;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.MessageFactory;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.extensions.ClassFilter;
import oracle.rules.rl.extensions.CurrentDate;
import oracle.rules.rl.trace.DecisionTrace;

/**
 * The runtime both engines build on: NRE and Rete extend it. The subclass constructors create the
 * engine specific parts in the protected fields (global context, working memory, agenda, class
 * register, trace and watch listeners) and then call completeInit and reset; RT works through the
 * abstract WorkingMemory and Agenda only.
 * <p>
 * RT keeps what a session defines (user functions, globals, rulesets, the class register) and
 * what a session holds apart from its definitions (working memory, agenda, global variables,
 * node data, dates, watch and trace settings). A peer, made with the copy constructor, shares
 * the definitions with the runtime it copies and has its own state; completePeerInit finishes it.
 */
public class RT implements Serializable
{
  /*
   * Event codes handed to the listeners; the top bit of a code marks a removal and the next bit a
   * modification.
   */
  public static final int EVENT_DEFRULE = 1;
  public static final int EVENT_FIRE = 2;
  public static final int EVENT_ACTIVATION = 4;
  public static final int EVENT_FACT = 16;
  public static final int EVENT_RESET = 4096;
  public static final int EVENT_FOCUS = 0x100000;
  /**
   * This is the int sign bit, so every removal code is negative.
   */
  public static final int EVENT_REMOVED = 0x80000000;
  /**
   * The removal and modification bits together. broadcastEvent masks them off, so 0x80000004, a
   * removed activation, reaches the listeners of kind 4.
   */
  public static final int EVENT_FLAGS = 0xc0000000;

  /**
   * The event that each watch category (FACTS, RULES, ACTIVATIONS, COMPILATIONS, FOCUS, in the
   * order of WatchConstants) turns on.
   */
  private static final int[] WATCH_EVENTS =
    { EVENT_FACT, EVENT_FIRE, EVENT_ACTIVATION, EVENT_DEFRULE, EVENT_FOCUS };

  /**
   * The events a decision trace records: production level traces facts, firings, focus changes
   * and resets; development level adds activations and rule compilations.
   */
  private static final int TRACE_PRODUCTION_EVENTS = EVENT_FIRE | EVENT_FACT | EVENT_RESET | EVENT_FOCUS;
  /**
   * Development is a superset of production: production is 2|16|4096|0x100000, and development
   * adds 4 and 1.
   */
  private static final int TRACE_DEVELOPMENT_EVENTS =
    TRACE_PRODUCTION_EVENTS | EVENT_ACTIVATION | EVENT_DEFRULE;

  protected Agenda m_agenda;
  protected WorkingMemory m_workingMemory;
  protected ClassRegister m_classRegister;
  protected RTCtx m_globalContext;
  protected TraceListener m_dtListener;
  protected WatchListener m_watchListener;
  /**
   * The intrinsic functions of the engine kind, added by the subclass; they are looked up after
   * the user functions and before the shared intrinsics.
   */
  protected Map<String, Userfunction> m_depIntrinsics;
  protected ExceptionFactory m_xf;
  protected MessageFactory m_msgf;

  /**
   * Session and symbols are set again by the engine after deserialization.
   */
  private transient RuleSession m_rlSession;
  private transient Symbols m_rlSymbols;
  private transient PrintWriter m_outputWriter;
  private transient boolean m_firingRules;

  // Definitions, shared with peers
  private ValueFactory m_valueFactory;
  /**
   * A LinkedHashMap keeps functions in the order they were first added; replacing a function under
   * the same name keeps its place.
   */
  private Map<String, Userfunction> m_userFunctions;
  private Map<String, Defglobal> m_defglobals;
  private List<String> m_rulesets;

  // State of this session
  private String m_currentRuleset = "main";
  /**
   * Per-session data of the NRE condition nodes, indexed by the slot each node reserved. Peers
   * reserve slots past the ones of the runtime they copy, so the shared nodes keep their index.
   */
  private List<Object> m_nodeData = new ArrayList<Object>();
  /**
   * Per session: the copy constructor does not copy this map, so a peer starts with an empty
   * store.
   */
  private Map<String, Value> m_store = new HashMap<String, Value>();
  private CurrentDate m_currentDate = new CurrentDate();
  private Calendar m_effectiveDate;
  private boolean m_explicitEffectiveDate;
  private boolean m_matchCurrentDate;
  private boolean m_matchXLink;
  private boolean m_rulesetsOnStackOnce;
  private boolean m_suppressErrors;

  /**
   * Watch flags (RuleSession.WATCH_ bits), decision trace level and limit to apply once the
   * listeners exist; -1 leaves the listener's default.
   */
  private int m_initialWatch;
  private int m_initialTraceLevel = -1;
  private int m_initialTraceLimit = -1;

  /**
   * Creates the runtime of a session. The subclass then creates its parts and calls completeInit.
   */
  public RT(RuleSession session, Symbols symbols, EngineConfig config) throws RLException
  {
    m_rlSession = session;
    m_rlSymbols = symbols;
    // Messages and exceptions use the session's locale; each runtime, peers included, builds its
    // own factories.
    m_xf = new ExceptionFactory(session.getLocale());
    m_msgf = new MessageFactory(session.getLocale());
    m_valueFactory = new ValueFactory();
    m_userFunctions = new LinkedHashMap<String, Userfunction>();
    m_depIntrinsics = new HashMap<String, Userfunction>();
    m_defglobals = new LinkedHashMap<String, Defglobal>();
    m_rulesets = new ArrayList<String>();
    m_outputWriter = defaultOutputWriter();
    // Without a watch config m_initialWatch stays 0, so completeInit turns on no watch category.
    if (config.getWatchConfig() != null)
      m_initialWatch = config.getWatchConfig().intValue();
    m_initialTraceLevel = config.getTraceConfig();
    m_initialTraceLimit = config.getTraceLimit();
  }

  /**
   * Creates a peer of a runtime for another session: definitions are shared, the state starts
   * empty, and the watch and trace settings are taken over by completePeerInit.
   */
  public RT(RT peer, RuleSession session, Symbols symbols) throws RLException
  {
    m_rlSession = session;
    m_rlSymbols = symbols;
    m_xf = new ExceptionFactory(session.getLocale());
    m_msgf = new MessageFactory(session.getLocale());
    // These are shared by reference, so a function or global defined through either runtime is
    // seen by both. That is why every access to these maps locks them.
    m_valueFactory = peer.m_valueFactory;
    m_userFunctions = peer.m_userFunctions;
    m_depIntrinsics = peer.m_depIntrinsics;
    m_defglobals = peer.m_defglobals;
    m_classRegister = peer.m_classRegister;
    // The ruleset list is copied, not shared: a ruleset added later to one runtime is missing from
    // the other's list. The lock is the one addRuleset takes on the peer's list.
    synchronized (peer.m_rulesets)
    {
      m_rulesets = new ArrayList<String>(peer.m_rulesets);
    }
    m_currentRuleset = peer.m_currentRuleset;
    synchronized (peer.m_nodeData)
    {
      // Nulls fill the slots up to the peer's count. If the peer has 5 slots, the next
      // reserveNodeData here returns 5, and the shared nodes' indexes 0 to 4 read as empty here.
      m_nodeData.addAll(Collections.nCopies(peer.m_nodeData.size(), null));
    }
    m_rulesetsOnStackOnce = peer.m_rulesetsOnStackOnce;
    m_suppressErrors = peer.m_suppressErrors;
    m_matchCurrentDate = peer.m_matchCurrentDate;
    m_matchXLink = peer.m_matchXLink;
    // The peer's writer is not taken over; this runtime prints to System.out until a writer is
    // set.
    m_outputWriter = defaultOutputWriter();
  }

  private static PrintWriter defaultOutputWriter()
  {
    // Autoflush is on, so each println reaches System.out at once.
    return new PrintWriter(System.out, true);
  }

  /***************************
   ** Construction, peers, serialization
   **************************/

  /**
   * Called by the subclass constructor once its parts exist: applies the configured watch flags
   * and decision trace settings.
   */
  public void completeInit() throws RLException
  {
    // The order of the watch calls does not matter, since each one ORs its bits into the mask.
    int w = m_initialWatch;
    if ((w & RuleSession.WATCH_RULES) != 0)
      watch(WatchConstants.RULES);
    if ((w & RuleSession.WATCH_ACTIVATIONS) != 0)
      watch(WatchConstants.ACTIVATIONS);
    if ((w & RuleSession.WATCH_FACTS) != 0)
      watch(WatchConstants.FACTS);
    if ((w & RuleSession.WATCH_FOCUS) != 0)
      watch(WatchConstants.FOCUS);
    if ((w & RuleSession.WATCH_COMPILATIONS) != 0)
      watch(WatchConstants.COMPILATIONS);
    // A negative configured level or limit leaves the listener's default.
    if (m_initialTraceLevel >= 0)
      setDecisionTraceLevel(m_initialTraceLevel);
    if (m_initialTraceLimit >= 0)
      setDecisionTraceLimit(m_initialTraceLimit);
  }

  /**
   * Finishes a peer after both sessions exist: takes over the watch flags and the decision trace
   * settings of the runtime it was copied from. The subclass then resets it, which also sets the
   * global variables in the peer's own global context.
   */
  public void completePeerInit(RT peer) throws RLException
  {
    if (m_watchListener != null && peer.m_watchListener != null)
      m_watchListener.setEventMask(peer.m_watchListener.getEventMask());
    if (m_dtListener != null && peer.m_dtListener != null)
    {
      // Setting the level also sets the trace event mask and starts a new trace in this runtime.
      setDecisionTraceLevel(peer.getDecisionTraceLevel());
      setDecisionTraceLimit(peer.getDecisionTraceLimit());
    }
  }

  /**
   * Called at the end of the subclass's readObject: reconnects the working memory and restores
   * the default output writer. The engine sets the session and symbols afterwards.
   */
  public void completeDeserialization()
  {
    m_workingMemory.setEngine(this);
    // The writer is transient, so after deserialization it is null and falls back to System.out.
    if (m_outputWriter == null)
      m_outputWriter = defaultOutputWriter();
  }

  /**
   * Hook run by reset after working memory and agenda are cleared and before the global
   * variables are set again.
   */
  public void preResetGlobalsHook() throws RLException
  {
  }

  /**
   * Empties working memory and agenda, runs the reset hook, sets every global variable to its
   * initial value again and announces the reset. A current date that rules match is asserted
   * again.
   */
  public void reset() throws RLException
  {
    // The working memory lock is held for the whole reset, so no assert or retract can come
    // between clearing the facts and setting the globals again.
    synchronized (m_workingMemory.getWorkingMemoryLock())
    {
      m_workingMemory.reset();
      m_agenda.reset(this);
      preResetGlobalsHook();
      List<Defglobal> globals;
      synchronized (m_defglobals)
      {
        // Copied under the lock, so the initializers run without holding the defglobals lock, and
        // a change to the map meanwhile does not disturb the loop.
        globals = new ArrayList<Defglobal>(m_defglobals.values());
      }
      // Definition order applies: a global defined earlier already holds its new value when a
      // later initializer is resolved.
      for (Defglobal g : globals)
        m_globalContext.setVariable(g.getName(), g.getInitializationValue().resolveValue(m_globalContext));
      broadcastEvent(EVENT_RESET, this, m_globalContext);
      // The cleared working memory no longer holds the date fact, so it is asserted again here.
      checkCurrentDateFact(m_globalContext);
    }
  }

  public RuleSession getRLSession()
  {
    return m_rlSession;
  }

  public void setRLSession(RuleSession session)
  {
    m_rlSession = session;
  }

  public Symbols getRLSymbols()
  {
    return m_rlSymbols;
  }

  public void setRLSymbols(Symbols symbols)
  {
    m_rlSymbols = symbols;
  }

  public RTCtx getGlobalContext()
  {
    return m_globalContext;
  }

  public ExceptionFactory getExceptionFactory()
  {
    return m_xf;
  }

  public MessageFactory getMessageFactory()
  {
    return m_msgf;
  }

  public ValueFactory getValueFactory()
  {
    return m_valueFactory;
  }

  public ClassRegister getClassRegister()
  {
    return m_classRegister;
  }

  public PrintWriter getOutputWriter()
  {
    return m_outputWriter;
  }

  /**
   * A writer that is not a PrintWriter is wrapped in one; null leaves no writer, so println fails.
   */
  public void setOutputWriter(Writer w)
  {
    if (w == null || w instanceof PrintWriter)
      m_outputWriter = (PrintWriter)w;
    else
      m_outputWriter = new PrintWriter(w);
  }

  /***************************
   ** Classes and functions
   **************************/

  public Class findClass(String className) throws RLException
  {
    return m_classRegister.findClass(className, this);
  }

  /**
   * Declares a fact class through the class register.
   * @param hasFactClass false for an RL class
   */
  public void factclass(String className, String superClass, Set properties, boolean hasFactClass)
      throws RLException
  {
    m_classRegister.factclass(this, className, superClass, properties, hasFactClass, false);
  }

  /**
   * A function of the session replaces one of the same name.
   */
  public void addUserfunction(Userfunction f)
  {
    synchronized (m_userFunctions)
    {
      // A LinkedHashMap put of an existing name keeps the old position in getUserFunctions order.
      m_userFunctions.put(f.getName(), f);
    }
  }

  public void removeUserfunction(String name)
  {
    synchronized (m_userFunctions)
    {
      m_userFunctions.remove(name);
    }
  }

  /**
   * Looks in the session's functions, then the engine's intrinsics, then the shared intrinsics.
   * Null if there is no such function.
   */
  public Userfunction findUserfunction(String name)
  {
    Userfunction f;
    synchronized (m_userFunctions)
    {
      f = m_userFunctions.get(name);
    }
    // A session function shadows an intrinsic of the same name.
    if (f == null)
      f = m_depIntrinsics.get(name);
    if (f == null)
      f = Intrinsics.getIntrinsic(name);
    return f;
  }

  /**
   * The functions the session defined or bound to Java members, in the order they were added.
   */
  public Collection<Userfunction> getUserFunctions()
  {
    synchronized (m_userFunctions)
    {
      // A copy is returned, so the caller iterates without holding the lock.
      return new ArrayList<Userfunction>(m_userFunctions.values());
    }
  }

  /*
   * The get...FunctionName methods bind a Java or RL class member to a function, once, and return
   * the name to call it by. The names cannot clash with RL function names.
   */

  public String getMethodFunctionName(String className, String methodName, Class[] argTypes)
      throws RLException
  {
    // For a method bar(int, String) of Foo this gives "method:Foo.bar(int,java.lang.String)"; the
    // prefix and the colon keep it apart from RL function names.
    String name = "method:" + className + "." + methodName + signature(argTypes);
    synchronized (m_userFunctions)
    {
      // An existing binding of the same kind is reused; a missing entry, or another kind under
      // that name, is replaced. findClass runs while the lock is held.
      if (!(m_userFunctions.get(name) instanceof MethodFunction))
        m_userFunctions.put(name, new MethodFunction(name, findClass(className), methodName, argTypes, this));
    }
    return name;
  }

  public String getConstructorFunctionName(String className, Class[] argTypes) throws RLException
  {
    String name = "new:" + className + signature(argTypes);
    synchronized (m_userFunctions)
    {
      if (!(m_userFunctions.get(name) instanceof ConstructorFunction))
        m_userFunctions.put(name, new ConstructorFunction(name, findClass(className), argTypes, this));
    }
    return name;
  }

  public String getFieldFunctionName(String className, String fieldName, boolean isGet)
      throws RLException
  {
    // For a field x of Foo this gives "field-get:Foo.x" or "field-set:Foo.x".
    String name = (isGet ? "field-get:" : "field-set:") + className + "." + fieldName;
    synchronized (m_userFunctions)
    {
      if (!(m_userFunctions.get(name) instanceof FieldFunction))
        m_userFunctions.put(name, new FieldFunction(name, findClass(className), fieldName, isGet, this));
    }
    return name;
  }

  public String getJavaPropertyFunctionName(String className, String propertyName, boolean isGet)
      throws RLException
  {
    String name = (isGet ? "property-get:" : "property-set:") + className + "." + propertyName;
    synchronized (m_userFunctions)
    {
      if (!(m_userFunctions.get(name) instanceof JavaPropertyFunction))
        m_userFunctions.put(name,
            new JavaPropertyFunction(name, findClass(className), propertyName, isGet, this));
    }
    return name;
  }

  /**
   * The function is made again when the RL class was redefined since it was bound.
   */
  public String getRLPropertyFunctionName(String className, String propertyName, boolean isGet)
      throws RLException
  {
    String name = (isGet ? "rlproperty-get:" : "rlproperty-set:") + className + "." + propertyName;
    RLClass rlc = RLClass.forName(className, m_rlSession);
    synchronized (m_userFunctions)
    {
      Userfunction f = m_userFunctions.get(name);
      // Identity comparison: a redefined RL class is a different RLClass object, so the old
      // binding is replaced.
      if (!(f instanceof RLPropertyFunction) || ((RLPropertyFunction)f).getContainingClass() != rlc)
        m_userFunctions.put(name, new RLPropertyFunction(name, rlc, propertyName, isGet, this));
    }
    return name;
  }

  private static String signature(Class[] argTypes)
  {
    StringBuilder sb = new StringBuilder("(");
    // Null argTypes gives "()", the same as an empty array, so both name the same no-argument
    // binding.
    for (int i = 0; argTypes != null && i < argTypes.length; i++)
    {
      if (i > 0)
        sb.append(',');
      sb.append(argTypes[i].getName());
    }
    return sb.append(')').toString();
  }

  /**
   * Defines global variables and sets each to its initial value, resolved in the global context.
   */
  public void addDefglobals(List<Defglobal> globals) throws RLException
  {
    for (Defglobal g : globals)
    {
      synchronized (m_defglobals)
      {
        m_defglobals.put(g.getName(), g);
      }
      // Each global is set right after it is defined. If an initializer throws, that global stays
      // defined but unset, and the later globals in the list are never added.
      m_globalContext.setVariable(g.getName(), g.getInitializationValue().resolveValue(m_globalContext));
    }
  }

  /**
   * Keeps a value under a name (store); storing the null value removes the name. Returns the
   * value stored before, or the null value.
   */
  public Value store(String name, Value value)
  {
    Value old;
    synchronized (m_store)
    {
      // The map never holds the null value, so fetch cannot tell a removed name from one that was
      // never stored.
      old = value.isNull() ? m_store.remove(name) : m_store.put(name, value);
    }
    // Both a new name and a removed one give the null value, never Java null.
    return old == null ? Funcall.NULL : old;
  }

  /**
   * The value stored under the name, or the null value.
   */
  public Value fetch(String name)
  {
    Value v;
    synchronized (m_store)
    {
      v = m_store.get(name);
    }
    return v == null ? Funcall.NULL : v;
  }

  /***************************
   ** Facts
   **************************/

  public Object getWorkingMemoryLock()
  {
    return m_workingMemory.getWorkingMemoryLock();
  }

  public Value assertObject(Object object, RTCtx ctx) throws RLException
  {
    return m_workingMemory.assertObject(object, ctx);
  }

  public void assertObjectGraph(Object object) throws RLException
  {
    m_workingMemory.assertObjectGraph(object, m_globalContext);
  }

  public void assertObjectGraph(String name, Object object) throws RLException
  {
    m_workingMemory.assertObjectGraph(name, object, m_globalContext);
  }

  /**
   * Retracts the object, or the graph it was asserted with, and returns its fact, if any.
   */
  public Fact undefinstance(Object object) throws RLException
  {
    return m_workingMemory.undefinstance(object);
  }

  /**
   * Same as undefinstance.
   */
  public Object remove(Object object) throws RLException
  {
    // Returns the retracted fact, typed as Object.
    return m_workingMemory.undefinstance(object);
  }

  public void retractObject(Object object) throws RLException
  {
    m_workingMemory.retractObject(object);
  }

  public void retractTree(Object object) throws RLException
  {
    m_workingMemory.retractTree(object);
  }

  public boolean modifyObject(Object object, List slotValuePairs, RTCtx ctx) throws RLException
  {
    return m_workingMemory.modifyObject(object, slotValuePairs, ctx);
  }

  public void treatAsModified(Object object, List slotValuePairs, RTCtx ctx) throws RLException
  {
    m_workingMemory.treatAsModified(object, slotValuePairs, ctx);
  }

  public Iterator listFacts()
  {
    return m_workingMemory.listFacts();
  }

  /**
   * The objects asserted as facts.
   */
  public Iterator listDefinstances()
  {
    return m_workingMemory.listDefinstances().iterator();
  }

  public Iterator getObjects(ObjectFilter filter)
  {
    return m_workingMemory.listDefinstances(filter).iterator();
  }

  public List getObjectList(ClassFilter filter)
  {
    return m_workingMemory.listDefinstances(filter);
  }

  /**
   * The fact id of an asserted object, or -1 if the object is not a fact.
   */
  public int getFactId(Object object)
  {
    Fact f = m_workingMemory.getFact(object);
    // -1 marks an object that is not a fact, since ids are only read from facts.
    return f == null ? -1 : f.getFactId();
  }

  /**
   * The object of the fact with the id, or null.
   */
  public Object getObject(int factId)
  {
    return m_workingMemory.getObject(factId);
  }

  public int getTime()
  {
    return m_workingMemory.getTime();
  }

  public boolean isMatchXLink()
  {
    return m_matchXLink;
  }

  public void setMatchXLink(boolean match)
  {
    m_matchXLink = match;
  }

  /**
   * Set when a rule matches the current date: the CurrentDate object is then kept in working
   * memory as a fact, asserted before the next run and modified whenever the date changes.
   */
  public void setMatchCurrentDate(boolean match)
  {
    m_matchCurrentDate = match;
  }

  /***************************
   ** Dates
   **************************/

  public CurrentDate getCurrentDate()
  {
    return m_currentDate;
  }

  /**
   * Sets the current date explicitly; it may only move forward.
   */
  public void setCurrentDate(Calendar date, RTCtx ctx) throws RLException
  {
    // The old date is read first, so currentDateChanged can tell whether the date actually moved.
    Calendar before = m_currentDate.getDate();
    m_currentDate.explicitDate(date, m_xf);
    currentDateChanged(before, ctx);
  }

  /**
   * Sets the implicit current date, as every run does while no date was set explicitly.
   */
  public void internalSetCurrentDate(GregorianCalendar date) throws RLException
  {
    Calendar before = m_currentDate.getDate();
    m_currentDate.setDate(date);
    currentDateChanged(before, m_globalContext);
  }

  private void currentDateChanged(Calendar before, RTCtx ctx) throws RLException
  {
    // There is no date fact while no rule matches the date or no date is set yet.
    if (!m_matchCurrentDate || m_currentDate.getDate() == null)
      return;
    // The first change asserts the fact. Later changes only modify it when the date differs, so
    // setting the same date twice re-evaluates nothing.
    if (m_workingMemory.getFact(m_currentDate) == null)
    {
      assertObject(m_currentDate, ctx);
    }
    else if (!m_currentDate.getDate().equals(before))
    {
      List<PNV> changed = new ArrayList<PNV>(2);
      // The values are null because only the property names matter for treat-as-modified.
      changed.add(new PNV("date", null));
      changed.add(new PNV("explicit", null));
      treatAsModified(m_currentDate, changed, ctx);
    }
  }

  /**
   * Asserts the current date when rules match it, it has a date and it is not a fact yet.
   */
  private void checkCurrentDateFact(RTCtx ctx) throws RLException
  {
    if (m_matchCurrentDate && m_currentDate.getDate() != null
        && m_workingMemory.getFact(m_currentDate) == null)
      assertObject(m_currentDate, ctx);
  }

  /**
   * The effective date; until one is set, the current date.
   */
  public Calendar getEffectiveDate()
  {
    Calendar date = m_effectiveDate;
    // A copy is returned, so a caller cannot change the stored effective date.
    return date != null ? (Calendar)date.clone() : m_currentDate.getDate();
  }

  public Calendar getEffectiveDate(RTCtx ctx)
  {
    return getEffectiveDate();
  }

  /**
   * Sets the effective date explicitly; null makes it implicit again, so each run sets it to the
   * time the run starts.
   */
  public void setEffectiveDate(Calendar date, RTCtx ctx) throws RLException
  {
    if (date == null)
    {
      m_explicitEffectiveDate = false;
      m_effectiveDate = null;
    }
    else
    {
      // Cloned, so later changes to the caller's calendar do not move the effective date.
      m_effectiveDate = (Calendar)date.clone();
      m_explicitEffectiveDate = true;
    }
  }

  public void internalSetEffectiveDate(GregorianCalendar date)
  {
    // Unlike setEffectiveDate, this stores the calendar itself and leaves the explicit flag
    // unchanged.
    m_effectiveDate = date;
  }

  public Calendar internalGetEffectiveDate()
  {
    return m_effectiveDate;
  }

  public boolean isExplicitEffectiveDate()
  {
    return m_explicitEffectiveDate;
  }

  /***************************
   ** Agenda and rulesets
   **************************/

  public Object getActivationSemaphore()
  {
    return m_agenda.getActivationSemaphore();
  }

  /**
   * Announces the activation and hands it to the agenda; it is queued at the next commit.
   */
  public void addActivation(Activation a) throws RLException
  {
    // Listeners see the activation before the agenda takes it; on removal they see it afterwards.
    broadcastEvent(EVENT_ACTIVATION, a, m_globalContext);
    m_agenda.addActivation(a);
  }

  public void removeActivation(Activation a) throws RLException
  {
    m_agenda.removeActivation(a);
    // The combined code is 0x80000004, which broadcastEvent masks to 4, so activation watchers
    // also see removals.
    broadcastEvent(EVENT_REMOVED | EVENT_ACTIVATION, a, m_globalContext);
  }

  public void commitActivations() throws RLException
  {
    m_agenda.commitActivations(this);
  }

  public boolean activationsExist()
  {
    return m_agenda.activationsExist();
  }

  public Activation getThisActivation()
  {
    return m_agenda.getThisActivation();
  }

  public Thread getRunThread()
  {
    return m_agenda.getRunThread();
  }

  public Strategy getStrategy()
  {
    return m_agenda.getStrategy();
  }

  /**
   * Reorders every ruleset's activations by the strategy.
   */
  public void setStrategy(Strategy strategy) throws RLException
  {
    m_agenda.setStrategy(strategy, this);
  }

  /**
   * Adds a ruleset with an empty agenda; a known name is left as it is.
   */
  public void addRuleset(String name) throws RLException
  {
    synchronized (m_rulesets)
    {
      // The check and the add share one lock, so a name is never listed twice; the agenda is
      // created outside the lock.
      if (m_rulesets.contains(name))
        return;
      m_rulesets.add(name);
    }
    m_agenda.createRulesetAgenda(name);
  }

  /**
   * Throws if no ruleset has the name.
   */
  public void verifyRuleset(String name) throws RLException
  {
    synchronized (m_rulesets)
    {
      if (!m_rulesets.contains(name))
        throw m_xf.createUndefinedRulesetException(name);
    }
  }

  /**
   * The ruleset names, in the order they were added.
   */
  public Iterator listRulesets()
  {
    synchronized (m_rulesets)
    {
      return new ArrayList<String>(m_rulesets).iterator();
    }
  }

  /**
   * The ruleset that new definitions go to.
   */
  public String getCurrentRuleset()
  {
    return m_currentRuleset;
  }

  public void setCurrentRuleset(String name) throws RLException
  {
    verifyRuleset(name);
    m_currentRuleset = name;
  }

  /**
   * Removes a rule from its ruleset; the engine has already removed its activations and data.
   */
  public void clearRule(String ruleset, String name) throws RLException
  {
    RLRuleset rs = (RLRuleset)m_rlSession.getRuleset(ruleset);
    if (rs == null)
      throw m_xf.createUndefinedRulesetException(ruleset);
    rs.removeRule(name);
  }

  /**
   * The activations of the ruleset in firing order.
   */
  public Iterator listActivations(String ruleset) throws RLException
  {
    return m_agenda.listActivations(this, ruleset);
  }

  /**
   * The ruleset stack, top first.
   */
  public ArrayList listFocusStack()
  {
    return m_agenda.listFocusStack();
  }

  /**
   * Pushes the ruleset unless it is already on top. With rulesets on the stack once, an earlier
   * place of the ruleset further down is removed first.
   */
  public void pushRuleset(String ruleset) throws RLException
  {
    // The focus stack lock covers both the removal scan and the push, so they act as one step.
    synchronized (m_agenda.m_focusStack)
    {
      if (m_rulesetsOnStackOnce)
      {
        Agenda.FocusStack<String> stack = m_agenda.m_focusStack;
        // Index size - 1 is not scanned. Walking down from the end keeps the indexes of entries
        // not yet visited valid after a remove.
        for (int i = stack.size() - 2; i >= 0; i--)
        {
          if (stack.get(i).equals(ruleset))
            stack.remove(i);
        }
      }
      m_agenda.pushRuleset(ruleset, this);
    }
  }

  /**
   * Pops the top ruleset if it is the given one, or any top ruleset for null; returns the popped
   * name, or the argument if nothing was popped. Throws on an empty stack.
   */
  public String popRuleset(String ruleset) throws RLException
  {
    return m_agenda.popRuleset(this, ruleset);
  }

  public void clearRulesetStack()
  {
    m_agenda.clearRulesetStack(this);
  }

  public boolean isRulesetsOnStackOnce()
  {
    return m_rulesetsOnStackOnce;
  }

  public void setRulesetsOnStackOnce(boolean once)
  {
    m_rulesetsOnStackOnce = once;
  }

  /**
   * Fires rules until the ruleset stack is empty or halt is called; "main" is put at the bottom
   * of the stack first. Returns the number of rules fired.
   */
  public int run(RTCtx ctx) throws RLException
  {
    // Every run first asserts the current date when rules match it and it is not a fact yet, as
    // after a reset without a date.
    checkCurrentDateFact(ctx);
    return m_agenda.run(this, ctx);
  }

  /**
   * Pushes the ruleset, if not null, and fires rules until the stack is empty.
   */
  public int run(String ruleset, RTCtx ctx) throws RLException
  {
    checkCurrentDateFact(ctx);
    return m_agenda.run(ruleset, this, ctx);
  }

  /**
   * Fires at most limit rules.
   */
  public int run(int limit, RTCtx ctx) throws RLException
  {
    checkCurrentDateFact(ctx);
    return m_agenda.run(limit, this, ctx);
  }

  public int run(int limit, String ruleset, RTCtx ctx) throws RLException
  {
    checkCurrentDateFact(ctx);
    return m_agenda.run(limit, ruleset, this, ctx);
  }

  /**
   * Fires at most limit rules; with throwOnLimit, reaching the limit is an error.
   */
  public int run(int limit, boolean throwOnLimit, RTCtx ctx) throws RLException
  {
    checkCurrentDateFact(ctx);
    return m_agenda.run(limit, throwOnLimit, this, ctx);
  }

  public int run(int limit, String ruleset, boolean throwOnLimit, RTCtx ctx) throws RLException
  {
    checkCurrentDateFact(ctx);
    return m_agenda.run(limit, ruleset, throwOnLimit, this, ctx);
  }

  /**
   * Fires rules, waiting for new activations when none are left, until halt is called.
   */
  public int runUntilHalt(RTCtx ctx) throws RLException
  {
    checkCurrentDateFact(ctx);
    return m_agenda.runUntilHalt(this, ctx);
  }

  public int runUntilHalt(String ruleset, RTCtx ctx) throws RLException
  {
    checkCurrentDateFact(ctx);
    return m_agenda.runUntilHalt(ruleset, this, ctx);
  }

  /**
   * Stops the run after the rule firing now.
   */
  public void halt()
  {
    m_agenda.halt();
  }

  public boolean isFiringRules()
  {
    return m_firingRules;
  }

  public void setFiringRules(boolean firing)
  {
    m_firingRules = firing;
  }

  public boolean suppressErrors()
  {
    return m_suppressErrors;
  }

  /**
   * With errors suppressed, an error while evaluating a rule condition makes it false.
   */
  public void setSuppressErrors(boolean suppress)
  {
    m_suppressErrors = suppress;
  }

  /***************************
   ** Node data of the NRE conditions
   **************************/

  /**
   * Reserves a slot for the data of one condition node and returns its index.
   */
  public int reserveNodeData()
  {
    synchronized (m_nodeData)
    {
      m_nodeData.add(null);
      return m_nodeData.size() - 1;
    }
  }

  /**
   * The data in the slot, or null if none was put there in this session.
   */
  public Object getNodeData(int index)
  {
    synchronized (m_nodeData)
    {
      // An index past the end reads as null instead of throwing, so a slot reserved by a peer
      // reads as empty in the runtime it copied.
      return index < m_nodeData.size() ? m_nodeData.get(index) : null;
    }
  }

  public void putNodeData(int index, Object data)
  {
    synchronized (m_nodeData)
    {
      // Grows with nulls up to the index: with size 3, index 5 adds slots 3, 4 and 5.
      while (m_nodeData.size() <= index)
        m_nodeData.add(null);
      m_nodeData.set(index, data);
    }
  }

  /***************************
   ** Events, watch and decision trace
   **************************/

  /**
   * Hands the event to the watch and trace listeners whose mask has its kind. Without a context
   * the global context is used.
   */
  public void broadcastEvent(int type, Object object, RTCtx ctx)
  {
    // The flag bits are stripped to find the kind: 0x80000010, a removed fact, gives 16.
    int kind = type & ~EVENT_FLAGS;
    RTCtx c = ctx != null ? ctx : m_globalContext;
    if (m_watchListener != null && (m_watchListener.getEventMask() & kind) != 0)
      m_watchListener.eventHappened(new JessEvent(this, type, object, c));
    if (m_dtListener != null && (m_dtListener.getEventMask() & kind) != 0)
      m_dtListener.eventHappened(new JessEvent(this, type, object, c));
  }

  /**
   * Turns on a watch category (a WatchConstants value).
   */
  public void watch(int what)
  {
    // what indexes WATCH_EVENTS, so only 0 to 4 are valid; any other value throws
    // ArrayIndexOutOfBoundsException.
    m_watchListener.setEventMask(m_watchListener.getEventMask() | WATCH_EVENTS[what]);
  }

  public void unwatch(int what)
  {
    m_watchListener.setEventMask(m_watchListener.getEventMask() & ~WATCH_EVENTS[what]);
  }

  public void watchAll()
  {
    for (int i = 0; i < WATCH_EVENTS.length; i++)
      watch(i);
  }

  public void unwatchAll()
  {
    m_watchListener.setEventMask(0);
  }

  /**
   * Sets the decision trace level (0 off, 1 production, 2 development) and starts a new trace.
   */
  public void setDecisionTraceLevel(int level)
  {
    m_dtListener.setTraceLevel(level);
    // Level 0 or below clears the mask, 1 is production, and anything above 1, such as 3, acts as
    // development.
    m_dtListener.setEventMask(level <= 0 ? 0 : level == 1 ? TRACE_PRODUCTION_EVENTS : TRACE_DEVELOPMENT_EVENTS);
  }

  public int getDecisionTraceLevel()
  {
    return m_dtListener.getTraceLevel();
  }

  public void setDecisionTraceLimit(int limit)
  {
    m_dtListener.setTraceLimit(limit);
  }

  public int getDecisionTraceLimit()
  {
    return m_dtListener.getTraceLimit();
  }

  /**
   * The trace recorded so far; a new trace starts.
   */
  public DecisionTrace getDecisionTrace()
  {
    return m_dtListener.getTrace();
  }
}
