/*
 * The rule-language function clear-ruleset-stack clears the ruleset stack of the runtime that the
 * context gives, and returns no result.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/**
 * Implements (clear-ruleset-stack).
 */
class ClearRulesetStack implements Userfunction, Serializable
{
	public String getName() { return "clear-ruleset-stack"; }

	public Value call( ValueVector args, RTCtx ctx ) throws RLException
	{
            RT rt = ctx.getRT() ;

            rt.clearRulesetStack() ;
            // Since there is no real result, the shared NULL value is returned.
            return Funcall.NULL ;
	  }
}
