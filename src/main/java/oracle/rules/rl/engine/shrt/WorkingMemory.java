/*
 * Keeps an identity map from asserted Java or RL objects to their facts, guarded by one lock
 * object, and keeps those facts in step with changes to the objects. Objects that offer
 * addPropertyChangeListener can be registered, so that propertyChange turns each bean event into a
 * reassert or a single-property modify. assertObjectGraph walks the graph reachable from a root,
 * following class associations or the properties of objects in listed packages, and asserts each
 * object reached along with optional Link facts. retractTree and undefinstance walk the same graph
 * to retract it. modifyObject writes property changes and passes only the changed ones to
 * completeModify, and subclasses supply fact storage, retraction, the modify step and the context
 * slot for a package spec.
 */
package oracle.rules.rl.engine.shrt;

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
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.session.Link;
import oracle.rules.rl.xml.AssociationType;
import oracle.rules.rl.xml.ReferencesType;

public abstract class WorkingMemory implements Serializable, PropertyChangeListener   {
  /**
   * transient, so it is null after deserialization until setEngine sets it again.
   */
  protected transient RT m_engine;

  // This is the root object the working memory uses exclusively for locking.
  protected Object                    m_workingMemoryLock = new String("WM_LOCK");
  /**
   * Logical clock: assignTime stamps facts 1, 2, 3 and so on after each reset, and getTime returns
   * the latest stamp.
   */
  private int                         m_time = 0;
  /**
   * Next fact id to hand out; it starts at 0 and reset sets it back to 0.
   */
  private int                         m_nextFactId; 
  /**
   * PropertyChangeListener class as the engine finds it, looked up once and then reused by
   * getAPCL.
   */
  private Class                       pcl;
  /**
   * Per concrete class, whether it has a public addPropertyChangeListener(PropertyChangeListener),
   * so the reflection lookup result is cached per class.
   */
  private HashMap<Class, Boolean>     pclSupportP = new HashMap<Class, Boolean>();
  /**
   * Identity set, stored as object to itself, of the objects this memory has registered on as a
   * listener; reset unregisters from all of them.
   */
  private Map<Object, Object>         cnos = new IdentityHashMap<Object, Object>();

  /**
   * Identity map from each asserted object to its Fact; identity rather than equals, so two equal
   * beans are separate entries.
   */
  protected Map m_definstances = new IdentityHashMap();

  /**
   * Objects asserted by a graph walk, mapped to the OGInfo that walk used, so retraction can
   * follow the same associations or properties again.
   */
  protected Map<Object,OGInfo> m_aogInstances = new IdentityHashMap();

  /**
   * Set once any JAXBElement is asserted in a graph walk; together with the engine's link
   * matching, it lets removeAOGRelated skip its scan.
   */
  protected boolean assertedJAXBElement = false;

  public WorkingMemory(RT engine) {
    super();
    setEngine(engine);
  }

  void setEngine(RT engine) {
    m_engine = engine;
  }

  /**
   * Leaves m_definstances and the facts alone; only the counters and the listener registrations
   * are reset.
   */
  public void reset() throws RLException {
    synchronized(m_workingMemoryLock) {
      // Reset the clock and unregister from all observed objects
      m_time = 0;
      m_nextFactId = 0;

      // Unregisters in the loop and clears afterwards, because removePropertyChangeListener would
      // remove from cnos while its key set is being iterated.
      if (this.cnos.size() > 0) {
          for (Object o : this.cnos.keySet())  {
             _removePropertyChangeListener(o);
          }
          this.cnos.clear();
      }
    }
  }

  public final Object getWorkingMemoryLock() {
      return m_workingMemoryLock;
  }

  public int getTime() { return m_time; }

  public void assignTime(Fact fact) {
        // Pre-increment, so the first fact stamped after a reset gets time 1.
        fact.updateTime(++m_time);
  }

  protected void resetTime() { m_time = 0; }

  /**
   * Post-increment, so ids run 0, 1, 2 and so on from the last reset.
   */
  protected int consumeFactId() { return m_nextFactId++; }

