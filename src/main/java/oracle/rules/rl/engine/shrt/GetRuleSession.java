/*
 * Returns the runtime's RL session wrapped as an object value, without reading any arguments.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class GetRuleSession implements Userfunction, Serializable {
   public String getName() {
      return "getRuleSession";
   }

   public Value call(ValueVector vector, RTCtx ctx) throws RLException {
      return new ObjectValue(ctx.getRT().getRLSession());
   }
}
