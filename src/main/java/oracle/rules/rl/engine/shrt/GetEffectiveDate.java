/*
 * Returns the runtime's effective-date Calendar wrapped as an object value, with null wrapped as
 * is. The call's arguments are not read.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.Calendar;

import oracle.rules.rl.exceptions.RLException;

class GetEffectiveDate implements Userfunction, Serializable {
   public String getName() {
      return "getEffectiveDate";
   }

   public Value call(ValueVector vector, RTCtx ctx) throws RLException {
      Calendar effectiveDate = ctx.getRT().getEffectiveDate();
      return new ObjectValue(effectiveDate);
   }
}
