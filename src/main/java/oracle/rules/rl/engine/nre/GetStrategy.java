package oracle.rules.rl.engine.nre;

import java.io.Serializable;

import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Userfunction;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.ValueVector;
import oracle.rules.rl.exceptions.RLException;

/**
 * Implements the <code>get-strategy</code> user function.
 * <div class=private>
 *
 */
public class GetStrategy implements Userfunction, Serializable {

   /**
    * Returns the name of the function.
    *
    * @return <code>get-strategy</code>
    */
   public String getName() { return "get-strategy"; }

   /**
     * Run-time support.
     *
     * @param   args
     * Not used.
     * @param   ctx
     * Run-time context.
     * @return
     * <code>stack</code>, <code>queue</code> or the strategy name, as a symbol.
     * @exception  RLException
     * RL thrown exception.
     */
   public Value call(ValueVector args, RTCtx ctx) throws RLException {

      //
      // Map the name of the strategy assigned to the run-time
      // to a symbol.
      //

      String name = ctx.getRT().getStrategy().getName();
      // The depth and breadth strategies are reported under the names stack and queue; any other
      // strategy is returned as a symbol of its own name.
      if (name.equals("depth"))
         return ctx.getRT().getValueFactory().getSymbolValue("stack");
      if (name.equals("breadth"))
         return ctx.getRT().getValueFactory().getSymbolValue("queue");
      return ctx.getRT().getValueFactory().getSymbolValue(name);
   }
}
