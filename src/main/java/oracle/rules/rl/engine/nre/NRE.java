package oracle.rules.rl.engine.nre;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.rules.rl.RuleSession;
import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.engine.EngineConfig;
import oracle.rules.rl.engine.RLRule;
import oracle.rules.rl.engine.shrt.ClassRegister;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.ReflectFunctions;
import oracle.rules.rl.exceptions.RLException;

/**
 * Rule engine runtime built on RT. Adds the NRE working memory, agenda, trace and watch listeners, and support for
 * loading generated rule code from byte code and calling optimized functions on it.
 */
public class NRE extends RT {
  private boolean m_inferencing = false;
  private boolean m_autoFocusRulePresent = false;
  private transient GeneratedCode[] generatedCode;
  private Map<String, OptimizedFunction> optimizedFunctions;
  private LinkedHashMap<String, byte[]> byteCodeMap;
  private transient OBRBCClassLoader obrLoader;
  private transient Map<String, Class> bytecodeClasses;
  transient Map<String, Method> functionMethods;

  /**
   * Creates the engine. Registers the NRE intrinsic functions and creates the global context, working memory,
   * activation agenda, class register and listeners.
   * @param workingRuleSession - RuleSession that executes the rules in the engine
   * @param symbols - engine symbols
   * @param rlpConfig - engine configuration
   * @exception RLException
   */
  public NRE(RuleSession workingRuleSession, Symbols symbols, EngineConfig rlpConfig) throws RLException {
    super(workingRuleSession, symbols, rlpConfig);
    
    // Registers the NRE intrinsics into the shared intrinsic map before the context and working
    // memory are created, so functions such as GetFactsByType can be resolved.
    NREFunctions u = new NREFunctions();
    u.add(m_depIntrinsics);
    
    m_globalContext = new NRECtx(this);
    m_workingMemory = new WorkingMemory(this);
    m_agenda = new Agenda(m_xf);
    m_classRegister = new ClassRegister();
    m_dtListener = new NRETraceListener();
    m_watchListener = new NREWatchListener();
    optimizedFunctions = new HashMap<String, OptimizedFunction>();
    // Init must complete before reset, since reset works on the working memory, agenda and
    // listeners created above.
    this.completeInit();
    this.reset();
  }

  /**
   * Creates an engine as a copy of another one. The byte code, the loaded generated classes and the optimized
   * functions are shared with the master engine.
   * @param masterNRE - the NRE that is copied
   * @param workingRuleSession - rule session executing the NRE instance
   * @param inputInterner - engine symbols
   * @exception RLException
   */
  public NRE(NRE masterNRE, RuleSession workingRuleSession, Symbols inputInterner) throws RLException {
    super(masterNRE, workingRuleSession, inputInterner);

    m_globalContext = new NRECtx(this);

    m_workingMemory = new WorkingMemory(this);
    // The fact and rule lists are initialized from the master's working memory, so the copy starts
    // from the master's rules rather than an empty list.
    getWorkingMemory().initFactAndRuleLists(masterNRE.getWorkingMemory());

    m_agenda = new Agenda(masterNRE.m_agenda, m_xf);
    m_dtListener = new NRETraceListener();
    m_watchListener = new NREWatchListener();

    // These references are shared, not copied: classes loaded or functions registered through
    // either engine are seen by both.
    byteCodeMap = masterNRE.byteCodeMap;
    obrLoader = masterNRE.obrLoader;
    generatedCode = masterNRE.generatedCode;
    bytecodeClasses = masterNRE.bytecodeClasses;

    // The map is shared with the master, so addOptimizedFunction on either engine changes what
    // both can call.
    optimizedFunctions = masterNRE.optimizedFunctions;
  }

  /**
   * Completes the initialization of a copied engine and resets it.
   * @param peer - the engine this one was copied from
   * @exception RLException
   */
  @Override
  public void completePeerInit(RT peer) throws RLException {
    super.completePeerInit(peer);
    this.reset();
  }

  /**
   * Before the globals are reset, the inferencing flag is set back to whether an auto focus rule is present.
   * @exception RLException
   */
  @Override
  public void preResetGlobalsHook() throws RLException {
    // Inferencing starts out true only when an auto focus rule exists; otherwise it stays false
    // until setInferencing is called.
    m_inferencing = m_autoFocusRulePresent;
  }

  /**
   * Remove all activations from the agenda that belong to the given rule.
   * @param rule - rule whose activations need to be removed
   * @exception RLException
   */
  void removeActivationsOfRule(RLRule rule) throws RLException {
    // Agenda changes are made under the working memory lock so they cannot interleave with
    // assertions or retractions.
    synchronized (m_workingMemory.getWorkingMemoryLock()) {
      m_agenda.removeActivationsOfRule(rule, this);
    }
  }

