package oracle.rules.rl.engine.nre;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import oracle.rules.rl.RLArray;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.RLProperty;
import oracle.rules.rl.engine.shrt.JessEvent;
import oracle.rules.rl.engine.shrt.LoadedClass;
import oracle.rules.rl.engine.shrt.LocalPD;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.TraceListener;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.trace.ActivationData;
import oracle.rules.rl.trace.ActivationTrace;
import oracle.rules.rl.trace.ArrayValue;
import oracle.rules.rl.trace.BeanObject;
import oracle.rules.rl.trace.BeanProperty;
import oracle.rules.rl.trace.CollectionValue;
import oracle.rules.rl.trace.FactTrace;
import oracle.rules.rl.trace.PropertyValue;
import oracle.rules.rl.trace.RuleCompilationTrace;
import oracle.rules.rl.trace.RuleTrace;

/**
 * Implementation of the RLTraceListener within the NRE framework
 */
class NRETraceListener extends TraceListener {
  /**
   * Creates NRETraceListener.
   */
  public NRETraceListener() {
  }

  /**
   *@see oracle.rules.rl.engine.shrt.TraceListener#populateFactTrace(FactTrace,JessEvent,RTCtx)
   */
  @Override
  public void populateFactTrace(FactTrace fTrace, JessEvent evt, RTCtx ctx) {
    NRE nre = (NRE) ((NRECtx) ctx).getRT();
    Fact fact = (Fact) evt.getObject();
    fTrace.setFactId(fact.getFactId());

    Object object = fact.getObject();
    String cName = object.getClass().getName();
    String tName = null;

    try {
      if (!(object instanceof RLObject)) {
        LoadedClass cl = nre.getClassRegister().getLoadedClass(cName, nre);
        LoadedClass temp = cl;
        while (temp != null) {
          // Walks up the superclasses to the first class that is not an auto fact class, so the
          // trace shows the declared fact type.
          if (!temp.isAutoFactClassed()) {
            tName = temp.getJavaClass().getName();
            temp = null;
          } else {
            temp = temp.getSuperClass();
          }
        }
      } else {
        tName = ((RLObject) object).getRLClass().getName();
        cName = tName;
      }

      // If no such class is found, or only Object is, the concrete class name is used.
      if (tName == null || tName.equals("java.lang.Object")) {
        tName = cName; // default on concrete type
      }
      fTrace.setFactType(tName);

      BeanObject beanObject = new BeanObject();
      beanObject.setObjectType(cName);
      fTrace.setFactObject(beanObject);

      // A fresh identity map stops cycles in the object graph; any failure leaves the trace only
      // partly filled and is not reported.
      walkProperties(beanObject.getProperties(), object, new IdentityHashMap(), nre);
    } catch (Exception e) {

    }
  }

  /**
   * @see oracle.rules.rl.engine.shrt.TraceListener#populateActivationTrace(ActivationTrace,JessEvent)
   */
  @Override
  public void populateActivationTrace(ActivationTrace trace, JessEvent inputEvent) {

    Activation act = (Activation) inputEvent.getObject();
    populateFromActivation(trace, act, true);
  }

  /**
   * Fact ids are included only at trace level 2.
   * @see oracle.rules.rl.engine.shrt.TraceListener#populateRuleTrace(oracle.rules.rl.trace.RuleTrace, oracle.rules.rl.engine.shrt.JessEvent)
   */
  @Override
  public void populateRuleTrace(RuleTrace trace, JessEvent inputEvent) {
    Activation act = (Activation) inputEvent.getObject();
    // Activation traces always include fact ids; rule traces include them only at trace level 2.
    populateFromActivation(trace, act, getTraceLevel() == 2);
  }

  /**
   * @see oracle.rules.rl.engine.shrt.TraceListener#populateRuleCompilationTrace(oracle.rules.rl.trace.RuleCompilationTrace, oracle.rules.rl.engine.shrt.JessEvent)
   */
  @Override
  public void populateRuleCompilationTrace(RuleCompilationTrace trace, JessEvent inputEvent) {
    trace.setRuleName(((NRRule) inputEvent.getObject()).getFullName());
    trace.setCompilation("");
  }

