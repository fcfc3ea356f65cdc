/*
 * Fills trace records from rule engine events: facts, activations, fired rules and rule
 * compilations. A fact trace finds the fact's type by walking up its template's parent chain, then
 * builds one bean property per slot, reading a slot whose stored value is null from the wrapped
 * object. Object-valued slots are expanded recursively. visitObject hands each value to the
 * collection, Java array, RL array or bean walkers, which call back into visitObject for nested
 * values. A JAXBElement is unwrapped and its value visited instead. One identity map per top-level
 * value records the objects currently being shown, so a cycle prints as "..." instead of recursing
 * without end.
 */
package oracle.rules.rl.engine.rete.jess;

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
import oracle.rules.rl.engine.shrt.LocalPD;
import oracle.rules.rl.engine.shrt.ObjectValue;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.TraceListener;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;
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
 * Jess implemenatation of the callbacks to populate trace information.
 */
public class ReteTraceListener
  extends TraceListener
{
  public ReteTraceListener()
  {
  }
  
  /**
   * 
   * @param trace
   * @param ev
   * @param ctx
   */
  public void populateFactTrace(FactTrace trace, JessEvent ev, RTCtx ctx)
  {
    // The casts require the context and runtime to be this package's Context and Rete, and the
    // event object to be a Fact.
    Context jcx = (Context)ctx;
    Rete rete = (Rete)jcx.getRT();
    Fact fact = (Fact)ev.getObject();

    trace.setFactId(fact.getFactId());
    Deftemplate tmp = fact.getDeftemplate();

    //
    // Determine the name
    //
    String name = tmp.getBaseName();
    String type = null;

    // Walks up from the fact's own template to the first template for which isAutoDefclass is
    // false, and uses that template's base name as the type. Example: if the fact's template is
    // auto-defined and its parent is not, the parent's name becomes the type, while the bean still
    // shows the fact's own template name.
    while (tmp != null)
    {
      if (!tmp.isAutoDefclass())
      {
        type = tmp.getBaseName();

        break;
      }

      tmp = tmp.getParent();
    }

    // If every template in the chain is auto-defined, the fact's own template name is used.
    if (type == null)
      type = name;
     
    trace.setFactType(type);

    //
    // Output the "slots"
    //
    tmp = fact.getDeftemplate();

    // The slot count comes from the fact's own template, not from the ancestor chosen for the
    // type.
    int siz = tmp.getNSlots();
    Object beanObj = null;
    BeanObject bean = new BeanObject();
    bean.setObjectType(name);
    // The bean is attached before its slots are filled, so if an RLException stops the loop, the
    // trace keeps the properties added so far.
    trace.setFactObject(bean);
    List<BeanProperty> persp = bean.getProperties();

    try
    {
      int start = 0;

      // A fact that is not a JessFact keeps its wrapped object in slot 0. That object is read
      // once, serves as the source for slots whose stored value is null, and is left out of the
      // listing by starting at slot 1.
      if (!(fact instanceof JessFact))
      {
        //
        // slot 0 holds the underlying object
        //
        Value v = fact.get(0);
        beanObj = v.javaObjectValue(jcx);
        start = 1;

        // When the type found is only java.lang.Object, the wrapped object's runtime class name is
        // reported instead.
        if (type.equals("java.lang.Object"))
        {
          String tk = beanObj.getClass().getName();
          trace.setFactType(tk);
        }
      }

      for (int l = start;l < siz;l++)
      {
        String pname = tmp.getSlotName(l);

        BeanProperty pers = new BeanProperty();
        pers.setName(pname);

        Value v = fact.get(l);

        // A null stored value means the slot is fetched from the wrapped object. Any fact that is
        // not a JavaFact is treated as an RLFact here.
        if (v == null)
        {
          if (fact instanceof JavaFact)
            v = ((JavaFact)fact).getSlotValueFromObject(l, beanObj, jcx);
          else
            v = ((RLFact)fact).getSlotValueFromRLObject(l, (RLObject)beanObj, jcx);
        }

        PropertyValue perv = new PropertyValue();

        // Object values are expanded into nested structure; every other value is stored as its
        // printed form with parentheses.
        if (v instanceof ObjectValue)
          objectToTrace(perv, v.javaObjectValue(jcx), rete);
        else
          perv.setString(v.toStringWithParens());

        pers.setValue(perv);

        persp.add(pers);
      }
    }
    catch (RLException ie)
    {
    }
  }

  /**
   * 
   * @param trace
   * @param ev
   */
  public void populateActivationTrace(ActivationTrace trace, JessEvent ev)
  {
    // Activation traces always include the token time and the fact ids.
    populateFromActivation(trace, (Activation)ev.getObject(), true);
  }

  /**
   * 
   * @param trace
   * @param ev
   */
  public void populateRuleTrace(RuleTrace trace, JessEvent ev)
  {
    // Rule traces include token details only when the trace level is 2.
    populateFromActivation(trace, (Activation)ev.getObject(), getTraceLevel() == 2);
  }

  /**
   * 
   * @param trace
   * @param ev
   */
  public void populateRuleCompilationTrace(RuleCompilationTrace trace, JessEvent ev)
  {
    trace.setRuleName(((HasLHS)ev.getObject()).getDisplayName());

    StringBuilder sb = ((HasLHS)ev.getObject()).getCompilationTrace();
    // Keeps the text starting two characters after the first colon, which drops the prefix, the
    // colon and the one character that follows it.
    trace.setCompilation(sb.substring(sb.indexOf(":") + 2));
  }

  /**
   * Common method for Activation and Rule
   * @param trace
   * @param act
   * @param fuller
   */
  private final void populateFromActivation(ActivationData trace, Activation act, boolean fuller)
  {
    // Name and priority are always set. When fuller is true, the token's time is set too, and the
    // id of each fact in the token is appended to the trace's fact id list in token order.
    trace.setRuleName(act.getFullRuleName());
    trace.setPriority(act.getPriority());

    if (fuller)
    {
      Token tok = act.getToken();
      trace.setTokenTime(tok.getTime());

      List ids = trace.getFactIds();
      int l = tok.size();

      for (int k = 0;k < l;k++)
        ids.add(tok.fact(k).getFactId());
    }
  }

  /**
   * 
   * @param perv
   * @param o
   * @param rete
   */
  private void objectToTrace(PropertyValue perv, Object o, Rete rete)
  {
    // A fresh identity map for each slot value means the same object may be expanded again under
    // another slot; only repeats within one value's graph are cut short. Identity, not equals,
    // keeps distinct but equal objects apart. An exception anywhere in the walk ends it and leaves
    // what was built so far.
    IdentityHashMap map = new IdentityHashMap();

    try
    {
      visitObject(perv, o, map, rete);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * 
   * @param perv
   * @param o
   * @param map
   * @param rete
   * @throws Exception
   */
  private void visitObject(PropertyValue perv, Object o, Map map, Rete rete)
    throws Exception
  {
    // The order of checks matters. Null comes first, then the seen check, and the object is marked
    // before dispatch, so a list that contains itself shows the inner reference as "...".
    if (o == null)
      perv.setString("null");
    else if (map.containsKey(o))
      perv.setString("...");
    else
    {
      map.put(o, o);

      // Collections are tested before Java arrays and RL arrays.
      if (o instanceof Collection)
        walkCollection(perv, (Collection)o, map, rete);
      else if (o.getClass().isArray())
        // actually a Java array
        walkJavaArray(perv, o, map, rete);
      else if ((o instanceof RLObject) && ((RLObject)o).getRLClass().isArray())
        // actually a RL Array
        walkRLArray(perv, (RLObject)o, map, rete);
      else if (o instanceof JAXBElement)
        visitObject(perv, ((JAXBElement)o).getValue(), map, rete);
      else
        traceObject(perv, o, map, rete);
    }
  }

  /**
   * 
   * @param perv
   * @param o
   * @param map
   * @param rete
   * @throws Exception
   */
  private void traceObject(PropertyValue perv, Object o, Map map, Rete rete)
    throws Exception
  {
    // A positive id means the object is itself an asserted fact, so the trace records only its id.
    int fid = rete.getFactId(o);
    // Only a bean stays marked as shown: a fact id or a value (equal ones may be one cached
    // instance) is shown each time.
    map.remove(o);

    if (fid > 0)
    {
      perv.setFactId(fid);

      return;
    }

    // Enums, and classes whose package name starts with "java", are shown with toString instead of
    // being walked.
    Package pack = o.getClass().getPackage();
    String name = pack.getName();

    if ((o instanceof Enum) || name.startsWith("java"))
      perv.setString(o.toString());
    else
    {
      // The bean is marked again before its properties are walked, so a property that points back
      // to it prints "...".
      map.put(o, o);
      BeanObject bean = new BeanObject();
      bean.setObjectType(o.getClass().getName());
      perv.setBeanObject(bean);

      List<BeanProperty> list = bean.getProperties();
      walkProperties(list, o, map, rete);
    }
  }

  /**
   * 
   * @param list
   * @param o
   * @param map
   * @param rete
   * @throws Exception
   */
  private void walkProperties(List<BeanProperty> list, Object o, Map map, Rete rete)
    throws Exception
  {
    // RL objects list every property of their RL class. Other objects use the property descriptors
    // from the engine's class register, skipping "class" and any property that has no read method.
    if (o instanceof RLObject)
    {
      RLObject rlObj = (RLObject)o;
      RLProperty rlProps[] = rlObj.getRLClass().getProperties();

      // Process getter properties
      for (int i = 0; i < rlProps.length; i++)
      {
        RLProperty rlProp = rlProps[i];
        rlProp.get(rlObj);
        
        BeanProperty perv = new BeanProperty();
        list.add(perv);
        visitProperty(perv, rlProp.get(rlObj), rlProp.getName(), map, rete);
      }
    }
    else
    {
      Map<String, LocalPD> pdMap = rete.getClassRegister().getLoadedClass(o.getClass().getName(), rete).getPropertyDescriptorMap();

      for(LocalPD localPD: pdMap.values())
      {
        if (localPD.getName().equals("class"))
          continue;

        Method mm = localPD.getReadMethod();

        if (mm != null)
        {
          BeanProperty perv = new BeanProperty();
          list.add(perv);
          // Each getter is invoked reflectively with no arguments. An exception from a getter
          // propagates up to objectToTrace and ends the walk.
          visitProperty(perv, mm.invoke(o, Types.s_noArgs), localPD.getName(), map, rete);
        }
      }
    }
  }

  /**
   * 
   * @param perv
   * @param o
   * @param name
   * @param map
   * @param rete
   * @throws Exception
   */
  private void visitProperty(BeanProperty perv, Object o, String name, Map map, Rete rete)
    throws Exception
  {
    // The property is linked to its value node before the node is filled, so it stays in the list
    // even if the nested walk throws.
    perv.setName(name);
    PropertyValue valu = new PropertyValue();
    perv.setValue(valu);
    visitObject(valu, o, map, rete);
  }

  /**
   * 
   * @param valu
   * @param coll
   * @param map
   * @param rete
   * @throws Exception
   */
  private void walkCollection(PropertyValue valu, Collection coll, Map map, Rete rete)
    throws Exception
  {
    // Elements are listed in the collection's iteration order, and each is visited with the shared
    // map.
    CollectionValue col = new CollectionValue();
    valu.setCollection(col);

    List<PropertyValue> vv = col.getValues();

    for(Iterator i = coll.iterator();i.hasNext();)
    {
      PropertyValue valu0 = new PropertyValue();
      visitObject(valu0, i.next(), map, rete);
      vv.add(valu0);
    }
  }

  /**
   * 
   * @param valu
   * @param o
   * @param map
   * @param rete
   * @throws Exception
   */
  private void walkJavaArray(PropertyValue valu, Object o, Map map, Rete rete)
    throws Exception
  {
    ArrayValue arr = new ArrayValue();
    valu.setArray(arr);

    List<PropertyValue> vv = arr.getValues();

    // For a primitive component type, each element is stored by toString, so an int[] {1, 2} gives
    // the strings "1" and "2"; other arrays visit each element, which shows a null element as
    // "null".
    boolean str = o.getClass().getComponentType().isPrimitive() ||
                  (o.getClass() == String.class);
    // reflective access so that primitive arrays work as well
    int len = Array.getLength(o);

    for(int i = 0;i < len;i++)
    {
      PropertyValue valu0 = new PropertyValue();
      Object elem = Array.get(o, i);

      if (str)
        valu0.setString(elem.toString());
      else
        visitObject(valu0, elem, map, rete);

      vv.add(valu0);
    }
  }

  /**
   * 
   * @param valu
   * @param o
   * @param map
   * @param rete
   * @throws Exception
   */
  private void walkRLArray(PropertyValue valu, RLObject o, Map map, Rete rete)
    throws Exception
  {
    ArrayValue arr = new ArrayValue();
    valu.setArray(arr);

    List<PropertyValue> vv = arr.getValues();

    // Length and elements are read through RLArray, and each element is visited with the shared
    // map.
    int l = RLArray.getLength(o);

    for(int i = 0;i < l;i++)
    {
      PropertyValue valu0 = new PropertyValue();
      visitObject(valu0, RLArray.get(o, i), map, rete);
      vv.add(valu0);
    }
  }
}