  /**
   * Serializes this engine while holding the working memory lock and the activation semaphore.
   * @param in - stream to write the object to
   * @exception IOException
   */
  private void writeObject(ObjectOutputStream in) throws IOException {
    // Locks are taken in the order working memory, then activation semaphore; other code taking
    // both should use the same order to avoid deadlock.
    synchronized (m_workingMemory.getWorkingMemoryLock()) {
      synchronized (this.getActivationSemaphore()) {
        in.defaultWriteObject();
      }
    }
  }

  /**
   * Complete the deserialization of this object by doing further initialization.
   * @param in - the stream to read the object
   * @exception IOException
   * @exception ClassNotFoundException
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // The object must be complete at the end of the deserialization.
    in.defaultReadObject();
    // The transient fields (generated code, loader, loaded classes) are rebuilt from the byte
    // code; the method cache fills again on use.
    if (byteCodeMap != null) {
      loadClassesFromByteCode();
    }
    completeDeserialization();
  }

  /**
   * Remove the logical support of the tuple from the fact.
   * @param tuple - NRE FactTuple object which is removed from the logical support of the <code>fact</code>
   * @param fact - the NRE fact from which the support needs to be removed.
   */
  void removeLogicalSupportFrom(FactTuple tuple, Fact fact) {
    this.getWorkingMemory().removeLogicalSupportFrom(tuple, fact);
  }

  /**
   * Mostly used for debugging.
   * @return a string containing the NRE
   */
  @Override
  public String toString() {
    return "[NRE]";
  }

  /**
   * Return the NRE implementation for the working memory.
   * @return WorkingMemory object registered in this NRE.
   */
  WorkingMemory getWorkingMemory() {
    return (WorkingMemory) m_workingMemory;
  }

  /**
   * Add a fact type to the working memory.
   * @param rr - rule the fact type is added for
   * @param factType - type of the fact
   * @param object - object passed on to the working memory
   * @exception RLException
   */
  void addFactTypeToWorkingMemory(NRRule rr, String factType, Object object) throws RLException {
    getWorkingMemory().addFactType(rr, factType, object);
  }

  /**
   * Remove the rule from the working memory lists.
   * @param rr - NRRule to be removed from the working memory.
   */
  void removeRuleFromWMLists(NRRule rr) {
    ((WorkingMemory) m_workingMemory).removeRuleFromLists(rr);
  }

  /**
   * Evaluate a rule set.
   * @param setName - name of the rule set to be evaluated.
   * @exception RLException
   */
  void evaluateRuleset(String setName) throws RLException {
    // Activations are committed in the finally block so that those created before a failing rule
    // still reach the agenda.
    synchronized (m_workingMemory.getWorkingMemoryLock()) {
      try {
        NRRuleset rs = (NRRuleset) this.getRLSession().getRuleset(setName);
        Iterator itr = rs.getRulesIterator();
        while (itr.hasNext()) {
          NRRule rule = (NRRule) itr.next();
          rule.evaluate((NRECtx) this.getGlobalContext());
        }
      } finally {
        commitActivations();
      }
    }
  }

  /**
   * Determine if a rule set has been processed by the rule engine.
   * @param setName - name of the rule set to be processed
   * @return true if a rule set has been already processed.
   */
  public boolean isRulesetEvaluated(String setName) {
    return ((Agenda) m_agenda).isRulesetEvaluated(setName);
  }

  /**
   * Tells the agenda that an auto focus rule has been activated.
   */
  void autoFocusActivation() {
    ((Agenda) m_agenda).autoFocusRuleActivated();

  }

  /**
   * Evaluate the passed rule.
   * @param rule - that is to be evaluated
   * @exception RLException
   */
  void evaluateRule(NRRule rule) throws RLException {
    // The agenda is locked before the working memory here; evaluateRuleset takes only the working
    // memory lock.
    synchronized (m_agenda) {
      synchronized (m_workingMemory.getWorkingMemoryLock()) {
        try {
          rule.evaluate((NRECtx) this.getGlobalContext());
        } finally {
          commitActivations();
        }
      }
    }
  }

  /**
   * Determine if some inferencing has already happened.
   * @return true if the inferencing has happened
   * <code>false</code> otherwise
   */
  boolean isInferencing() {
    boolean inferencing;
    synchronized (m_workingMemory.getWorkingMemoryLock()) {
      inferencing = m_inferencing;
    }
    return inferencing;
  }

  /**
   * Notifies the rule engine that an inferencing rule is under evaluation
   */
  void setInferencing() {
    synchronized (m_workingMemory.getWorkingMemoryLock()) {
      m_inferencing = true;
    }
  }

