package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.EngineException;
import oracle.rules.rl.exceptions.RLException;

class GtOrEq extends AbstractComparison {
   public GtOrEq() {
      // Comparison operator ">=", built with code 6.
      super(6);
   }

   protected boolean computeNumeric(Value left, Value right) throws RLException {
      if (!right.isNumeric(null)) {
         throw new EngineException("Op >=: Not a number: " + right.toString(), null, null, null, 0, 0);
      } else {
         // Compare as double if either side is a double, as float if either is a float, as long if either is a long, else as int.
         return left.type() == Types.DOUBLE || right.type() == Types.DOUBLE ? left.numericValue(null) >= right.numericValue(null) : (left.type() == Types.FLOAT || right.type() == Types.FLOAT ? left.floatValue(null) >= right.floatValue(null) : (left.type() == Types.LONG || right.type() == Types.LONG ? left.longValue(null) >= right.longValue(null) : left.intValue(null) >= right.intValue(null)));
      }
   }
}
