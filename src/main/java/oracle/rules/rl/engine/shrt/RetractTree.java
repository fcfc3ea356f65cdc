/*
 * Implements retractTree. The value at argument position 1 is resolved, converted to a Java Object
 * through Types and handed to the runtime's retractTree; the function returns Funcall.NULL on
 * completion.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/**
 * RetractTree: a retractTree intrinsic function.
 */
class RetractTree
    implements Userfunction, Serializable
{
    public String getName()
    {
        return "retractTree"; 
    } 

    public Value call(ValueVector args, RTCtx ctx) throws RLException
    { 
        Value v = args.get(1).resolveValue(ctx);

        Object o = Types.valueToObject(Object.class, v, ctx);
        ctx.getRT().retractTree(o);
        return Funcall.NULL;
    }
}
