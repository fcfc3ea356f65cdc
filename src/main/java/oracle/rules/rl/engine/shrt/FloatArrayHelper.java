/*
 * Implements ArrayHelper for float[] arrays. newArray ignores the template. Element access checks
 * bounds first, so an out-of-range index raises the engine's exception instead of Java's, and
 * reads wrap the element in a FloatValue.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Arrays;

import oracle.rules.rl.exceptions.RLException;

class FloatArrayHelper implements ArrayHelper {
   public Object newArray(int length, Object template) throws RLException {
      return new float[length];
   }

   public Value getElement(Object array, int index, RTCtx ctx) throws RLException {
      this.checkIndex((float[])array, index, ctx);
      return new FloatValue(((float[])array)[index]);
   }

   public Value setElement(Object array, int index, Value value, RTCtx ctx) throws RLException {
      this.checkIndex((float[])array, index, ctx);
      ((float[])array)[index] = value.floatValue(ctx);
      // Returns the value passed in, not the narrowed float actually stored.
      return value;
   }

   public Object arrayClone(Object array) {
      return ((float[])array).clone();
   }

   public boolean arrayEquals(Object array, Object other) {
      // Arrays.equals on float arrays compares bit patterns, so NaN equals NaN while 0.0f and
      // -0.0f differ.
      return Arrays.equals((float[])array, (float[])other);
   }

   private void checkIndex(float[] array, int index, RTCtx ctx) throws RLException {
      if (index < 0 || index >= array.length) {
         throw ctx.getExceptionFactory().createArrayIndexOutOfBoundsException(index);
      }
   }
}