  /**
   * Sets the flag to let the rule engine know that an auto focus rule exists.
   */
  void setAutoFocusRulePresent() {
    synchronized (m_workingMemory.getWorkingMemoryLock()) {
      m_autoFocusRulePresent = true;
      // Auto focus also sets inferencing, and preResetGlobalsHook restores it after each reset.
      setInferencing();
    }
  }
  
  /**
   * Retrieve the generated code instance by its index.
   * @param rulesetIndex - index into the array of generated code instances
   * @return the generated code instance, or null if no code has been loaded
   */
  public GeneratedCode getGeneratedCode(int rulesetIndex) {
    if (generatedCode != null) {
      // No bounds check: an index outside the loaded classes throws
      // ArrayIndexOutOfBoundsException.
      return generatedCode[rulesetIndex];
    }
    return null;
  }

  /**
   * Adds generated byte code to the map of classes to be loaded.
   * @param byteCode - byte[] representation of the class
   * @param key - full class name used as the map key
   */
  void addGeneratedByteCode(byte[] byteCode, String key) {
    if (byteCodeMap == null) {
      // A LinkedHashMap keeps insertion order, so the index of each class in generatedCode matches
      // the order its byte code was added and the classNumber given to addOptimizedFunction.
      byteCodeMap = new LinkedHashMap<String, byte[]>();
    }
    byteCodeMap.put(key, byteCode);
  }

  /**
   * Loads all the generated classes from their byte code and creates an instance of each.
   */
  void loadClassesFromByteCode() {
    if (obrLoader == null) {
      // A null parent means the bootstrap loader is the parent; other classes are found through
      // the context class loader in findClass.
      obrLoader = new OBRBCClassLoader(null);
    }

    if (bytecodeClasses == null) {
      bytecodeClasses = new HashMap<String, Class>();
    }

    // The array is rebuilt on every call with one slot per byte code entry; it throws
    // NullPointerException if no byte code was added.
    generatedCode = new GeneratedCode[byteCodeMap.size()];

    int i = 0;
    for (String key : byteCodeMap.keySet()) {
      try {
        // Only one class is defined at a time: the loader reads its bytes from this field, which
        // is cleared again in finally.
        obrLoader.setByteCode(byteCodeMap.get(key));
        Class clz = obrLoader.loadClass(key);
        // Each generated class must implement GeneratedCode and have a public no-argument
        // constructor.
        generatedCode[i++] = (GeneratedCode) clz.newInstance();
        
      } catch (Exception e) {
        throw new RuntimeException("Failed to load generated class", e);
      } finally {
        obrLoader.setByteCode(null);
      }
    }

  }
  

  /**
   * Class loader that defines the generated classes from their byte code.
   */
  private class OBRBCClassLoader extends ClassLoader {

    private byte[] bc;

    public OBRBCClassLoader(ClassLoader parent) {
      super(parent);
    }

    /**
     * Set the byte code of the class to be loaded next.
     * @param byteCode byte[] representation of the class
     */
    void setByteCode(byte[] byteCode) {
      bc = byteCode;
    }

    /**
     * Looks the class up through the context class loader first; otherwise defines it from the current byte code and
     * records it.
     * @param className - fully qualified name of the class
     * @return the loaded class
     * @exception ClassNotFoundException
     */
    @Override
    public Class findClass(String className) throws ClassNotFoundException {
      ClassLoader clc = Thread.currentThread().getContextClassLoader();
      try {
        // A class already visible through the context class loader is used in place of the given
        // byte code.
        Class result = Class.forName(className, true, clc);
        if (result != null) {
          return result;
        }

      } catch (ClassNotFoundException noClass) {
        // Ignore
      }

      try {
        // Defines the class from whatever bytes were set by setByteCode, whatever className is
        // requested; a second define of the same name fails and is reported as
        // ClassNotFoundException.
        Class newClass = this.defineClass(className, bc, 0, bc.length);
        bytecodeClasses.put(className, newClass);
        return newClass;
      } catch (Exception e) {
        throw new ClassNotFoundException(className, e);
      }
    }
  }

  /**
   * Holds the description of an optimized function.
   */
  static class OptimizedFunction implements java.io.Serializable {
    private int classNumber;
    private String methodName;
    private String implClass;
    private Class[] argTypes;
    private Class returnType;
    private String fmKey;

    /**
     * Construct an optimized function. A key is built from the class, the method name and the argument types.
     * @param name of the method
     * @param implClass - the class of the method
     * @param argTypes Types of the arguments to the method.
     * @param retType - the return type of the method.
     * @param classNumber - index of the generated code instance that holds the method
     */
    OptimizedFunction(String name, String implClass, Class[] argTypes, Class retType, int classNumber) {

      methodName = name;
      this.implClass = implClass;
      this.argTypes = argTypes;
      returnType = retType;
      this.classNumber = classNumber;

      // The key has no closing parenthesis; for example class "p.C", method "f" and arguments
      // (int, String) give "p.C.f(int,java.lang.String".
      fmKey = implClass + "." + name + "(";
      for (int i = 0; i < argTypes.length; i++) {
        fmKey += argTypes[i].getName();
        if (i < argTypes.length - 1) {
          fmKey += ",";
        }
      }
    }

