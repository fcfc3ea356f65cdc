package oracle.rules.rl.engine.shrt;

import java.lang.reflect.Array;
import java.util.Arrays;

import oracle.rules.rl.exceptions.RLException;

/**
 * Array access for arrays whose elements are objects, done through reflection so that it works for
 * any component type.
 */
class ObjectArrayHelper
  implements ArrayHelper
{
  public Object newArray(int i, Object obj)
    throws RLException
  {
    // Here obj is the component Class and i is the length.
    return Array.newInstance((Class)obj, i);
  }

  public Value getElement(Object obj, int i, RTCtx rtctx)
    throws RLException
  {
    // The bounds check runs before reflection, so a bad index raises the engine's own exception.
    checkIndex(obj, i, rtctx);
    return new ObjectValue(Array.get(obj, i));
  }

  public Value setElement(Object obj, int i, Value value, RTCtx rtctx)
    throws RLException
  {
    checkIndex(obj, i, rtctx);
    try
    {
      if (value.isNull())
        Array.set(obj, i, null);
      else
        Array.set(obj, i, value.javaObjectValue(rtctx));
    }
    catch (IllegalArgumentException e)
    {
      // Array.set rejects a value that does not fit the component type. That case is reported as
      // an array store error.
      throw rtctx.getExceptionFactory().createArrayStoreException();
    }
    return value;
  }

  public Object arrayClone(Object obj)
  {
    // This is a shallow copy: the elements are shared with the source array.
    return ((Object [] )obj).clone();
  }

  public boolean arrayEquals(Object obj, Object obj1)
  {
    return Arrays.equals((Object [] )obj, (Object [])obj1);
  }

  private void checkIndex(Object obj, int i, RTCtx rtctx)
    throws RLException
  {
    if (i < 0 || i >= Array.getLength(obj))
      throw rtctx.getExceptionFactory().createArrayIndexOutOfBoundsException(i);
    else
      return;
  }
}
