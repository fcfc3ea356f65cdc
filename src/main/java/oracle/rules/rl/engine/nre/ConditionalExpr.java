/*
 * Implements the rule-language function conditional-expr, which chooses between two argument
 * values by a boolean condition and resolves only the chosen one.
 */
package oracle.rules.rl.engine.nre;

import java.io.Serializable;

import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Userfunction;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.ValueVector;
import oracle.rules.rl.exceptions.RLException;

class ConditionalExpr implements Userfunction, Serializable
{
  public String getName()
  {
      return "conditional-expr"; 
  }

  public Value call(ValueVector args, RTCtx rtctx)
    throws RLException
  {
    // Slot 1 must resolve to a BooleanValue, or the cast throws ClassCastException; slot 2 is
    // resolved only when the condition is true, otherwise slot 3.
    if (((BooleanValue)args.get(1).resolveValue(rtctx)).booleanValue(rtctx))
      return args.get(2).resolveValue(rtctx);

    return args.get(3).resolveValue(rtctx);
  }
}
