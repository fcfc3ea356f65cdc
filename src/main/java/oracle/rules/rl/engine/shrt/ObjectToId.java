/*
 * Returns, as an IntValue, the fact id that the runtime's getFactId reports for the object in slot
 * 1.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class ObjectToId
  implements Userfunction, Serializable
{

  ObjectToId()
  {
  }

  public String getName()
  {
    return "object-to-id";
  }

  /**
   * Return the fact id of the given object.
   *
   * @see RT#getFactId
   **/

  public Value call(ValueVector valuevector, RTCtx rtctx)
    throws RLException
  {
    Value value = valuevector.get(1).resolveValue(rtctx);
    // A null argument raises the engine's null pointer exception before the runtime is asked for
    // an id.
    if (value.isNull())
      throw rtctx.getExceptionFactory().createNullPointerException();
    Object obj = value.javaObjectValue(rtctx);
    RT rt = rtctx.getRT();
    return new IntValue(rt.getFactId(obj));
  }
}
