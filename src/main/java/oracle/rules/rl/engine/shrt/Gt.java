package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.EngineException;
import oracle.rules.rl.exceptions.RLException;

class Gt extends AbstractComparison {
   public Gt() {
      // Comparison operator ">", built with code 5.
      super(5);
   }

   protected boolean computeNumeric(Value left, Value right) throws RLException {
      if (!right.isNumeric((RTCtx)null)) {
         throw new EngineException("Op >: Not a number: " + right.toString(), null, null, null, 0, 0);
      } else {
         // Compare as double if either side is a double, as float if either is a float, as long if either is a long, else as int.
         return left.type() == 32 || right.type() == 32 ? left.numericValue((RTCtx)null) > right.numericValue((RTCtx)null) : (left.type() == 1048576 || right.type() == 1048576 ? left.floatValue((RTCtx)null) > right.floatValue((RTCtx)null) : (left.type() == 65536 || right.type() == 65536 ? left.longValue((RTCtx)null) > right.longValue((RTCtx)null) : left.intValue((RTCtx)null) > right.intValue((RTCtx)null)));
      }
   }
}