  /**
   * Fills the activation data from an activation.
   * @param trace - object accumulating the values of the activation
   * @param act - the activation
   * @param withIDs - whether to add the token time and the ids of the facts in the tuple
   */
  private final void populateFromActivation(ActivationData trace, Activation act, boolean withIDs) {

    trace.setRuleName(act.getFullRuleName());
    trace.setPriority(act.getPriority());

    if (withIDs) {
      FactTuple tuple = act.getFactTuple();
      trace.setTokenTime(tuple.getTime());
      int numFacts = tuple.getTupleSize();
      List ids = trace.getFactIds();
      for (int i = 0; i < numFacts; i++) {
        if (tuple.getFact(i) != null) {
          ids.add(Integer.valueOf(tuple.getFact(i).getFactId()));
        } else {
          // Empty positions in the tuple are shown as -9999 so the ids stay aligned with the tuple
          // positions.
          ids.add(Integer.valueOf(-9999));
        }
      }
    }
  }

  /**
   * Translates an object to its trace value presentation.
   * @param pv - trace value to fill
   * @param object - the object to be translated
   * @param nre - the NRE machine
   */
  private void objectToTrace(PropertyValue pv, Object object, NRE nre) {
    IdentityHashMap visited = new IdentityHashMap();
    try {
      visitObject(pv, object, visited, nre);
    } catch (Exception e) {
      // Do nothing
    }
  }

  /**
   * @param pv Property value trace object.
   * @param object Object being visited.
   * @param visited All objects visited to date.
   * @param nre Target NRE.
   */
  private void visitObject(PropertyValue pv, Object object, Map visited, NRE nre) throws Exception {
    if (object == null) {
      pv.setString("null");
      return;
    }

    // Identity, not equals, is used so distinct equal objects are each shown; an object already
    // shown appears as "..." to end cycles.
    if (visited.containsKey(object)) {
      pv.setString("...");
      return;
    }

    // An object is marked before its children are walked, so a shared object appears in full only
    // the first time it is met.
    visited.put(object, object);

    if (object instanceof Collection) {
      walkCollection(pv, (Collection) object, visited, nre);
    } else if (object.getClass().isArray()) {
      walkJavaArray(pv, object, visited, nre);
    } else if (object instanceof RLObject && ((RLObject) object).getRLClass().isArray()) {
      walkRLArray(pv, (RLObject) object, visited, nre);
    } else if (object instanceof JAXBElement) {
      // A JAXB wrapper is unwrapped and its value is traced in its place.
      visitObject(pv, ((JAXBElement) object).getValue(), visited, nre);
    } else {
      traceObject(pv, object, visited, nre);
    }
  }

  /**
   * @param pv Property value trace object.
   * @param object Object being traced.
   * @param visited All objects visited to date.
   * @param nre Target NRE.
   */
  private void traceObject(PropertyValue pv, Object object, Map visited, NRE nre) throws Exception {

    int fid = nre.getFactId(object);
    // Only a bean stays marked as shown: a fact id or a value (equal ones may be one cached
    // instance) is shown each time.
    visited.remove(object);

    // Objects that are facts are shown by fact id only, not walked further.
    if (fid > 0) {
      pv.setFactId(fid);
    } else {
      // Special handling for enums
      Package objPackage = object.getClass().getPackage();
      // Throws NullPointerException for classes without a package; the caller catches it, leaving
      // the trace incomplete.
      String pkgName = objPackage.getName();

      // Enums and JDK types are shown through toString rather than walked as beans.
      if (object instanceof Enum || pkgName.startsWith("java")) {
        pv.setString(object.toString());
      } else {
        visited.put(object, object);
        BeanObject beanObject = new BeanObject();
        beanObject.setObjectType(object.getClass().getName());
        pv.setBeanObject(beanObject);

        walkProperties(beanObject.getProperties(), object, visited, nre);
      }
    }
  }

