/*
 * Returns the Calendar supplied by the runtime's CurrentDate, wrapped as an object value. If the
 * runtime has no CurrentDate, the result wraps null instead. Arguments are ignored.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.Calendar;

import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.extensions.CurrentDate;

class GetCurrentDate implements Userfunction, Serializable {
   public String getName() {
      return "getCurrentDate";
   }

   public Value call(ValueVector vector, RTCtx ctx) throws RLException {
      RT rt = ctx.getRT();
      Calendar calendar = null;
      CurrentDate currentDate = rt.getCurrentDate();
      if (currentDate != null) {
         calendar = currentDate.getDate();
      }

      return new ObjectValue(calendar);
   }
}
