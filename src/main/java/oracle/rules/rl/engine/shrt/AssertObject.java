/*
 * Implements assert-object: it rejects a null argument, asserts the underlying Java object into
 * the runtime, and returns the argument's Value unchanged.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class AssertObject
    implements Userfunction, Serializable
{

    AssertObject()
    {
    }

    public String getName()
    {
        return "assert-object";
    }

    public Value call(ValueVector args, RTCtx ctx)
        throws RLException
    {
        Value v = args.get(1).resolveValue(ctx);
        if(((ObjectValue)v).isNull())
            throw ctx.getExceptionFactory().createNullPointerException();
        Object o = v.javaObjectValue(ctx);
        ctx.getRT().assertObject(o, ctx);
        return v;
    }
}