  /**
   * @param pList Trace bean property list.
   * @param object Object whose property list to be navigated.
   * @param visited All objects visited to date.
   * @param nre Target NRE. 
   */
  private void walkProperties(List<BeanProperty> pList, Object object, Map visited, NRE nre) throws Exception {
    if (object instanceof RLObject) {
      RLObject rlObject = (RLObject) object;
      RLProperty[] props = rlObject.getRLClass().getProperties();
      for (int i = 0; i < props.length; i++) {
        RLProperty prop = props[i];
        prop.get(rlObject);

        BeanProperty bprop = new BeanProperty();
        pList.add(bprop);
        visitProperty(bprop, prop.get(rlObject), prop.getName(), visited, nre);

      }
    } else {
      Collection lds = nre.getClassRegister().getLoadedClass(object.getClass().getName(), nre).getPropertyDescriptorMap()
          .values();

      Iterator i = lds.iterator();
      while (i.hasNext()) {
        LocalPD ld = (LocalPD) i.next();
        // The "class" property from getClass is skipped so the trace does not descend into Class
        // objects.
        if (ld.getName().equals("class")) {
          continue;
        }
        Method m = ld.getReadMethod();
        if (m != null) {
          BeanProperty bprop = new BeanProperty();
          pList.add(bprop);
          visitProperty(bprop, m.invoke(object, Types.s_noArgs), ld.getName(), visited, nre);
        }
      }
    }
  }

  /**
   * @param bprop Property trace bean.
   * @param value Object nested within property being visited.
   * @param pName Property name.
   * @param visited All objects visited to date.
   * @param nre Target NRE.
   */
  private void visitProperty(BeanProperty bprop, Object value, String pName, Map visited, NRE nre) throws Exception {
    PropertyValue pv = new PropertyValue();
    bprop.setName(pName);
    bprop.setValue(pv);
    visitObject(pv, value, visited, nre);
  }

  /**
   * @param pv Property value trace object.
   * @param collection Collection object being navigated.
   * @param visited All objects visited to date.
   * @param nre Target NRE.
   */
  private void walkCollection(PropertyValue pv, Collection collection, Map visited, NRE nre) throws Exception {
    CollectionValue cv = new CollectionValue();
    pv.setCollection(cv);
    List valueList = cv.getValues();
    Iterator iterator = collection.iterator();
    while (iterator.hasNext()) {
      PropertyValue iv = new PropertyValue();
      visitObject(iv, iterator.next(), visited, nre);
      valueList.add(iv);
    }
  }

  /**
   * @param pv Property value trace object.
   * @param array Array object being navigated.
   * @param visited All objects visited to date.
   * @param nre Target NRE.
   */
  private void walkJavaArray(PropertyValue pv, Object array, Map visited, NRE nre) throws Exception {
    ArrayValue av = new ArrayValue();
    pv.setArray(av);
    List elements = av.getValues();

    // Primitives and Strings can be passed on as strings.
    boolean usePVOnly = array.getClass().getComponentType().isPrimitive()
        || array.getClass().getComponentType() == String.class;

    int length = Array.getLength(array);
    for (int i = 0; i < length; i++) {
      Object element = Array.get(array, i);
      PropertyValue pv2 = new PropertyValue();
      if (usePVOnly) {
        // Primitive and String elements are not checked for cycles or fact ids; they are shown as
        // strings.
        pv2.setString(String.valueOf(element));
      } else {
        visitObject(pv2, element, visited, nre);
      }
      elements.add(pv2);
    }
  }

  /**
   * @param pv Property value trace object.
   * @param array Array object being navigated.
   * @param visited All objects visited to date.
   * @param nre Target NRE.
   */
  private void walkRLArray(PropertyValue pv, RLObject array, Map visited, NRE nre) throws Exception {
    ArrayValue av = new ArrayValue();
    pv.setArray(av);
    List elements = av.getValues();
    int length = RLArray.getLength(array);
    for (int i = 0; i < length; i++) {
      PropertyValue pv2 = new PropertyValue();
      visitObject(pv2, RLArray.get(array, i), visited, nre);
      elements.add(pv2);
    }
  }
}
