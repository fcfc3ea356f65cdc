/*
 * Reflective element access for arrays with an object component type, used through the ArrayHelper
 * interface: reads wrap each element in an ObjectValue, writes unwrap a Value, and both pass
 * through checkIndex first.
 */
package oracle.rules.rl.engine.shrt;

import java.lang.reflect.Array;
import java.util.Arrays;

import oracle.rules.rl.exceptions.RLException;

class ObjectArrayHelper
  implements ArrayHelper
{
  public Object newArray(int length, Object componentType)
    throws RLException
  {
    return Array.newInstance((Class)componentType, length);
  }

  public Value getElement(Object array, int index, RTCtx ctx)
    throws RLException
  {
    checkIndex(array, index, ctx);
    return new ObjectValue(Array.get(array, index));
  }

  public Value setElement(Object array, int index, Value value, RTCtx ctx)
    throws RLException
  {
    checkIndex(array, index, ctx);
    try
    {
      if (value.isNull())
        Array.set(array, index, null);
      else
        Array.set(array, index, value.javaObjectValue(ctx));
    }
    catch (IllegalArgumentException e)
    {
      // Array.set raises IllegalArgumentException when the object is not assignable to the
      // component type, for example a String stored into an Integer array.
      throw ctx.getExceptionFactory().createArrayStoreException();
    }
    return value;
  }

  public Object arrayClone(Object array)
  {
    return ((Object [] )array).clone();
  }

  public boolean arrayEquals(Object array, Object other)
  {
    return Arrays.equals((Object [] )array, (Object [])other);
  }

  private void checkIndex(Object array, int index, RTCtx ctx)
    throws RLException
  {
    // Runs before Array.get or Array.set, so an index of -1 or of the array length is reported
    // through the exception factory.
    if (index < 0 || index >= Array.getLength(array))
      throw ctx.getExceptionFactory().createArrayIndexOutOfBoundsException(index);
  }
}
