package oracle.rules.rl.engine.nre;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.bind.JAXBElement;

import oracle.rules.rl.ObjectFilter;
import oracle.rules.rl.RLArray;
import oracle.rules.rl.RLClass;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.RLProperty;
import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.engine.shrt.ClassRegister;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.LoadedClass;
import oracle.rules.rl.engine.shrt.LocalPD;
import oracle.rules.rl.engine.shrt.PNV;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.ReflectFunctions;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.session.Link;
import oracle.rules.rl.xml.AssociationType;
import oracle.rules.rl.xml.ReferencesType;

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
   * Identity map: two distinct but equal objects are separate definstances, and an object's own
   * equals/hashCode never affects lookup.
   */
  private Map m_definstances = new IdentityHashMap();

   
  /**
   * Fact lists are keyed by type name; a key exists only once addFactType has registered that
   * type, so facts of unregistered types are not listed.
   */
  private Map<String,List<Fact>> m_factLists = new HashMap();
  private Map<String,List<NRRule>> m_ruleLists = new HashMap();
  
  /**
   * Objects asserted through assertObjectGraph, with the OGInfo used, so a later retract can walk
   * the same associations or properties.
   */
  private Map<Object,OGInfo> m_aogInstances = new IdentityHashMap();

  /**
   * Set once any JAXBElement is asserted in a graph; removeAOGRelated skips its scan only while
   * this stays false and XLink matching is off.
   */
  private boolean assertedJAXBElement = false;
    
  /**
   * How to walk an object graph: either a list of associations from a class definition, or a set
   * of package names whose objects have all their properties followed. Exactly one of associations
   * and pkgs is non-null.
   */
  static class OGInfo implements Serializable {
    private Set<String> pkgs;
    private List<AssociationType> associations;
     
    /**
     * spec is tried first as a class name; if no such class is known it is read as a
     * colon-separated list of packages, e.g. "a.b:c.d" gives {"a.b", "c.d"}.
     */
    OGInfo(String spec, NRE engine) throws RLException {
      Symbols symbols = engine.getRLSymbols();
      ClassSymbol classSymbol = symbols.getClass(spec);
      if (classSymbol != null) {
        populateAssociations(classSymbol, symbols);
      } else {
        pkgs = new HashSet();
        for (StringTokenizer st = new StringTokenizer(spec, ":"); st.hasMoreTokens(); ) {
          pkgs.add(st.nextToken());
        }
      }
    }
     
    /**
     * Builds association info from the object's own class, fact-classing plain Java classes first
     * so their ClassSymbol carries association data.
     */
    OGInfo(Object object, NRECtx cx, WorkingMemory workingMemory) throws RLException {
      // if annotated element it's the datatype that matters
      if (object instanceof JAXBElement) {
        object = ((JAXBElement)object).getValue();
      }
      NRE engine = (NRE)cx.getRT();
      Symbols symbols = engine.getRLSymbols();
      String className = workingMemory.getClassName(object);
      if (!(object instanceof RLObject)) {
        ClassRegister classRegister = engine.getClassRegister();
        LoadedClass loadedClass = classRegister.getLoadedClass(className, engine);  
        // fact class it if not already
        synchronized (classRegister) {
          if (!loadedClass.isFactClassed()) {
            classRegister.autoFactclass(engine, loadedClass, cx);
          }
        }
      }
      populateAssociations(symbols.getClass(className), symbols);
    }
    
    /**
     * Collects associations of the class and, recursively, of all its known superclasses into one
     * flat list.
     */
    private void populateAssociations(ClassSymbol classSymbol, Symbols symbols) throws RLException {
      associations = new ArrayList();
      getAssociationsForClass(classSymbol, symbols);
    }
    
    private void getAssociationsForClass(ClassSymbol classSymbol, Symbols symbols) throws RLException {
      List associationsRaw = null;
      // A declared class definition takes precedence over fact-class data; a class with neither
      // adds no associations but its supers are still searched.
      if (classSymbol.getClassDef() != null) {
        // declared class definition
        associationsRaw = classSymbol.getClassDef().getAssociation();
      } else if (classSymbol.getFactClassType() != null) {
        // class is fact classed
        associationsRaw = classSymbol.getFactClassType().getAssociation();
      }
      if (associationsRaw != null && associationsRaw.size() > 0) {
        associations.addAll(associationsRaw);
      }
      String[] supers = classSymbol.getSupers();
      for (int i = 0; i < supers.length; ++i) {
        // superclasses not found in symbols are skipped
        ClassSymbol sc = symbols.getClass(supers[i]);
        if (sc != null) {
          getAssociationsForClass(sc, symbols);
        }
      }
    }
     
    /**
     * True when walking by associations; false means walking by package membership.
     */
    boolean followingAssociations() {
      return associations != null;   
    }
     
    Set<String> getPackages() {
      return pkgs;
    }
     
    List<AssociationType> getAssociations() {
      return associations;
    }
  }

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

      m_engine.broadcastEvent(16, fact, cx);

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

  /**
   * fact is replaced by the stored instance; it is null when the fact was not in the table, and
   * then only the list removal and broadcast run.
   */
  private void _retract(Fact fact, NRE engine, NRECtx cx) throws RLException {
    try {
      // remove from map
      fact = (Fact)m_table.remove(fact);

      // remove from lists
      removeFactFromLists(fact);
      
      
      engine.broadcastEvent(-2147483632, fact, cx);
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

  private String getClassName(Object object) {
    if (object instanceof RLObject) {
      return ((RLObject)object).getRLClass().getName();
    }
    return object.getClass().getName();
  }


  /**
   * Without a class or package spec, each object in the graph gets an OGInfo from its own class
   * associations.
   */
  public Value assertObjectGraph(Object object, RTCtx cx) throws RLException {
    NRECtx ncx = (NRECtx)cx;
    if (object == null) {
      throw ncx.getExceptionFactory().createNullPointerException();
    }
    Map visited = new IdentityHashMap();

    synchronized (m_workingMemoryLock) {
      try {
        visitObject(object, null, visited, true, false, null, ncx);
      }
      catch (InvocationTargetException e) {
        throw ReflectFunctions.userException(e.getTargetException(), ncx);
      }
      catch (RLException e) {
        throw e;
      }
      catch (Exception e) {
        throw m_engine.getExceptionFactory().createEngineException("assertObjectGraph: Internal Error", e);
      }
    }
    return Funcall.NULL;
  }
  
  /**
   * Asserts the graph reachable from the object, following either the
   * associations of the named class or the properties of objects in the named packages.
   */
  public Value assertObjectGraph(String name, Object object, RTCtx cx) throws RLException {
    NRECtx ncx = (NRECtx)cx;
    if (object == null || name == null) {
      throw ncx.getExceptionFactory().createNullPointerException();
    }
    // get the contexts package resolution
    OGInfo ogInfo = new OGInfo(name, (NRE)m_engine);
    Object value;
    if (object instanceof JAXBElement) {
      value = ((JAXBElement)object).getValue();
    } else {
      value = object;
    }
    
    if (ogInfo.followingAssociations()) {
      if (!ReflectFunctions.instanceOf(value, name, ncx)) {
        // if we have class/assoc we must do object/class check
        throw ncx.getExceptionFactory().createClassCastException(name);
      }
    } else if (!ogInfo.getPackages().contains(getPackage(value))) {
      // otherwise we must do object/package check
      throw ncx.getExceptionFactory().createIllegalArgumentException(value.getClass().getName(), "assertTree");
    } else { // in right package
      // populate in case descending into anonymous
      ncx.setOGInfo(ogInfo);
    }
    

    Map visited = new IdentityHashMap();

    synchronized (m_workingMemoryLock) {
      try {
        visitObject(object, null, visited, true, false, null, ncx);
      }
      catch (InvocationTargetException e) {
        throw ReflectFunctions.userException(e.getTargetException(), ncx);
      }
      catch (RLException e) {
        throw e;
      }
      catch (Exception e) {
        throw m_engine.getExceptionFactory().createEngineException("assertObjectGraph: Internal Error", e);
      }
    }
    return Funcall.NULL;
  }

  /**
   * switch on object type, recurse for the leaves.
   */
  private void visitObject(Object object, Object parent, Map visited, 
                           boolean isAssert, boolean linkable, String linkProperty, NRECtx cx) 
    throws Exception {
         
    if (object == null) {
      return;
    }
    
    if (visited.containsKey(object)) {
      return;
    }
    
    visited.put(object, object);
    
    if (object instanceof Collection) {  // loops
      walkCollection((Collection)object, parent, visited, isAssert, linkProperty, cx);
    }
    else if (object.getClass().isArray()) {  // loops
      walkJavaArray(object, parent, visited, isAssert, linkProperty, cx);
    }
    else if (object instanceof RLObject && ((RLObject)object).getRLClass().isArray()) {   // loops
      walkRLArray((RLObject)object, parent, visited, isAssert, linkProperty, cx);
    }
    else if (isAssert) {
      // assert it, if there is a link, link it
      if (object instanceof JAXBElement) {      
        // The wrapped value is asserted first, then the wrapper itself; the flag lets
        // removeAOGRelated later find the wrapper.
        visitObject(((JAXBElement)object).getValue(), parent, visited, true, linkable, linkProperty, cx);
        assertObject(object, cx);
        assertedJAXBElement = true;
      } else {
        assertObjectInGraph(object, parent, visited, true, linkable, linkProperty, cx);
      }
    }
    else {
      // remove existing links
      retractObjectInGraph(object, parent, visited, false, linkable, linkProperty, cx);
    }
  }

  private void assertObjectInGraph(Object object, Object parent, Map visited, 
                                   boolean isAssert, boolean linkable, String linkProperty, NRECtx cx) 
    throws Exception {
    
    // An object is asserted only if its graph rule applies: associations always do; a package spec
    // applies only when the object's package is listed. Children are visited before the object is
    // asserted.
    boolean packageFound = false;
    OGInfo ogInfo = cx.getOGInfo();
    if (ogInfo == null) {
      ogInfo = new OGInfo(object, cx, this);
    }
    if (ogInfo.followingAssociations()) {
      walkAssociations(ogInfo, object, visited, isAssert, cx);
    } else if (packageFound = ogInfo.getPackages().contains(getPackage(object))) {
      walkProperties(object, visited, isAssert, cx);
    }
    if (ogInfo.followingAssociations() || packageFound) {
      assertObject(object, cx);
      // Links are made only for collection or array elements (linkable) and only if some rule
      // matches XLink.
      if (parent != null && linkable && m_engine.isMatchXLink()) {
        // means this was a one to one relationship
        Link link = new Link(object, linkProperty, parent);
        assertObject(link, cx);
      }
      m_aogInstances.put(object, ogInfo);
    }
  }

  /**
   * The object is retracted before its children; the OGInfo stored at assert time decides what is
   * walked.
   */
  private void retractObjectInGraph(Object object, Object parent, Map visited, 
                                    boolean isAssert, boolean linkable, String linkProperty, NRECtx cx)
    throws Exception {
                      
    // retract it
    lockedRetractObject(object);
    if (object instanceof JAXBElement) {
      visitObject(((JAXBElement)object).getValue(), parent, visited, false, linkable, linkProperty, cx);
    } else {                  
      OGInfo ogInfo = m_aogInstances.remove(object);
      if (ogInfo != null) {
        removeAOGRelated(object);
        if (ogInfo.followingAssociations()) {
          walkAssociations(ogInfo, object, visited, isAssert, cx);
        } 
        else {
          walkProperties(object, visited, isAssert, cx);
        }
      }
    }
  }
  
  /**
   * Retracts the Link facts whose parent is target and the JAXBElement facts wrapping target.
   */
  private void removeAOGRelated(final Object target) throws RLException {
    if (!m_engine.isMatchXLink() && !assertedJAXBElement) { // none were ever made
      return;
    }
    List list = listDefinstances(
      new ObjectFilter() {
        Object o = target;
        public boolean accept(Object object) {
           return (object instanceof Link && ((Link)object).getParent() == o) ||
            (object instanceof JAXBElement && ((JAXBElement)object).getValue() == o); 

        }
      
        public void reset() {}
      }
    );
    int size = list.size();
    for (int i = 0; i < size; ++i) {
      lockedRetractObject(list.get(i));
    }
  }
  
  // get class/assoc package
  private String getPackage(Object o) {
    String pkg = null;
    if (o instanceof RLObject) {
      String name = ((RLObject)o).getRLClass().getName();
      int last = name.lastIndexOf('.');
      if (last != -1) {
        pkg = name.substring(0, last);
      }
      else {
        pkg = "";
      }
    }
    else { // plain java
      pkg = o.getClass().getPackage().getName();
    }
    return pkg;
  }

 
  /**
   * Follows each non-null, non-primitive readable property; for Java beans the "class" property is
   * skipped so the walk does not enter Class objects.
   */
  private void walkProperties(Object object, Map visited, boolean isAssert, NRECtx cx) throws Exception {
    if (object instanceof RLObject) {
      RLObject rlo = (RLObject)object;
      RLProperty[] properties = rlo.getRLClass().getProperties();
      for (int i = 0; i < properties.length;  i++) {
        Object child = properties[i].get(rlo);
        if (child != null) {
          visitObject(child, object, visited, isAssert, false, properties[i].getName(), cx);
        }
      }
    } 
    else {
      LoadedClass loadedClass = 
        m_engine.getClassRegister().getLoadedClass(object.getClass().getName(), m_engine);
      
      Object child = null;
      Iterator entries = loadedClass.getPropertyDescriptorMap().values().iterator();
      while (entries.hasNext()) {
        LocalPD propertyDescriptor = (LocalPD)entries.next();

        if (propertyDescriptor.getName().equals("class")) {
          continue;
        }

        Method getMethod = propertyDescriptor.getReadMethod();
        if (getMethod != null) {
          if (getMethod.getReturnType().isPrimitive()) {
            continue;
          }
          
          child = getMethod.invoke(object, Types.s_noArgs);
          if (child != null) {
            visitObject(child, object, visited, isAssert, false, propertyDescriptor.getName(), cx);
          }
        }
      }
    }
  }
 
  /**
   * Elements are linkable and keep the collection's parent and property name, so a link points
   * from the element to the owner of the collection.
   */
  private void walkCollection(Collection collection, Object parent, Map visited, 
                              boolean isAssert, String linkProperty, NRECtx cx) throws Exception {
    Iterator entries = collection.iterator();
    while (entries.hasNext()) {
      visitObject(entries.next(), parent, visited, isAssert, true, linkProperty, cx);
    }
  }

  private void walkJavaArray(Object object, Object parent, Map visited, boolean isAssert, String linkProperty, NRECtx cx) throws Exception {
    Class component = object.getClass().getComponentType();
    // Primitive arrays hold no objects to assert, and the Object[] cast below would fail on them.
    if (component.isPrimitive()) {
      return;
    }

    Object[] objectArray = (Object[])object;

    for (int i = 0;  i < objectArray.length;  i++) {
      visitObject(objectArray[i], parent, visited, isAssert, true, linkProperty, cx);
    }
  }

  private void walkRLArray(RLObject arrayObject, Object parent, Map visited, boolean isAssert, String linkProperty, NRECtx cx) throws Exception {
    int dim = RLArray.getLength(arrayObject);

    for (int i = 0;  i < dim;  i++) {
      visitObject(RLArray.get(arrayObject, i), parent, visited, isAssert, true, linkProperty, cx);
    }
  }
   
  /**
   * Only associations with a references element are followed, through the property named by its
   * "using" attribute.
   */
  private void walkAssociations(OGInfo ogInfo, Object object, Map visited, boolean isAssert, NRECtx cx) throws Exception {
    List<AssociationType> associations = ogInfo.getAssociations();
    Iterator<AssociationType> associationIt = associations.iterator();
    while (associationIt.hasNext()) {
      AssociationType assoc = associationIt.next();
      ReferencesType refs = assoc.getReferences();
      if (refs == null) {
        // no descendant via this assoc
        continue;
      }
      Object child = null;
      String propertyName = refs.getUsing();
      if (object instanceof RLObject) {
        RLObject rlo = (RLObject)object;
        child = rlo.getRLClass().getProperty(propertyName).get(rlo);
      }
      else {
        String className = object.getClass().getName();
        LoadedClass loadedClass = m_engine.getClassRegister().getLoadedClass(className, m_engine);
        LocalPD property = 
          (LocalPD)loadedClass.getPropertyDescriptorMap().get(propertyName);
        Method get = property.getReadMethod();
        if (get != null) {  
          child = get.invoke(object, Types.s_noArgs);
        }
      }
      if (child != null) {
        visitObject(child, object, visited, isAssert, false, propertyName, cx);
      }
    }
  }

  private void lockedRetractObjectGraph(Object object, NRECtx cx) throws RLException {
    if (object == null) {
      throw cx.getExceptionFactory().createNullPointerException();
    }
    Map visited = new IdentityHashMap();

    try {
      visitObject(object, null, visited, false, false, null, cx);
    }
    catch (InvocationTargetException e) {
      throw ReflectFunctions.userException(e.getTargetException(), cx);
    }
    catch (RLException e) {
      throw e;
    }
    catch (Exception e) {
      throw m_engine.getExceptionFactory().createEngineException("assertObjectGraph: Internal Error", e);
    }
  }

  /**
   * undef just this instance, called from API
   */
  void undefinstanceNoRetract(Object object) {
    Fact factWrapper = (Fact)m_definstances.remove(object);
    if (factWrapper != null  &&  factWrapper.hasChangeNotifier()) {
      // unregister 
      removePropertyChangeListener(object);
    }
  }
   
  /**
   * Objects from a graph, and JAXBElements, are retracted with their linked and wrapping facts and
   * their subgraph; null is returned then.
   */
  private Fact lockedUndefinstance(Object object) throws RLException {
    Fact factWrapper;
    if (m_aogInstances.containsKey(object)  || object instanceof JAXBElement) {
      removeAOGRelated(object);
      lockedRetractObjectGraph(object, (NRECtx)m_engine.getGlobalContext());
      factWrapper = null;
    }
    else {
      factWrapper = lockedRetractObject(object);
    }
    return factWrapper;
  }

  public Fact undefinstance(Object object) throws RLException {
    Fact factWrapper;
    synchronized (m_workingMemoryLock) {
      factWrapper = lockedUndefinstance(object);
    }
    return factWrapper;
  }
   
  /**
   * The definstance is removed before retracting, so code run during the retract no longer sees
   * the object as a fact. Returns null if the object was not asserted.
   */
  private Fact lockedRetractObject(Object object) throws RLException {
    Fact fact = (Fact)m_definstances.get(object);
    undefinstanceNoRetract(object);
    if (fact != null) {
      lockedRetract(fact, (NRE)m_engine);
    }
    return fact;
  }

  /**
   * retract this instance, public API
   */
  public void retractObject(Object object) throws RLException {
    synchronized (m_workingMemoryLock) {
      lockedRetractObject(object);
    }
  }

  /**
   * retract graph, called from API
   */
  public void retractTree(Object object) throws RLException {
    synchronized (m_workingMemoryLock) {
      lockedRetractObjectGraph(object, (NRECtx)m_engine.getGlobalContext());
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
   * public API.
   */
  public List listDefinstances() {
    synchronized (m_workingMemoryLock) {
      return new ArrayList(m_definstances.keySet());
    }
  }  

  /**
   * public API.
   */
  public List listDefinstances(ObjectFilter filter) {
    synchronized (m_workingMemoryLock) {
      List list = new ArrayList();
      Set entries = m_definstances.keySet();
      Iterator it = entries.iterator();
      while (it.hasNext()) {
        Object instance = it.next();
        if (filter.accept(instance))
          list.add(instance);
      }
      return list;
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


  private void reassertObject(Object object, NRECtx cx) throws RLException {
    Fact fact = null;
    if ((fact = (Fact)m_definstances.get(object)) != null) {
      reassertObject(object, fact, cx);
    }
  }
  private void reassertObject(Object object, Fact fact, NRECtx cx) throws RLException {
    // treated as a modify of all properties
    completeModify(fact, object, null, cx);
  }
  
  private void updateSingleProperty(Object object, String propertyName, Object value, final NRECtx cx) throws RLException {
    Fact fact = null;
    if ((fact = (Fact)m_definstances.get(object)) != null) {
      // set up the pnv list and complete the modify
      List<PNV> propertiesModified = new ArrayList();
      PNV pnv = new PNV(propertyName, null);
      propertiesModified.add(pnv);
      completeModify(fact, object, propertiesModified, cx);
    }
    else {
      throw m_engine.getExceptionFactory().createEngineException("updateSingleProperty: Object not a fact: " + object.toString());
    }
  }
  
  /**
   * Writes each PNV value through the bean setter. An entry whose value already equals the current
   * one is removed, so the returned list (the same list) holds only real changes.
   */
  private List<PNV> updateJavaProperties(Object object, List<PNV> properties, final NRECtx cx) throws RLException {
    String className = object.getClass().getName();
    final Map propertyDescriptorMap = 
      (m_engine.getClassRegister().getLoadedClass(className, m_engine)).getPropertyDescriptorMap();
      
    LocalPD propertyDescriptor = null;
    try {
      int i = 0;
      while (i < properties.size()) {
        PNV pnv = (PNV)properties.get(i);
              
        propertyDescriptor = (LocalPD)propertyDescriptorMap.get(pnv.getName());
              
        Class type = propertyDescriptor.getReadMethod().getReturnType();
        Object propertyValue = propertyDescriptor.getReadMethod().invoke(object, Types.s_noArgs);                  
        Value factValue = Types.objectToValue(type, propertyValue);
                                  
        Value pnvValue = pnv.getValue().resolveValue(cx);
                    
        if (factValue.equals(pnvValue)) { 
          properties.remove(i);
          continue;
        }
              
        // these set the right values in the object
        Method setMethod = propertyDescriptor.getWriteMethod();
        Object setVal = Types.valueToObject(type , pnvValue, cx);
              
        setMethod.invoke(object, setVal);
        ++i;
      }
    }
    catch (InvocationTargetException e) {
      throw ReflectFunctions.userException(e.getTargetException(), cx);
    }
    catch (IllegalAccessException e) {
      throw m_engine.getExceptionFactory().createEngineException("updateJavaProperties: Method is not accessible", e);
    }
    catch (IllegalArgumentException e) {
      throw m_engine.getExceptionFactory().createEngineException("updateJavaProperties: Invalid argument", e);
    }
    
    return properties;  
  }
  
  /**
   * Same as updateJavaProperties for RL objects; an untyped property is compared as an RLObject.
   */
  private List<PNV> updateRLProperties(RLObject rlObject, List<PNV> properties, NRECtx cx) throws RLException {
    RLClass rlClass = rlObject.getRLClass();
    int i = 0;
    while (i < properties.size()) {
      PNV pnv = (PNV)properties.get(i);
      
      RLProperty property = rlClass.getProperty(pnv.getName());
      
      Object propertyValue = property.get(rlObject);
      Class type = property.getType();
      if (type == null) {
        type = RLObject.class;
      }
      Value factValue = Types.objectToValue(type, propertyValue);
      
      // must resolve the value in case its a var expr (on rhs of modify)
      Value pnvValue = pnv.getValue().resolveValue(cx);

      // see if the new value is the same as the old
      if (factValue.equals(pnvValue)) { 
        properties.remove(i);
        continue;
      }          

      Object setVal = Types.valueToObject(type , pnvValue, cx);
       
      property.set(rlObject, setVal);
      ++i;
    }
    
    return properties;
  }

  /**
   * Returns true only when a known fact had a property actually change and was not one that
   * reports its own changes; objects that are not facts are updated without any rule matching.
   */
  public boolean modifyObject(Object object, List<PNV> fpList, RTCtx cx) throws RLException {
    NRECtx ncx = (NRECtx)cx;
    synchronized (m_workingMemoryLock) {
      Fact fact = null;
      if ((fact = (Fact)m_definstances.get(object)) != null) {
        List<PNV> actualPropertiesModified = null;
        
        //
        // If a rhs modify occurs the java bean may not have been modified, so compare the beans to modified
        // list and remove any matches.
        //
        if (object instanceof RLObject) {
          actualPropertiesModified = updateRLProperties((RLObject)object, fpList, ncx);
        }
        else {
          actualPropertiesModified = updateJavaProperties(object, fpList, ncx);
        }

        //
        // If all the properties were the same there is now nothing modified, so return false
        //  
        if (actualPropertiesModified.size() == 0) {
          return false;
        }
        
        //
        // If PAPCL skip the modify since we already took care of it during APCL call.
        //
        if (fact instanceof JavaFact && ((JavaFact)fact).hasChangeNotifier()) {
          // The object's change listener already ran a modify for each setter call made above.
          return false;
        }
        
        completeModify(fact, object, actualPropertiesModified, ncx);
        return true;
      }
      if (object instanceof RLObject) {
        return modifyRLProperties((RLObject)object, fpList, ncx);
      } else {
        return modifyBeanProperties(object, fpList, ncx);
      }
    }
  }

  /**
   * A null propertiesModified means all properties changed, so every evaluated rule on the type
   * sees the modify.
   */
  private void completeModify(Fact fact, Object object, List<PNV> propertiesModified, 
                              NRECtx cx) throws RLException {
   try {
     // add to logical support information
     if (m_logicalSupport != null) {
       m_logicalSupport.factAsserted(cx, fact, false);
     }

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

  public void treatAsModified(Object object, List<PNV> fpList, RTCtx cx) throws RLException {
    NRECtx ncx = (NRECtx)cx;
    synchronized (m_workingMemoryLock) {
      Fact fact = null;
      if ((fact = (Fact)m_definstances.get(object)) != null) {
        NRE engine = (NRE)ncx.getRT();
        completeModify(fact, object, fpList, ncx);
      }
    }
  }

  /**
   * Called by objects that report their changes; events for objects no longer asserted are
   * ignored.
   */
  public void propertyChange(PropertyChangeEvent pce) {
    // use the try/catch since exceptions cannot be thrown from here
    Object object = pce.getSource();
    try {
     
      synchronized (m_workingMemoryLock) {
        // double check the object is asserted
        if (m_definstances.get(object) == null) {
          return;
        }
        
        String propertyName = pce.getPropertyName(); // null means reassert all
        Object newValue = pce.getNewValue();
        final NRECtx cx = (NRECtx)m_engine.getGlobalContext();
        if (propertyName == null) {
          reassertObject(object, cx);
        }
        else {
          // update the fact for this object
          updateSingleProperty(object, propertyName, newValue, cx);
        }
      }
    }
    catch (RLException e) {
      // cannot throw so have to printStackTrace 
      System.out.println("Error while processing asynchronous property change notification\n" + e);
      e.printStackTrace();
      if (e.getCause() != null) {
        e.getCause().printStackTrace();
      }
    }
    
  }
  
  /**
   * public query
   */
  public Fact getFact(Object object) {
    synchronized (m_workingMemoryLock) {
      return (Fact)m_definstances.get(object);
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
