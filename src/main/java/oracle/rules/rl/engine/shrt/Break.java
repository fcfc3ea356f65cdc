/*
 * The rule-language function "break" never returns normally: it always throws the shared
 * BreakException to unwind control.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/**
 * Implements (break), which throws a BreakException.
 */
class Break implements Userfunction, Serializable
{
	public String getName() { return "break"; }

	public Value call( ValueVector args, RTCtx ctx )
        throws RLException
	{
            // Throws one shared exception object each time rather than creating a new one.
            throw BreakException.INSTANCE ;
	}
}
