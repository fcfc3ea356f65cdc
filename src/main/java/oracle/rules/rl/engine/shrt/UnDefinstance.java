/*
 * Removes an object from the engine by passing the resolved first argument to RT.undefinstance;
 * the call returns Funcall.NULL.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class UnDefinstance implements Userfunction, Serializable
{
  public String getName()
  {
    return "undefinstance";
  }

  // (undefinstance object)
  public Value call(ValueVector args, RTCtx rtctx) throws RLException
  {
    RT rt = rtctx.getRT();
    Value tmp;

    tmp = args.get(1).resolveValue(rtctx);
    // A null argument raises the engine's null-pointer exception before reaching the engine.
    if (tmp.isNull())
    {
      throw rtctx.getExceptionFactory().createNullPointerException();
    }

    // Only Java objects and strings are accepted; any other type raises an engine exception naming
    // the value.
    if (((tmp.type() == Types.JAVA_OBJECT) || (tmp.type() == Types.STRING)))
    {
      Object obj = tmp.javaObjectValue(rtctx);

      rt.undefinstance(obj);
    }
    else
      throw rtctx.getExceptionFactory().createEngineException("undefinstance: Invalid argument: " + tmp.toString());

    return Funcall.NULL;
  }
}
