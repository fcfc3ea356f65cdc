package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.RLException;

/**
 * The context code is evaluated in: the runtime, a chain of parent contexts, the variables bound
 * here, and the return value of a <code>return</code> in progress. The runtime's global context
 * is the root of the chain and holds the global variables.
 * <p>
 * A variable is looked up here, then in the parents, then in the global context. A variable is
 * always bound in the context it is set in, except a global one (a name wrapped in '*'), which is
 * bound in the global context.
 */
public abstract class RTCtx implements Serializable
{
  protected RTCtx m_parent;
  protected Value m_retval;
  private boolean m_returning;
  private RT m_rt;
  private Map<String, Value> m_variables;

  public RTCtx(RT rt)
  {
    m_rt = rt;
  }

  /**
   * The runtime comes from the parent, so every context in a chain shares one runtime; a null
   * parent fails here with a NullPointerException.
   */
  public RTCtx(RTCtx parent)
  {
    m_parent = parent;
    m_rt = parent.getRT();
  }

  /**
   * A new context of the same kind whose parent is the given context.
   */
  public abstract RTCtx newInstance(RTCtx parent);

  /**
   * A new root context of the same kind for the given runtime.
   */
  public abstract RTCtx newInstance(RT rt);

  public RT getRT()
  {
    return m_rt;
  }

  public ExceptionFactory getExceptionFactory()
  {
    return m_rt.getExceptionFactory();
  }

  /**
   * A new child of this context.
   */
  public RTCtx push()
  {
    return newInstance(this);
  }

  /**
   * The parent of this context, or this context if it is a root.
   */
  public RTCtx pop()
  {
    // At a root, pop returns the context itself, so unbalanced pops stay at the root instead of
    // yielding null.
    return m_parent != null ? m_parent : this;
  }

  /**
   * The variable table that binds the name: this context's or the nearest parent's, else the
   * global context's. Null if no context binds it.
   */
  public Map findVariable(String name)
  {
    RTCtx root = this;
    for (RTCtx c = this; c != null; c = c.m_parent)
    {
      // Each context is locked only while its own table is checked, the same lock setVariable
      // holds while creating that table.
      synchronized (c)
      {
        if (c.m_variables != null && c.m_variables.containsKey(name))
          return c.m_variables;
      }
      // When the loop ends, root is the last context of the chain, the one with no parent.
      root = c;
    }
    RTCtx global = m_rt.getGlobalContext();
    // The global context is searched only when it is not already the end of this chain, so it is
    // never searched twice. A chain that does not reach it still sees the global variables.
    if (global != null && global != root)
      return global.findVariable(name);
    return null;
  }

  public boolean isVariableDefined(String name)
  {
    return findVariable(name) != null;
  }

  public Value getVariable(String name) throws RLException
  {
    Map table = findVariable(name);
    if (table == null)
      throw getExceptionFactory().createEngineException("No such variable " + name);
    // Reads lock the table itself, the same lock setVariable holds around its put.
    synchronized (table)
    {
      return (Value)table.get(name);
    }
  }

  public void setVariable(String name, Value value) throws RLException
  {
    RTCtx global = m_rt.getGlobalContext();
    // The check global != this keeps the global context from calling itself without end when it
    // sets a global name.
    if (global != null && global != this && Defglobal.isADefglobalName(name))
    {
      global.setVariable(name, value);
      return;
    }
    synchronized (this)
    {
      // The table is created on the first set, so a context that never sets a variable has none
      // and is skipped by lookups.
      if (m_variables == null)
        m_variables = new HashMap<String, Value>();
      synchronized (m_variables)
      {
        m_variables.put(name, value);
      }
    }
  }

  /**
   * Marks this context as returning the value and returns it.
   */
  public synchronized Value setReturnValue(Value value)
  {
    m_retval = value;
    // Returning is a separate flag, so a return of null still counts as a return in progress.
    m_returning = true;
    return value;
  }

  public synchronized Value getReturnValue()
  {
    return m_retval;
  }

  public synchronized boolean returning()
  {
    return m_returning;
  }

  public synchronized void clearReturnValue()
  {
    m_retval = null;
    m_returning = false;
  }
}
