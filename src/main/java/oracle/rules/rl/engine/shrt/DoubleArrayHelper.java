/*
 * Implements ArrayHelper for Java double arrays: it creates, reads, writes, clones and compares
 * them. Elements are converted to and from DoubleValue, and bad indexes are reported through the
 * context's exception factory.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Arrays;

import oracle.rules.rl.exceptions.RLException;

class DoubleArrayHelper implements ArrayHelper
{
  public Object newArray(int size, Object taken) throws RLException
  {
  
    // New elements start at 0.0.
    double[] array = new double[size];
    return array;
  }

  public Value getElement(Object array, int index, RTCtx ctx) throws RLException
  {
    double[] a = (double[])array;
    checkIndex(a, index, ctx);
    return new DoubleValue(a[index]);
  }

  public Value setElement(Object array, int index, Value value, RTCtx ctx) throws RLException
  {
    double[] a = (double[])array;
    checkIndex(a, index, ctx);
    // The value is converted with doubleValue, so an int value 3 is stored as 3.0; the original
    // Value, not the stored double, is returned.
    a[index] = value.doubleValue(ctx);
    return value;
  }

  public Object arrayClone(Object array)
  {
    return  ((double[])array).clone();
  }

  public boolean arrayEquals(Object array, Object array2)
  {
    // Arrays.equals compares element by element and counts NaN as equal to NaN, unlike ==.
    return Arrays.equals( (double[]) array, (double [])array2 );
  }
  
  private void checkIndex(double[] array, int index, RTCtx ctx) throws RLException
  {
    // The explicit check makes a bad index raise the engine's own exception instead of Java's.
    if ( index < 0 || index >= array.length )
    {
      throw ctx.getExceptionFactory().createArrayIndexOutOfBoundsException(index);
    }
  }
}