  /**
   * Returns the object's public addPropertyChangeListener method, or null if it has none. The
   * object must be an instance of the class the engine finds for className, or an engine exception
   * is thrown. A cached FALSE skips reflection and returns null. A cached TRUE repeats getMethod
   * to obtain the Method.
   */
  protected Method getAPCL(String className, Object object) throws RLException 
    {
    Method apcl = null;
    Class test = m_engine.findClass(className);

    // An object loaded by another class loader fails here even when its class name matches.
    if (!test.isAssignableFrom(object.getClass())) {
      throw m_engine.getExceptionFactory().createEngineException("DefinstanceList.definstance: Object to assert of type: " + object.getClass() + " was loaded with uncompatible class loader: " + object.getClass().getClassLoader());
    }

    // Check if the object has defined addPropertyChangeListener() method in its interface
    Boolean pclSupport = pclSupportP.get(object.getClass());
    if (pclSupport == null || pclSupport == Boolean.TRUE) {
      if (pcl == null) {
          pcl = m_engine.findClass("java.beans.PropertyChangeListener");
      }
      try
      {
        apcl = object.getClass().getMethod("addPropertyChangeListener", pcl);
      } catch (NoSuchMethodException nsme) {
      }
      // Mark the support for the object class so that
      // the reflection operation is not invoked any more
      // for that class
      if (pclSupport == null) {
        pclSupportP.put(object.getClass(), (apcl != null?Boolean.TRUE:Boolean.FALSE));
      }
    }
    return apcl;
  }

  /**
   * The object is put in cnos only after invoke succeeds, so a failed registration is never
   * unregistered later by reset. An exception from the object's own method is reported through its
   * target exception.
   */
  protected void registerChangeListener(Object object, Method apcl) throws RLException 
    {
    try {
      apcl.invoke(object, new Object[] {this});
        cnos.put(object, object);
    } catch (java.lang.reflect.InvocationTargetException ite) {
      throw m_engine.getExceptionFactory().createEngineException("DefinstanceList.assertObject: Cannot add PropertyChangeListener", ite.getTargetException());
    } catch (IllegalAccessException iae) {
      throw m_engine.getExceptionFactory().createEngineException("DefinstanceList.assertObject: Class or method is not accessible", iae);
    }
  }

    /**
     * Unregisters and forgets the object; a failure to unregister is ignored.
     */
    protected void removePropertyChangeListener(Object o) {
        _removePropertyChangeListener(o);
        cnos.remove(o); 
    }

    /**
     * Looks the method up by reflection on each call. A missing method or a failing call is
     * swallowed, so retract and reset carry on for any object.
     */
    private void _removePropertyChangeListener(Object o) {
        try {
           Method m = o.getClass().getMethod("removePropertyChangeListener", PropertyChangeListener.class);
           m.invoke(o, new Object[] { this });
        }
        catch (Exception ex) {   // invocation or nonexistent method
        }

    } 

  protected void resetPCLSupport() {
  }

  /**
   * Sets the properties, and returns true if the converted current value of any differed from the
   * new one.
   */
  protected boolean modifyRLProperties(RLObject obj, List<PNV> modifications, RTCtx context) throws RLException {
    boolean modified = false;
    RLClass rlc = obj.getRLClass();
    int count = modifications.size();
    for (int i = 0; i != count; i++) 
    {
      PNV pnv = modifications.get(i);
      // Each value is resolved in the context first, so an expression is compared and written by
      // its result.
      Value v =  pnv.getValue().resolveValue(context);
      RLProperty pd = rlc.getProperty(pnv.getName());

      // A null property type is taken as RLObject for both the comparison and the conversion.
      Class c = pd.getType();
      // no declared property type: the value is an RLObject
      if (c == null) {
          c = RLObject.class;
      }
      // Compares as Values: the current property is converted with type c and compared with the
      // new Value, so setting a property holding 5 to 5 leaves modified false.
      if (!v.equals(Types.objectToValue(c, pd.get(obj)))) {
        modified = true;
      }
      // Written even when the value is unchanged.
      pd.set(obj, Types.valueToObject(c, v, context));
    }
    return modified;
  }

