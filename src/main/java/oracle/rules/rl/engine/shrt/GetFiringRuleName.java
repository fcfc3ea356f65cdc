/*
 * Returns the full rule name of the runtime's current activation as a string value. When the
 * runtime reports no activation, it returns the shared Funcall.NULL. Arguments are ignored.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class GetFiringRuleName implements Userfunction, Serializable {
   public String getName() {
      return "getFiringRuleName";
   }

   public Value call(ValueVector vector, RTCtx ctx) throws RLException {
      Activation activation = ctx.getRT().getThisActivation();
      Object result;
      if (activation != null) {
         result = new StringValue(activation.getFullRuleName());
      } else {
         result = Funcall.NULL;
      }

      return (Value)result;
   }
}
