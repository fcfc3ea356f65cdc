/*
 * Implements retractObject. The value at argument position 1 is resolved, converted to a Java
 * Object through Types and passed to the runtime's retractObject; the function returns
 * Funcall.NULL when it completes.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/**
 * RetractObject: a retractObject intrinsic function.
 */
class RetractObject
    implements Userfunction, Serializable
{
    public String getName()
    {
        return "retractObject"; 
    } 

    public Value call(ValueVector args, RTCtx ctx) throws RLException
    { 
        Value v = args.get(1).resolveValue(ctx);

        Object o = Types.valueToObject(Object.class, v, ctx);
        ctx.getRT().retractObject(o);
        return Funcall.NULL;
    }
}