  /**
   * Bean variant through read and write methods; an unknown name fails, and so does a property
   * with no write method, as read-only.
   */
  protected boolean modifyBeanProperties(Object o, List<PNV> modifications, RTCtx context) throws RLException {
    Method rm = null;
    boolean modified = false;
    try {
      RT engine = context.getRT();
      // Property descriptors come from the class register's entry for the object's runtime class
      // name.
      Map pdMap = engine.getClassRegister().getLoadedClass(o.getClass().getName(), engine).getPropertyDescriptorMap();

      Object[] args = new Object[1];
      int count = modifications.size();
      for (int i = 0; i != count; i++) {
        PNV pnv = modifications.get(i);
        Value v =  pnv.getValue().resolveValue(context);
        LocalPD pd = (LocalPD) pdMap.get(pnv.getName());
        
        if (pd == null) {
          throw context.getExceptionFactory().createEngineException("No such property: " + pnv.getName());
        }
        // A property without a read method is skipped: it is neither compared nor written.
        if ((rm = pd.getReadMethod()) != null) {
          Object currentValue = rm.invoke(o, Types.s_noArgs);
          if (!v.equals(Types.objectToValue(rm.getReturnType(), currentValue))) {
            modified = true;
          }
          // rm is reused for the write method, so the IllegalArgumentException message names the
          // setter once one has been reached.
          if ((rm = pd.getWriteMethod()) == null) {
            throw context.getExceptionFactory().createEngineException("Read-only property: " + pnv.getName());
          }
          args[0] = Types.valueToObject((rm.getParameterTypes())[0], v, context);
          // Properties are written one at a time, so a failure on a later one leaves the earlier
          // ones already set.
          rm.invoke(o, args);
        }
      }
    } catch (java.lang.reflect.InvocationTargetException ite) {
      // An exception thrown inside a getter or setter is rethrown as the rule-language user
      // exception for its target.
      throw oracle.rules.rl.engine.shrt.ReflectFunctions.userException(ite.getTargetException(), context);
    } catch (IllegalAccessException iae) {
      // Wraps IllegalAccessException into RLException
      throw context.getExceptionFactory().createEngineException("Method is not accessible", iae);
    } catch (IllegalArgumentException iae) {
      throw context.getExceptionFactory().createEngineException("Invalid argument to " + rm, iae);
    }
    return modified;
  }

  // The object graph, definstance and modify handling below is shared by the engines' working
  // memories; each supplies the hooks at the end.

  public static class OGInfo implements Serializable {
    /**
     * Package names of a package spec; null when associations are followed.
     */
    private Set<String> pkgs;
    /**
     * Associations gathered from the class and its known superclasses. Non-null exactly when
     * associations are followed, which followingAssociations tests.
     */
    private List<AssociationType> associations;
     
