/*
 * Copies the runtime's focus-stack list into a String array, keeping list order, and returns that
 * array wrapped as an object value.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.ArrayList;

import oracle.rules.rl.exceptions.RLException;

class GetRulesetStack implements Userfunction, Serializable {
   public String getName() {
      return "getRulesetStack";
   }

   public Value call(ValueVector vector, RTCtx ctx) throws RLException {
      ArrayList stack = ctx.getRT().listFocusStack();
      return new ObjectValue((String[])stack.toArray(new String[stack.size()]));
   }
}
