/*
 * A DoubleValue that holds float precision. The constructor narrows its argument to float, so 0.1
 * is stored as 0.10000000149011612, and the reported Java type is primitive float.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

public class FloatValue extends DoubleValue {
   public FloatValue(double value) {
      super((float)value);
   }

   public int type() {
      return 1048576;
   }

   public Class javaType(RTCtx ctx) throws RLException {
      return Float.TYPE;
   }

   public String toString() {
      return String.valueOf(this.floatValue(null));
   }

   public boolean isLiteral() {
      return true;
   }

   public boolean isNumeric(RTCtx ctx) throws RLException {
      return true;
   }
}
