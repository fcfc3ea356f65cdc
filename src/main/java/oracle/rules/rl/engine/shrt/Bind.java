/*
 * Implements bind: it resolves the second argument, stores it in the variable named by the first,
 * and returns the stored value so the call can be used as an expression.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class Bind
    implements Userfunction, Serializable
{

    Bind()
    {
    }

    public String getName()
    {
        return "bind";
    }

    public Value call(ValueVector vv, RTCtx ctx)
        throws RLException
    {
        Value rhs = vv.get(2).resolveValue(ctx);
        ctx.setVariable(vv.get(1).variableValue(ctx), rhs);
        return rhs;
    }
}