    /**
     * The spec is first tried as a class name. If the symbol table has no such class, it is split
     * on ':' into package names, e.g. "a.b:c.d" gives {a.b, c.d}.
     */
    OGInfo(String spec, RT engine) throws RLException {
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
     * Always follows associations, using the class of the object or of the value inside a
     * JAXBElement. A Java object's class is auto fact-classed under the class register's lock
     * before its symbol is looked up.
     */
    OGInfo(Object object, RTCtx cx) throws RLException {
      // if annotated element it's the datatype that matters
      if (object instanceof JAXBElement) {
        object = ((JAXBElement)object).getValue();
      }
      RT engine = cx.getRT();
      Symbols symbols = engine.getRLSymbols();
      String className = getClassName(object);
      if (!(object instanceof RLObject)) {
        ClassRegister classRegister = engine.getClassRegister();
        LoadedClass loadedClass = classRegister.getLoadedClass(className, engine);  
        // fact class it if not already
        synchronized (classRegister) {
          // The check and the fact-classing happen under one lock, so concurrent callers cannot
          // both see the class as not fact-classed and both fact-class it.
          if (!loadedClass.isFactClassed()) {
            classRegister.autoFactclass(engine, loadedClass, cx);
          }
        }
      }
      populateAssociations(symbols.getClass(className), symbols);
    }
    
    /**
     * Starts a fresh list before the recursive gather.
     */
    private void populateAssociations(ClassSymbol classSymbol, Symbols symbols) throws RLException {
      associations = new ArrayList();
      getAssociationsForClass(classSymbol, symbols);
    }
    
    /**
     * Depth-first: the class's own associations come first, then each superclass's in the order
     * getSupers lists them. A class definition is used in preference to a fact class type.
     */
    private void getAssociationsForClass(ClassSymbol classSymbol, Symbols symbols) throws RLException {
      List associationsRaw = null;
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
   * RL objects are named by their RL class, others by their Java class.
   */
  protected static String getClassName(Object object) {
    if (object instanceof RLObject) {
      return ((RLObject)object).getRLClass().getName();
    }
    return object.getClass().getName();
  }


  /**
   * Does not set a package spec on the context, so with none already set each object reached
   * builds its own association-following OGInfo. One identity visited map per call stops cycles
   * and repeats, and the whole walk runs under the working-memory lock. Reflection failures in
   * user getters become user exceptions; other non-RL exceptions become an internal error.
   */
  public Value assertObjectGraph(Object object, RTCtx cx) throws RLException {
    if (object == null) {
      throw cx.getExceptionFactory().createNullPointerException();
    }
    Map visited = new IdentityHashMap();

    synchronized (m_workingMemoryLock) {
      try {
        visitObject(object, null, visited, true, false, null, cx);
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
    return Funcall.NULL;
  }
  
  /**
   * Asserts the graph reachable from the object, following either the
   * associations of the named class or the properties of objects in the named packages.
   */
  public Value assertObjectGraph(String name, Object object, RTCtx cx) throws RLException {
    if (object == null || name == null) {
      throw cx.getExceptionFactory().createNullPointerException();
    }
    // get the contexts package resolution
    OGInfo ogInfo = new OGInfo(name, m_engine);
    Object value;
    if (object instanceof JAXBElement) {
      value = ((JAXBElement)object).getValue();
    } else {
      value = object;
    }
    
    // In association mode ogInfo serves only for the instance check and is not stored, so the walk
    // derives each object's OGInfo from its own class; only a package spec is put on the context.
    // The root must be of the named class, or its package must be listed, before anything is
    // asserted.
    if (ogInfo.followingAssociations()) {
      if (!ReflectFunctions.instanceOf(value, name, cx)) {
        // if we have class/assoc we must do object/class check
        throw cx.getExceptionFactory().createClassCastException(name);
      }
    } else if (!ogInfo.getPackages().contains(getPackage(value))) {
      // otherwise we must do object/package check
      throw cx.getExceptionFactory().createIllegalArgumentException(value.getClass().getName(), "assertTree");
    } else { // in right package
      // populate in case descending into anonymous
      setOGInfo(cx, ogInfo);
    }
    

    Map visited = new IdentityHashMap();

    synchronized (m_workingMemoryLock) {
      try {
        // The original argument is walked, so a JAXBElement root is itself asserted as a wrapper
        // fact.
        visitObject(object, null, visited, true, false, null, cx);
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
      finally {
        // the package spec holds for this call only
        setOGInfo(cx, null);
      }
    }
    return Funcall.NULL;
  }

  /**
   * switch on object type, recurse for the leaves.
   */
  private void visitObject(Object object, Object parent, Map visited, 
                           boolean isAssert, boolean linkable, String linkProperty, RTCtx cx) 
    throws Exception {
         
    // The tests run in order: collections, Java arrays and RL arrays are containers and are never
    // asserted themselves. Their elements are visited with the container's parent and link
    // property and marked linkable. Anything else is asserted or retracted depending on isAssert.
    if (object == null) {
      return;
    }
    
    // Checked by identity, so cycles and shared children are visited once per walk.
    if (visited.containsKey(object)) {
      return;
    }
    
    // Marked before descending, so a cycle back to this object stops here.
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
        // The wrapped value is walked and asserted first, then the wrapper itself is asserted as a
        // separate fact.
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

  /**
   * linkable is set only by the container walks, so a Link is asserted only for an element reached
   * through a collection or array, only when it has a parent and only when the engine matches
   * links.
   */
  private void assertObjectInGraph(Object object, Object parent, Map visited, 
                                   boolean isAssert, boolean linkable, String linkProperty, RTCtx cx) 
    throws Exception {
    
    // An object is asserted only if its graph rule applies: associations always do; a package spec
    // applies only when the object's package is listed. Children are visited before the object is
    // asserted; the object is registered first, so that retracting it after a failure half-way
    // retracts the children already asserted.
    boolean packageFound = false;
    OGInfo ogInfo = getOGInfo(cx);
    // A package spec on the context applies to every object of the walk; without one, each object
    // gets association info from its own class.
    if (ogInfo == null) {
      ogInfo = new OGInfo(object, cx);
    }
    if (ogInfo.followingAssociations()) {
      m_aogInstances.put(object, ogInfo);
      walkAssociations(ogInfo, object, visited, isAssert, cx);
    } else if (packageFound = ogInfo.getPackages().contains(getPackage(object))) {
      m_aogInstances.put(object, ogInfo);
      walkProperties(object, visited, isAssert, cx);
    }
    // packageFound stays false in association mode, which is why followingAssociations is tested
    // again here. In package mode an object whose package is not listed is neither recorded,
    // walked nor asserted, so the walk stops at it.
    if (ogInfo.followingAssociations() || packageFound) {
      assertObject(object, cx);
      if (parent != null && linkable && m_engine.isMatchXLink()) {
        // means this was a one to one relationship
        Link link = new Link(object, linkProperty, parent);
        assertObject(link, cx);
      }
    }
  }

  /**
   * The object's own fact is retracted first, then its JAXB value or its recorded OGInfo drives
   * the walk to children. Only objects recorded in m_aogInstances are descended into, so an object
   * asserted on its own ends the walk.
   */
  private void retractObjectInGraph(Object object, Object parent, Map visited, 
                                    boolean isAssert, boolean linkable, String linkProperty, RTCtx cx)
    throws Exception {
                      
    // retract it
    lockedRetractObject(object);
    if (object instanceof JAXBElement) {
      visitObject(((JAXBElement)object).getValue(), parent, visited, false, linkable, linkProperty, cx);
    } else {                  
      OGInfo ogInfo = m_aogInstances.remove(object);
      if (ogInfo != null) {
        // Links whose parent is this object and JAXB wrappers of it are retracted before the
        // children.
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
   * Scans every definstance with an identity filter, which costs one pass over all definstances
   * per retracted object.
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
      // Matches are collected first and retracted afterwards, because retracting changes
      // m_definstances.
      lockedRetractObject(list.get(i));
    }
  }
  
  // get class/assoc package
  private String getPackage(Object o) {
    // RL class names are split at the last dot, e.g. "a.b.C" gives "a.b", and a name with no dot
    // gives the empty string.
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
   * Package mode: every non-null property value is visited as a child, with this object as parent
   * and linkable false. Java beans skip the "class" property and primitive-typed getters, so no
   * Class object or boxed primitive is visited; properties without a getter are skipped.
   */
  private void walkProperties(Object object, Map visited, boolean isAssert, RTCtx cx) throws Exception {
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
 
  private void walkCollection(Collection collection, Object parent, Map visited, 
                              boolean isAssert, String linkProperty, RTCtx cx) throws Exception {
    Iterator entries = collection.iterator();
    while (entries.hasNext()) {
      visitObject(entries.next(), parent, visited, isAssert, true, linkProperty, cx);
    }
  }

  private void walkJavaArray(Object object, Object parent, Map visited, boolean isAssert, String linkProperty, RTCtx cx) throws Exception {
    // Primitive arrays hold no objects to visit, and for any array of references the Object[] cast
    // below holds.
    Class component = object.getClass().getComponentType();
    if (component.isPrimitive()) {
      return;
    }

    Object[] objectArray = (Object[])object;

    for (int i = 0;  i < objectArray.length;  i++) {
      visitObject(objectArray[i], parent, visited, isAssert, true, linkProperty, cx);
    }
  }

  private void walkRLArray(RLObject arrayObject, Object parent, Map visited, boolean isAssert, String linkProperty, RTCtx cx) throws Exception {
    // Elements are read through RLArray, and each one is visited as a linkable child of the
    // container's parent.
    int dim = RLArray.getLength(arrayObject);

    for (int i = 0;  i < dim;  i++) {
      visitObject(RLArray.get(arrayObject, i), parent, visited, isAssert, true, linkProperty, cx);
    }
  }
   
  /**
   * Each association's references.using names the property that holds the child, read through the
   * RL property or the Java getter. Associations with no references and null children are skipped.
   * Children are visited with this object as parent, linkable false and the property name as link
   * property.
   */
  private void walkAssociations(OGInfo ogInfo, Object object, Map visited, boolean isAssert, RTCtx cx) throws Exception {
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
          loadedClass.getPropertyDescriptorMap().get(propertyName);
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

  /**
   * Caller holds the lock; the retraction walk starts at the object with no parent and a fresh
   * visited map.
   */
  private void lockedRetractObjectGraph(Object object, RTCtx cx) throws RLException {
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
  protected void undefinstanceNoRetract(Object object) {
    // Drops the object-to-fact mapping without retracting the fact. The listener is removed only
    // if that fact has a change notifier.
    Fact factWrapper = (Fact)m_definstances.remove(object);
    if (factWrapper != null  &&  factWrapper.hasChangeNotifier()) {
      // unregister 
      removePropertyChangeListener(object);
    }
  }
   
  /**
   * Graph members and JAXB wrappers are retracted as a graph and give null. Any other object is
   * retracted alone and gives its fact, or null if it was not asserted.
   */
  private Fact lockedUndefinstance(Object object) throws RLException {
    Fact factWrapper;
    if (m_aogInstances.containsKey(object)  || object instanceof JAXBElement) {
      removeAOGRelated(object);
      lockedRetractObjectGraph(object, m_engine.getGlobalContext());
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
   * The fact is read before undefinstanceNoRetract removes the mapping, because lockedRetract
   * needs it afterwards.
   */
  protected Fact lockedRetractObject(Object object) throws RLException {
    Fact fact = (Fact)m_definstances.get(object);
    undefinstanceNoRetract(object);
    if (fact != null) {
      lockedRetract(fact);
    }
    return fact;
  }

  /**
   * retract this instance, public API
   */
  public void retractObject(Object object) throws RLException {
    // Retracts only this object's fact, not any graph below it; undefinstance handles graph
    // members.
    synchronized (m_workingMemoryLock) {
      lockedRetractObject(object);
    }
  }

  /**
   * retract graph, called from API
   */
  public void retractTree(Object object) throws RLException {
    synchronized (m_workingMemoryLock) {
      // Uses the engine's global context for the walk.
      lockedRetractObjectGraph(object, m_engine.getGlobalContext());
    }
  }

  /**
   * public API.
   */
  public List listDefinstances() {
    synchronized (m_workingMemoryLock) {
      // A copy taken under the lock, so callers can iterate it while the memory changes.
      return new ArrayList(m_definstances.keySet());
    }
  }  

  /**
   * public API.
   */
  public List listDefinstances(ObjectFilter filter) {
    // The filter is called while the working-memory lock is held.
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
   * An object without a fact is ignored.
   */
  protected void reassertObject(Object object, RTCtx cx) throws RLException {
    Fact fact = null;
    if ((fact = (Fact)m_definstances.get(object)) != null) {
      reassertObject(object, fact, cx);
    }
  }
  /**
   * A null property list tells completeModify that every property may have changed.
   */
  protected void reassertObject(Object object, Fact fact, RTCtx cx) throws RLException {
    // treated as a modify of all properties
    completeModify(fact, object, null, cx);
  }
  
  /**
   * Builds a one-element PNV list with the property name and a null value and hands it to
   * completeModify. An object with no fact is an engine error.
   */
  private void updateSingleProperty(Object object, String propertyName, Object value, final RTCtx cx) throws RLException {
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
   * Writes each PNV through the bean's setter and removes from the list, in place, those whose
   * value equals the getter's value before the write. The returned list is the same list object
   * and holds only changed properties. Example: [a=1, b=2] on a bean with a=1 and b=5 writes both
   * and returns [b=2].
   */
  private List<PNV> updateJavaProperties(Object object, List<PNV> properties, final RTCtx cx) throws RLException {
    String className = object.getClass().getName();
    final Map propertyDescriptorMap = 
      (m_engine.getClassRegister().getLoadedClass(className, m_engine)).getPropertyDescriptorMap();
      
    LocalPD propertyDescriptor = null;
    try {
      int i = 0;
      while (i < properties.size()) {
        PNV pnv = properties.get(i);
              
        propertyDescriptor = (LocalPD)propertyDescriptorMap.get(pnv.getName());
              
        // The getter's return type is used both for the comparison and for converting the setter
        // argument.
        Class type = propertyDescriptor.getReadMethod().getReturnType();
        Object propertyValue = propertyDescriptor.getReadMethod().invoke(object, Types.s_noArgs);                  
        Value factValue = Types.objectToValue(type, propertyValue);
                                  
        Value pnvValue = pnv.getValue().resolveValue(cx);
                    
        // these set the right values in the object
        Method setMethod = propertyDescriptor.getWriteMethod();
        Object setVal = Types.valueToObject(type , pnvValue, cx);
              
        setMethod.invoke(object, setVal);

        if (factValue.equals(pnvValue)) { 
          // i is not advanced after a removal, because the next entry has shifted into slot i.
          properties.remove(i);
          continue;
        }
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
   * Same in-place filtering as updateJavaProperties, over RL properties, with a null property type
   * taken as RLObject.
   */
  private List<PNV> updateRLProperties(RLObject rlObject, List<PNV> properties, RTCtx cx) throws RLException {
    RLClass rlClass = rlObject.getRLClass();
    int i = 0;
    while (i < properties.size()) {
      PNV pnv = properties.get(i);
      
      RLProperty property = rlClass.getProperty(pnv.getName());
      
      Object propertyValue = property.get(rlObject);
      Class type = property.getType();
      if (type == null) {
        type = RLObject.class;
      }
      Value factValue = Types.objectToValue(type, propertyValue);
      
      // must resolve the value in case its a var expr (on rhs of modify)
      Value pnvValue = pnv.getValue().resolveValue(cx);

      Object setVal = Types.valueToObject(type , pnvValue, cx);
       
      // Written before the comparison, so an unchanged value is still set.
      property.set(rlObject, setVal);

      // see if the new value is the same as the old
      if (factValue.equals(pnvValue)) { 
        properties.remove(i);
        continue;
      }          
      ++i;
    }
    
    return properties;
  }

  /**
   * For an asserted object, writes the properties, keeps only those that changed and calls
   * completeModify, returning true only in that case. It returns false if nothing changed or if
   * the fact has a change notifier, and fpList itself is shortened. For an object without a fact,
   * the values are only written, through modifyRLProperties or modifyBeanProperties, and their
   * result is returned.
   */
  public boolean modifyObject(Object object, List<PNV> fpList, RTCtx cx) throws RLException {
    synchronized (m_workingMemoryLock) {
      Fact fact = null;
      if ((fact = (Fact)m_definstances.get(object)) != null) {
        List<PNV> actualPropertiesModified = null;
        
        //
        // If a rhs modify occurs the java bean may not have been modified, so compare the beans to modified
        // list and remove any matches.
        //
        if (object instanceof RLObject) {
          actualPropertiesModified = updateRLProperties((RLObject)object, fpList, cx);
        }
        else {
          actualPropertiesModified = updateJavaProperties(object, fpList, cx);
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
        if (fact.hasChangeNotifier()) {
          return false;
        }
        
        completeModify(fact, object, actualPropertiesModified, cx);
        return true;
      }
      if (object instanceof RLObject) {
        return modifyRLProperties((RLObject)object, fpList, cx);
      } else {
        return modifyBeanProperties(object, fpList, cx);
      }
    }
  }

  /**
   * Runs completeModify with fpList as given, without writing or comparing any values; objects
   * with no fact are ignored.
   */
  public void treatAsModified(Object object, List<PNV> fpList, RTCtx cx) throws RLException {
    synchronized (m_workingMemoryLock) {
      Fact fact = null;
      if ((fact = (Fact)m_definstances.get(object)) != null) {
        completeModify(fact, object, fpList, cx);
      }
    }
  }

  /**
   * Runs on whichever thread fires the bean event and takes the working-memory lock there. Only
   * RLException is caught; a runtime exception propagates back to the object that fired the event.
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
        final RTCtx cx = m_engine.getGlobalContext();
        // A null property name reasserts the whole object; otherwise only the named property is
        // modified.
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
    // Returns null for an object that is not asserted.
    synchronized (m_workingMemoryLock) {
      return (Fact)m_definstances.get(object);
    }
  }

  public abstract Iterator listFacts();

  /**
   * Used by the graph walk for each asserted object, JAXB wrapper and Link, with the
   * working-memory lock held.
   */
  public abstract Value assertObject(Object object, RTCtx context) throws RLException;
  public abstract Object getObject(int factId);

  /**
   * The OGInfo of an assertTree over packages, as set on the engine's context.
   */
  protected abstract OGInfo getOGInfo(RTCtx cx);

  /**
   * assertObjectGraph sets a package spec before its walk and clears it with null in its finally
   * block.
   */
  protected abstract void setOGInfo(RTCtx cx, OGInfo ogInfo);

  /**
   * Retracts the fact of an object that is no longer a definstance. The caller holds the lock.
   */
  protected abstract void lockedRetract(Fact fact) throws RLException;

  /**
   * Matches the rules again after the fact's object changed; a null list means every property.
   */
  protected abstract void completeModify(Fact fact, Object object, List<PNV> propertiesModified,
                                         RTCtx cx) throws RLException;
}
