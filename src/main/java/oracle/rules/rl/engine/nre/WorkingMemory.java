package oracle.rules.rl.engine.nre;

import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.engine.shrt.ClassRegister;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.LoadedClass;
import oracle.rules.rl.engine.shrt.PNV;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

class WorkingMemory extends oracle.rules.rl.engine.shrt.WorkingMemory 
  implements Serializable, PropertyChangeListener  {
    
  /**
   * Keyed and valued by the same Fact so a lookup by an equal Fact returns the stored instance;
   * _retract relies on remove() giving back that stored instance.
   */
  private Map<Fact,Fact> m_table = new HashMap();

  private List<Fact> m_factsToRetract;
  private LogicalSupport m_logicalSupport;

   
  /**
   * Fact lists are keyed by type name; a key exists only once addFactType has registered that
   * type, so facts of unregistered types are not listed.
   */
  private Map<String,List<Fact>> m_factLists = new HashMap();
  private Map<String,List<NRRule>> m_ruleLists = new HashMap();
  

  /**
   * The first id is consumed here and again after reset, so the first asserted fact never takes
   * the initial id value.
   */
  WorkingMemory(NRE engine) {
    super(engine);
    
    // set the first fact id
    consumeFactId();
  }

  /**
   * Copies the type keys and rule lists from source into fresh lists so later changes on either
   * side stay separate. Facts are copied too; logical support is started empty, not copied.
   */
  void initFactAndRuleLists(WorkingMemory source) {
    Iterator<String> factTypeNames = source.m_factLists.keySet().iterator();
    while (factTypeNames.hasNext()) {
      String factTypeName = factTypeNames.next();
      List list = new ArrayList();
      m_factLists.put(factTypeName, list);
      list.addAll(source.m_factLists.get(factTypeName));
    }
    

    factTypeNames = source.m_ruleLists.keySet().iterator();
    while (factTypeNames.hasNext()) {
      String factTypeName = factTypeNames.next();
      List list = new ArrayList();
      m_ruleLists.put(factTypeName, list);
      list.addAll(source.m_ruleLists.get(factTypeName));
    }
    if (source.m_logicalSupport != null) {
      m_factsToRetract = new ArrayList();
      m_logicalSupport = new LogicalSupport(m_factsToRetract);
    }

  }

  /**
   * Clears all facts but keeps the fact-list and rule-list keys, so registered types and rules
   * survive a reset.
   */
  public void reset() throws RLException {
    synchronized (m_workingMemoryLock) {
      super.reset();

      m_table.clear();
      resetTime();

      if (m_logicalSupport != null) {
        m_factsToRetract.clear();
        m_logicalSupport.clear();
      }
      
      m_definstances.clear();
      
      // clear all lists but leave all keys
      List[] lists = m_factLists.values().toArray(new List[0]);
      for (List list : lists) {
        list.clear();
      }
      
      // clear aog info
      m_aogInstances.clear();
      assertedJAXBElement = false;
      
      // set the first fact id
      consumeFactId();

    }
  }

  boolean alreadyInWorkingMemory(Fact fact) {
    return m_table.containsKey(fact);
  }
  
  /**
   * Snapshot taken under the lock; the iterator is built over m_table itself.
   */
  public Iterator listFacts() {
    synchronized (m_workingMemoryLock) {
      return new SortedIterator(m_table);
    }
  }

  /**
   * logical queue
   */
  void setUsingLogical() {
    if (m_logicalSupport == null) {
      m_factsToRetract = new ArrayList();
      m_logicalSupport = new LogicalSupport(m_factsToRetract);
    }
  }

  /**
   * Retracting can queue more facts whose logical support vanished, so the queue is drained
   * repeatedly until empty. Each round works on a copy because _processPendingFacts may append to
   * m_factsToRetract.
   */
  private void processPendingFacts(NRE engine) throws RLException {
    if (m_factsToRetract == null) {
      return;
    }
    while (m_factsToRetract.size() > 0) {
      List list = new ArrayList(m_factsToRetract.size());
      list.addAll(m_factsToRetract);
      m_factsToRetract.clear();
      _processPendingFacts(list, engine);
    }
  }

  /**
   * Each pending fact loses its definstance entry before the retract, so a later lookup does not
   * find a fact no longer in working memory.
   */
  private void _processPendingFacts(List<Fact> factsToRetract, NRE engine) throws RLException {
    NRECtx cx = (NRECtx)engine.getGlobalContext();
    int size = factsToRetract.size();
    for (int i = 0; i < size; ++i) {
      Fact fact = factsToRetract.get(i);
      Object object = fact.getObject();
      // remove from definstances
      undefinstanceNoRetract(object);
      m_engine.broadcastEvent(-2147483616, object, cx);
      _retract(fact, engine, cx);
    }
  }

  private Fact assertFact(Fact fact, NRE engine, NRECtx cx) throws RLException {
    synchronized (m_workingMemoryLock) {
      Fact ret = _assert(fact, cx);
      if (ret != null) {
        processPendingFacts(engine);
      }
      return ret;
    }
  }

  /**
   * Order matters: the id and table entry come first so logical support and listeners see a
   * registered fact; activations are committed even when a rule throws.
   */
  private Fact _assert(Fact fact, NRECtx cx) throws RLException {

    try {
      // set fact id
      fact.setFactId(consumeFactId());

      m_table.put(fact, fact);

      // add to logical support information
      if (m_logicalSupport != null) {
        m_logicalSupport.factAsserted(cx, fact, false);
      }

      assignTime(fact);

      m_engine.broadcastEvent(RT.EVENT_FACT, fact, cx);

      // With inferencing off the fact is stored and broadcast but no rule sees it.
      if (((NRE)m_engine).isInferencing()) {
        Set<NRRule> rules;
        Object object = fact.getObject();
        if (object instanceof RLObject) {
          rules = rulesForRLFactType(((RLObject)object).getRLClass(), null);
        }
        else {
          String factName = object.getClass().getName();
          rules = rulesForJavaFactType(m_engine.getClassRegister().getLoadedClass(factName, m_engine), null);
        }
        Iterator<NRRule> ruleIt = rules.iterator();
        while (ruleIt.hasNext()) {
          NRRule rule = ruleIt.next();
          rule.assertFact(fact, cx);
        }
      }
      return fact;
    }
    finally {
      m_engine.commitActivations();
    }
  }

  /**
   * Caller must hold m_workingMemoryLock.
   */
  private void lockedRetract(Fact fact, NRE engine) throws RLException {
    NRECtx cx = (NRECtx)engine.getGlobalContext();

    _retract(fact, engine, cx);
    processPendingFacts(engine);
  }

  protected void lockedRetract(oracle.rules.rl.engine.shrt.Fact fact) throws RLException {
    lockedRetract((Fact)fact, (NRE)m_engine);
  }

  protected OGInfo getOGInfo(RTCtx cx) {
    return ((NRECtx)cx).getOGInfo();
  }

  protected void setOGInfo(RTCtx cx, OGInfo ogInfo) {
    ((NRECtx)cx).setOGInfo(ogInfo);
  }

  /**
   * fact is replaced by the stored instance; it is null when the fact was not in the table, and
   * then only the broadcast runs.
   */
  private void _retract(Fact fact, NRE engine, NRECtx cx) throws RLException {
    try {
      // remove from map
      fact = m_table.remove(fact);

      // remove from lists
      if (fact != null) {
        removeFactFromLists(fact);
      }
      
      
      engine.broadcastEvent(RT.EVENT_REMOVED | RT.EVENT_FACT, fact, cx);
      if (fact != null) {
        // remove this fact from the logical support of other facts
        if (m_logicalSupport != null) {
          m_logicalSupport.removeAllLogicalSupportFor(fact);
        }

        assignTime(fact);

        if (((NRE)m_engine).isInferencing()) {
          Object object = fact.getObject();
          Set<NRRule> rules;
          if (object instanceof RLObject) {
            rules = rulesForRLFactType(((RLObject)object).getRLClass(), null);
          }
          else {
            String factName = object.getClass().getName();
            rules = rulesForJavaFactType(m_engine.getClassRegister().getLoadedClass(factName, m_engine), null);
          }
          Iterator<NRRule> ruleIt = rules.iterator();
          while (ruleIt.hasNext()) {
            NRRule rule = ruleIt.next();
            rule.retractFact(fact, cx);
          }
        }
      }
    }
    finally {
      engine.commitActivations();
    }
  }

  void removeLogicalSupportFrom(FactTuple factTuple, Fact logicalFact) {
    if (m_logicalSupport == null) {
      return;
    }
    synchronized (m_workingMemoryLock) {
      m_logicalSupport.removeLogicalSupportFrom(factTuple, logicalFact);
    }
  }

  /**
   * assertion that checks definstances to authorize complete assertion
   * for repeat assertion of object exposed by item change or modifyinstance
   */
  public Value assertObject(Object fact, RTCtx cx) throws RLException {
    NRECtx ncx = (NRECtx)cx;
    synchronized (m_workingMemoryLock) {
      Fact factWrapper;
      if ((factWrapper = (Fact)m_definstances.get(fact)) != null) {
        // add to logical support information, or take the fact out of it
        if (m_logicalSupport != null) {
          m_logicalSupport.factAsserted(ncx, factWrapper, true);
        }
        // if its dynamic no need for reassert
        if (factWrapper.hasChangeNotifier()) {
          return Funcall.NULL;
        }
        reassertObject(fact, factWrapper, ncx);
      }
      else {
        String className = getClassName(fact);
        Method proxyListener = null;
        RLObject rlObject;
        if (fact instanceof RLObject) {
          rlObject = (RLObject)fact;
          factWrapper = new RLFact(className, ncx, rlObject);
          addRLFactToLists((RLFact)factWrapper);
        } else {
          ClassRegister classRegister = m_engine.getClassRegister();
          LoadedClass loadedClass = classRegister.getLoadedClass(className, m_engine);
          
          // check if the classloader has been changed on the object's generated class.
          // then the loadedclass would represent a different class as what was supplied at assert time.
          if(loadedClass.getJavaClass() != fact.getClass()) {
            throw m_engine.getExceptionFactory().createEngineException("Object to assert of type: " + 
                fact.getClass() + " was loaded with uncompatible class loader: " + 
                fact.getClass().getClassLoader());      
          }
          //The loadedClass should be marked as factClassTyped
          synchronized (classRegister) {
            if (!loadedClass.isFactClassed()) {
              classRegister.autoFactclass(m_engine, loadedClass, ncx);
            }
          }
          
          // A non-null listener means the object will report its own changes; the fact records
          // this so later modifies and reasserts can be skipped.
          proxyListener = getAPCL(className, fact);
          factWrapper = new JavaFact(className, ncx, fact, proxyListener != null);
          addJavaFactToLists((JavaFact)factWrapper, loadedClass);
        }
        // Registered before assertFact so anything triggered by the assert already finds this
        // object as a fact.
        m_definstances.put(fact, factWrapper);      
        assertFact(factWrapper, (NRE)m_engine, ncx);

        // and the listener needs to be added only after the assert, to avoid modify on creation 
        if (proxyListener != null) {
          // register the listener
          registerChangeListener(fact, proxyListener);
        }
      }
    }
    return Funcall.NULL;
  }
  
  /**
   * Adds the fact to the list of its RL class, of each RL superclass, and of java.lang.Object,
   * wherever such a list exists.
   */
  private void addRLFactToLists(RLFact fact) {
    RLObject object = (RLObject)fact.getObject();
    RLClass rlClass = object.getRLClass();
    
    // Add to any parent classes fact lists
    while (rlClass != null) {
      List factList = m_factLists.get(rlClass.getName());
      if (factList != null) {
        factList.add(fact);
      }
      rlClass = rlClass.getSuperclass();
    }
    
    // Also add to the object fact list
    List factList = m_factLists.get("java.lang.Object");
    if (factList != null) {
      factList.add(fact);
    }
  }
  
  /**
   * Only fact-classed Java classes in the superclass chain get the fact; unlisted ones are passed
   * over.
   */
  private void addJavaFactToLists(JavaFact fact, LoadedClass loadedClass) {
    LoadedClass lc = loadedClass;
    while (lc != null) {
      if (lc.isFactClassed()) {
        List factList = m_factLists.get(lc.getJavaClass().getName());
        if (factList != null) {
          factList.add(fact);
        }
      }
      lc = lc.getSuperClass();
    }
  }



  
  /**
   * Remove this fact from the lists of its class and superclasses
   */
  private void removeFactFromLists(Fact fact) throws RLException {
    if (fact instanceof RLFact) {
      removeRLFactFromLists((RLFact)fact);
    }
    else {
      LoadedClass loadedClass = m_engine.getClassRegister().getLoadedClass(fact.getObject().getClass().getName(), m_engine);
      removeJavaFactFromLists((JavaFact)fact, loadedClass);
    }
  }
  
  private void removeRLFactFromLists(RLFact fact) {
    RLObject object = (RLObject)fact.getObject();
    RLClass rlClass = object.getRLClass();
    
    // remove from parent class fact lists
    while (rlClass != null) {
      List factList = m_factLists.get(rlClass.getName());
      if (factList != null) {
        factList.remove(fact);
      }
      rlClass = rlClass.getSuperclass();
    }
    
    // remove from the default fact list
    List factList = m_factLists.get("java.lang.Object");
    if (factList != null) {
      factList.remove(fact);
    }
  }
  
  private void removeJavaFactFromLists(JavaFact fact, LoadedClass loadedClass) {
    LoadedClass lc = loadedClass;
    while (lc != null) {
      if (lc.isFactClassed()) {
        List factList = m_factLists.get(lc.getJavaClass().getName());
        if (factList != null) {
          factList.remove(fact);
        }
      }
      lc = lc.getSuperClass();
    }
  }

  
  /**
   * Return the set of evaluated rules for the specified class and its
   * superclasses, empty if there are none.
   */
  private Set<NRRule> rulesForRLFactType(RLClass factClass,
                                         List<PNV> propertiesModified) {
    Set<NRRule> accumulatedRules = new LinkedHashSet();     // rules for all subtypes of classes
    
    while (factClass != null) {
      String factTypeName = factClass.getName();
      List<NRRule> rulesForType = m_ruleLists.get(factClass.getName());
      if (rulesForType != null) {
        int size = rulesForType.size();
        for (int i = 0; i < size; ++i) {
          NRRule rule = rulesForType.get(i);
          
          // only add assigned rules
          if (rule.isEvaluated()) {
            // With a list of modified properties, a rule is skipped only when it has type info and
            // tests none of them; null means every property changed.
            if (propertiesModified != null) {
              // if we have modified properties make sure that we only add rules
              // for which at least one property modified matches on the rule
              if (!propertiesNotTested(rule, factTypeName, propertiesModified)) {
                accumulatedRules.add(rule);
              }
            }
            else {
              accumulatedRules.add(rule);
            }
          }
        }
      }
      factClass = factClass.getSuperclass();
    }

    // Handle rules that have a type dependency on java.lang.Object
    List<NRRule> objectRules = m_ruleLists.get("java.lang.Object");
    if (objectRules != null) {
      int size = objectRules.size();
      for (int i = 0; i < size; ++i) {
        NRRule rule = objectRules.get(i);
        
        // only add assigned rules
        if (rule.isEvaluated()) {
          accumulatedRules.add(rule);
        }
      }
    }

    return accumulatedRules;
  }
  /**
   * Unlike the RL version, the order here is not kept and java.lang.Object rules are added only
   * when that type sits fact-classed in the chain.
   */
  private Set<NRRule> rulesForJavaFactType(LoadedClass loadedClass,
                                           List<PNV> propertiesModified) {
    Set<NRRule> accumulatedRules = new HashSet();     // rules for all subtypes of classes
    
    while (loadedClass != null) {
      // only rules declared as depends on factclasses or subclasses
      if (loadedClass.isFactClassed()) {
        String factTypeName = loadedClass.getJavaClass().getName();
        List<NRRule> rulesForType = m_ruleLists.get(factTypeName);
        if (rulesForType != null) {
          int size = rulesForType.size();
          for (int i = 0; i < size; ++i) {
            NRRule rule = rulesForType.get(i);
          
            if (rule.isEvaluated()) {
              if (propertiesModified != null) {
                // if we have modified properties make sure that we only add rules
                // for which at least one property modified matches on the rule
                if (!propertiesNotTested(rule, factTypeName, propertiesModified)) {
                  accumulatedRules.add(rule);
                }
              }
               else {
                accumulatedRules.add(rule);
              }
            }
          }
        }
      }
      loadedClass = loadedClass.getSuperClass();
    }

    return accumulatedRules;
  }
  
  private boolean propertiesNotTested(NRRule rule, String factTypeName, List<PNV> propertiesModified) {
    FactTypeInfo factTypeInfo = rule.getFactTypeInfo(factTypeName);
    //
    // True only if the rule has type info and none of the modified properties
    // are tested by the rule
    //
    if (factTypeInfo != null && factTypeInfo.propertiesNotTested(propertiesModified)) {
      return true;
    }
    return false;
  }



  /**
   * A null propertiesModified means all properties changed, so every evaluated rule on the type
   * sees the modify.
   */
  protected void completeModify(oracle.rules.rl.engine.shrt.Fact modifiedFact, Object object,
                                List<PNV> propertiesModified, RTCtx rcx) throws RLException {
   Fact fact = (Fact)modifiedFact;
   NRECtx cx = (NRECtx)rcx;
   try {
     assignTime(fact);

     m_engine.broadcastEvent(1073741840, fact, cx);

     if (! ((NRE)m_engine).isInferencing()) {
      return;
     }
     Set<NRRule> rules;
     if (object instanceof RLObject) {
       RLObject rlObject = (RLObject)object;
       RLClass rlClass = rlObject.getRLClass();
       String factName = rlClass.getName();
       rules = rulesForRLFactType(rlClass, propertiesModified);
     }
     else {
       String factName = object.getClass().getName();
       rules = rulesForJavaFactType(m_engine.getClassRegister().getLoadedClass(factName, m_engine), propertiesModified);
     }

     Iterator<NRRule> ruleIt = rules.iterator();
     while (ruleIt.hasNext()) {
       NRRule rule = ruleIt.next();
       rule.modifyFact(fact, cx);
     }
     processPendingFacts((NRE)cx.getRT());
   }
   finally {
     m_engine.commitActivations();
   }
  }

  

  /**
   * Linear scan of all facts; returns null for an unknown id.
   */
  public Object getObject(int factId) {
    synchronized (m_workingMemoryLock) {
      Iterator iter = m_table.keySet().iterator();
      while (iter.hasNext()) {
        Fact fact = (Fact)iter.next();
        if (fact.getFactId() == factId) {
          return fact.getObject();
        }
      }
      return null;
    }
  }
  
  /**
   * Add an entry in the assignedRules for the specified class.
   */
  void addFactType(NRRule rule,
                   String factTypeName,
                   Object factTypeObject) throws RLException {
    synchronized (m_workingMemoryLock) {
      // Create fact list if necessary for the specified fact type
      List factList = m_factLists.get(factTypeName);
      if (factList == null) {
        factList = new ArrayList();
        m_factLists.put(factTypeName, factList);
        addExistingFactsToList((List<Fact>)factList, factTypeObject);
      }

      // Add a rule list for the specified fact type and rule to the assigned
      // rule map
      if (rule != null) {
        List ruleList = m_ruleLists.get(factTypeName);
        if (ruleList == null) {
          ruleList = new ArrayList();
          m_ruleLists.put(factTypeName, ruleList);
        }
        ruleList.add(rule);
      }
      
      // Special cases for built-in fact types
      if (factTypeName.equals("oracle.rules.rl.extensions.CurrentDate")) {
        m_engine.setMatchCurrentDate(true);
      } 
      else if (factTypeName.equals("oracle.rules.rl.XLink")) {
        m_engine.setMatchXLink(true);
      }
    }
  }
  /**
   * RL facts go into RL-class lists that accept them, or into the list for Object.class; Java
   * facts go only into Class-typed lists they are assignable to.
   */
  void addExistingFactsToList(List<Fact> factList, Object factTypeObject) {
    Iterator<Fact> fit = m_table.values().iterator();
    while (fit.hasNext()) {
      Fact fact = fit.next();
      Object object = fact.getObject();
      if (object instanceof RLObject) {
        if (factTypeObject instanceof RLClass) {
          RLClass rlClass = (RLClass)factTypeObject;
          if (rlClass.isAssignableFrom(((RLObject)object).getRLClass())) {
            factList.add(fact);
          }
        }
        else if (factTypeObject == Object.class) {
          factList.add(fact);
        }          
      }
      else if (factTypeObject instanceof Class) {
        if (((Class)factTypeObject).isAssignableFrom(object.getClass())) {
          factList.add(fact);
        }          
      }
    }    
  }

  /**
   * Remove the rule from all lists.  Lists not nulled out.
   */
  void removeRuleFromLists(NRRule rule) {
    List<NRRule>[] rlists = m_ruleLists.values().toArray(new List[0]);
    for (List<NRRule> rlist : rlists) {
      rlist.remove(rule);
    }
  }
  
  /**
   * Returns null for a type never registered through addFactType.
   */
  public List<Fact> getFactList(String factType) {
    List<Fact> factList = m_factLists.get(factType);
    return factList;
  }
}