    /** Retrieve number of the class */
    int getClassNumber() {
      return classNumber;
    }

    /** Retrieve implementation class. */
    String getImplClass() {
      return implClass;
    }

    /** Retrieve method name. */
    String getMethodName() {
      return methodName;
    }

    /** Retrieve argument types corresponding to the optimized FM. */
    Class[] getArgTypes() {
      return argTypes;
    }

    /** Get the return type from the method */
    Class getReturnType() {
      return returnType;
    }

    /** Key built from the class, method name and argument types. */
    String getKey() {
      return fmKey;
    }
  }

  /**
   * Register an optimized function.
   * @param key - identifier of the function
   * @param methodName - name of the method
   * @param implClass - implementation class containing the method
   * @param argTypes - argument types of the method
   * @param returnType - the return type of the method
   * @param classNumber - index of the generated code instance that holds the method
   */
  void addOptimizedFunction(String key, String methodName, String implClass, Class[] argTypes, Class returnType,
      int classNumber) {
    OptimizedFunction of = new OptimizedFunction(methodName, implClass, argTypes, returnType, classNumber);
    // A second registration under the same key replaces the first.
    optimizedFunctions.put(key, of);
  }

  /**
   * Determine if a function has been registered as optimized.
   * @param key - name of the function under inspection
   * @return <code>true</code> if the function is optimized, <code>false</code> otherwise
   */
  boolean isFunctionOptimized(String key) {
    return (optimizedFunctions != null && optimizedFunctions.containsKey(key));
  }

  /**
   * Identify the optimized function based on the key.
   * @param key - name of the function
   * @return OptimizedFunction instance registered under key
   */
  OptimizedFunction getOptimizedFunction(String key) {
    if (optimizedFunctions != null) {
      return optimizedFunctions.get(key);
    }
    return null;
  }

  /**
   * Call an optimized function. The OptimizedFunction registered under the key gives the method name and argument
   * types; the reflected method is cached. The global context is passed as the first argument. Exceptions are
   * translated by the ExceptionFactory.
   * @param key - key the function was registered under
   * @param arguments for the function call
   * @return an object with result of the method invoke
   * @exception RLException
   */
  Object callFunctionOptimized(String key, List arguments) throws RLException {
    Method m = null;
    OptimizedFunction of = null;
    try {
      of = optimizedFunctions.get(key);

      // Methods are cached by the function's own key, not the registration key, so the lookup is
      // done once per class, name and argument types.
      if (functionMethods == null || (m = functionMethods.get(of.getKey())) == null) {
        if (functionMethods == null) {
          functionMethods = new HashMap();
        }
        // Only classes defined from byte code by this engine are found here; a class resolved
        // through the context class loader is not in bytecodeClasses and gives
        // NullPointerException.
        m = bytecodeClasses.get(of.getImplClass()).getMethod(of.getMethodName(), of.getArgTypes());
        functionMethods.put(of.getKey(), m);
      }
      GeneratedCode gc = getGeneratedCode(of.getClassNumber());
      // The global context is prepended, so the generated method takes one more parameter than the
      // rule call passes; for example two arguments make a three-element array.
      Object[] args = new Object[arguments.size() + 1];
      args[0] = m_globalContext;
      for (int i = 0, ni = arguments.size(); i < ni; i++) {
        args[i + 1] = arguments.get(i);
      }
      return m.invoke(gc, args);

    } catch (NoSuchMethodException nsme) {
      throw m_globalContext.getExceptionFactory().createEngineException(
          "Method does not exist: " + of.getMethodName() + " in class " + of.getImplClass() + ".", nsme);
    } catch (IllegalArgumentException iae) {
      throw m_globalContext.getExceptionFactory().createEngineException(
          "Argument conversion or method invocation failure for method " + of.getMethodName() + " in class "
              + of.getImplClass() + ".", iae);
    } catch (InvocationTargetException ite) {
      // Exceptions thrown by the generated method itself are unwrapped and reported as user
      // exceptions, not engine exceptions.
      throw ReflectFunctions.userException(ite.getTargetException(), m_globalContext);
    } catch (IllegalAccessException iae) {
      throw m_globalContext.getExceptionFactory().createEngineException("Method " + m + ", is not accessible", iae);
    }
  }

  /**
   * Sets the flag to let the rule engine know that logical assertions are being used.
   */
  void setUsingLogical() {
    ((WorkingMemory) m_workingMemory).setUsingLogical();
  }

}
