package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.rules.rl.exceptions.RLException;

/**
 * A function defined in the rule language: named arguments, a list of actions and a Java return
 * type. A call binds the argument values, resolved in the caller's context, as variables of a new
 * context pushed on the caller's, and runs the actions there until one returns.
 */
public class Deffunction implements Userfunction, Serializable
{
  private final String m_name;
  private Class m_returnType;
  private final List<Argument> m_arguments = new ArrayList<Argument>();
  private final List<Value> m_actions = new ArrayList<Value>();

  /**
   * One formal argument: its run-time variable name and its Java type.
   */
  public static class Argument implements Serializable
  {
    private final String m_name;
    private final Class m_javaType;

    Argument(String name, Class javaType)
    {
      m_name = name;
      m_javaType = javaType;
    }

    public String getName()
    {
      return m_name;
    }

    public Class javaType()
    {
      return m_javaType;
    }
  }

  /**
   * No caller reads the docstring, so it is not kept.
   */
  public Deffunction(String name, String docstring, Class returnType)
  {
    m_name = name;
    m_returnType = returnType;
  }

  public String getName()
  {
    return m_name;
  }

  public Class getReturnJavaType()
  {
    return m_returnType;
  }

  /**
   * The type code is not kept: the Java type serves every caller.
   */
  public void addArgument(String name, int type, Class javaType)
  {
    m_arguments.add(new Argument(name, javaType));
  }

  public int getArgumentCount()
  {
    return m_arguments.size();
  }

  public Iterator<Argument> getArguments()
  {
    return m_arguments.iterator();
  }

  /**
   * Each action is kept as a FuncallValue, the form the byte code generator walks.
   */
  public void addAction(Funcall action)
  {
    // Wrapped with the void type, since an action's own value is never the function's result.
    m_actions.add(new FuncallValue(action, void.class));
  }

  public Iterator<Value> getActions()
  {
    return m_actions.iterator();
  }

  /**
   * Takes the arguments, actions and return type of a new definition of this function (same
   * name, so same parameter types), so the calls bound to this one run the new definition.
   */
  public void redefine(Deffunction definition)
  {
    // The lists are final, so they are refilled in place; iterators taken earlier from
    // getArguments or getActions are not valid after this.
    m_arguments.clear();
    m_arguments.addAll(definition.m_arguments);
    m_actions.clear();
    m_actions.addAll(definition.m_actions);
    m_returnType = definition.m_returnType;
  }

  public Value call(ValueVector call, RTCtx context) throws RLException
  {
    int n = m_arguments.size();
    // Element 0 of the call is not an argument, so a call of size 3 passes 2 arguments; any other
    // count than the number of declared arguments throws.
    if (call.size() - 1 != n)
      throw context.getExceptionFactory().createEngineException(
          m_name + ": " + (call.size() - 1) + " arguments given, " + n + " expected");

    // The arguments are evaluated in the caller's context before any is bound, so one argument
    // cannot see another.
    Value[] values = new Value[n];
    for (int i = 0; i < n; i++)
      values[i] = call.get(i + 1).resolveValue(context);

    // The arguments are bound in a new context pushed on the caller's, not in the caller's own
    // context.
    RTCtx fctx = context.push();
    for (int i = 0; i < n; i++)
      fctx.setVariable(m_arguments.get(i).getName(), values[i]);

    // Only a return gives the function a result; the value of the last action does not.
    for (int i = 0, size = m_actions.size(); i < size; i++)
    {
      m_actions.get(i).resolveValue(fctx);
      // A void function yields the null value even when an action returns a value.
      if (fctx.returning())
        return m_returnType == void.class ? Funcall.NULL : fctx.getReturnValue();
    }
    // Running out of actions without a return, or having no actions at all, also yields the null
    // value.
    return Funcall.NULL;
  }
}
