/*
 * Implements get-array-element. Argument 1 is the array; a null array raises the engine's
 * array-access null-pointer exception. Argument 2 is the index, read numerically and truncated to
 * int, so 2.9 selects element 2. The helper chosen for the array does the bounds check.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class GetArrayElement implements Userfunction, Serializable {
   public String getName() {
      return "get-array-element";
   }

   public Value call(ValueVector vector, RTCtx ctx) throws RLException {
      Value arrayValue = vector.get(1).resolveValue(ctx);
      if (((ObjectValue)arrayValue).isNull()) {
         throw ctx.getExceptionFactory().createArrayAccessRLNPE();
      } else {
         Object array = arrayValue.javaObjectValue(ctx);
         int index = (int)vector.get(2).numericValue(ctx);
         return ArrayFunctions.getHelper(array).getElement(array, index, ctx);
      }
   }
}
