package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/**
 * Pops the top entry of the runtime's ruleset stack and returns that ruleset name as a symbol
 * value; any arguments are ignored.
 */
class PopRuleset
  implements Userfunction, Serializable
{

  PopRuleset()
  {
  }

  public String getName()
  {
    return "pop-ruleset";
  }

  public Value call(ValueVector args, RTCtx ctx)
    throws RLException
  {
    String stack_top = ctx.getRT().popRuleset(null);
    return ctx.getRT().getValueFactory().getSymbolValue(stack_top);
  }

}
