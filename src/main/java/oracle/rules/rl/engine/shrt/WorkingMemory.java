package oracle.rules.rl.engine.shrt;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.rules.rl.ObjectFilter;
import oracle.rules.rl.RLClass;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.RLProperty;
import oracle.rules.rl.exceptions.RLException;

public abstract class WorkingMemory implements Serializable, PropertyChangeListener   {
  protected transient RT m_engine;

  // This is the root object the working memory uses exclusively for locking.
  protected Object                    m_workingMemoryLock = new String("WM_LOCK");
  private int                         m_time = 0;
  private int                         m_nextFactId; 
  private Class                       pcl;
  private HashMap<Class, Boolean>     pclSupportP = new HashMap<Class, Boolean>();
  /**
   * Identity-keyed set of objects this memory is registered on as a PropertyChangeListener, so
   * equal-but-distinct beans stay separate entries.
   */
  private Map<Object, Object>         cnos = new IdentityHashMap<Object, Object>();

  public WorkingMemory(RT engine) {
    super();
    setEngine(engine);
  }

  void setEngine(RT engine) {
    m_engine = engine;
  }

  /**
   * Under the lock, zeroes the clock and fact ids, then unregisters from every tracked object
   * before clearing the set.
   */
  public void reset() throws RLException {
    synchronized(m_workingMemoryLock) {
      // Reset the clock and unregister from all observed objects
      m_time = 0;
      m_nextFactId = 0;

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
        // Pre-increments, so the first fact after reset gets time 1.
        fact.updateTime(++m_time);
  }

  protected void resetTime() { m_time = 0; }

  /**
   * Post-increments, so ids start at 0 after reset.
   */
  protected int consumeFactId() { return m_nextFactId++; }

  /**
   * Returns the bean's addPropertyChangeListener(PropertyChangeListener) method, or null if it has
   * none; it fails when the object's class is not assignable to the class found under className,
   * as with a different class loader.
   */
  protected Method getAPCL(String className, Object object) throws RLException 
    {
    Method apcl = null;
    Class test = m_engine.findClass(className);

    if (!test.isAssignableFrom(object.getClass())) {
      throw m_engine.getExceptionFactory().createEngineException("DefinstanceList.definstance: Object to assert of type: " + object.getClass() + " was loaded with uncompatible class loader: " + object.getClass().getClassLoader());
    }

    // Check if the object has defined addPropertyChangeListener() method in its interface
    Boolean pclSupport = (Boolean) pclSupportP.get(object.getClass());
    // Reflection runs only for unseen classes or classes already known to support the method; a
    // cached FALSE skips it.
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
        // Caches the outcome only on first sight of the class.
        pclSupportP.put(object.getClass(), (apcl != null?Boolean.TRUE:Boolean.FALSE));
      }
    }
    return apcl;
  }

  /**
   * The object is tracked only after the listener is added, so reset later unregisters only
   * objects where registration succeeded.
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

    protected void removePropertyChangeListener(Object o) {
        _removePropertyChangeListener(o);
        cnos.remove(o); 
    }

    /**
     * Failures are ignored, so beans lacking removePropertyChangeListener or throwing from it do
     * not stop reset.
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
   * Sets only properties whose converted current value differs from the new one, and returns true
   * if any changed.
   */
  protected boolean modifyRLProperties(RLObject obj, List<PNV> modifications, RTCtx context) throws RLException {
    boolean modified = false;
    RLClass rlc = obj.getRLClass();
    int count = modifications.size();
    for (int i = 0; i != count; i++) 
    {
      PNV pnv = modifications.get(i);
      Value v =  pnv.getValue().resolveValue(context);
      RLProperty pd = rlc.getProperty(pnv.getName());

      Class c = pd.getType();
      // no declared property type: fall back to the object's class
      if (c == null) {
          c = obj.getClass();
      }
      // Compares in Value form so equal values of differing Java representations count as
      // unchanged.
      if (!v.equals(Types.objectToValue(c, pd.get(obj)))) {
        modified = true;
        pd.set(obj, Types.valueToObject(c, v, context));
      }
    }
    return modified;
  }

  /**
   * Bean variant through read and write methods; an unknown name fails, and a differing value on a
   * property with no write method fails as read-only.
   */
  protected boolean modifyBeanProperties(Object o, List<PNV> modifications, RTCtx context) throws RLException {
    Method rm = null;
    boolean modified = false;
    try {
      RT engine = context.getRT();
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
        // Properties without a read method are skipped silently, even when writable.
        if ((rm = pd.getReadMethod()) != null) {
          Object currentValue = rm.invoke(o, Types.s_noArgs);
          if (!v.equals(Types.objectToValue(rm.getReturnType(), currentValue))) {
            modified = true;
            if ((rm = pd.getWriteMethod()) == null) {
              throw context.getExceptionFactory().createEngineException("Read-only property: " + pnv.getName());
            }
            args[0] = Types.valueToObject((rm.getParameterTypes())[0], v, context);
            rm.invoke(o, args);
          }
        }
      }
    } catch (java.lang.reflect.InvocationTargetException ite) {
      // Exceptions thrown by the bean's own getter or setter come back as user exceptions.
      throw oracle.rules.rl.engine.shrt.ReflectFunctions.userException(ite.getTargetException(), context);
    } catch (IllegalAccessException iae) {
      // Wraps IllegalAccessException into RLException
      throw context.getExceptionFactory().createEngineException("Method is not accessible", iae);
    } catch (IllegalArgumentException iae) {
      // rm is the last read or write method reached, or null if the failure came before one was
      // set.
      throw context.getExceptionFactory().createEngineException("Invalid argument to " + rm, iae);
    }
    return modified;
  }

  // PropertyChangeListener implementation
  public abstract void propertyChange(PropertyChangeEvent pce);

  public abstract Iterator listFacts();

  public abstract Value assertObject(Object object, RTCtx context) throws RLException;
  public abstract Value assertObjectGraph(Object object, RTCtx context) throws RLException;
  public abstract Value assertObjectGraph(String name, Object object, RTCtx context) throws RLException;
  public abstract Fact undefinstance(Object object) throws RLException;
  public abstract void retractObject(Object object) throws RLException;
  public abstract void retractTree(Object object) throws RLException;
  public abstract List listDefinstances();
  public abstract List listDefinstances(ObjectFilter filter);
  public abstract boolean modifyObject(Object object, List<PNV> slotValuePairs, RTCtx context) throws RLException;
  public abstract void treatAsModified(Object object, List<PNV> slotValuePairs, RTCtx context) throws RLException;
  public abstract Fact getFact(Object object);
  public abstract Object getObject(int factId);
}
