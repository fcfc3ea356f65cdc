/*
 * Returns whatever decision trace the runtime holds, null included, wrapped as an object value.
 * The argument vector is ignored.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.trace.DecisionTrace;

class GetDecisionTrace implements Userfunction, Serializable {
   public String getName() {
      return "getDecisionTrace";
   }

   public Value call(ValueVector vector, RTCtx ctx) throws RLException {
      DecisionTrace decisionTrace = ctx.getRT().getDecisionTrace();
      return new ObjectValue(decisionTrace);
   }
}
