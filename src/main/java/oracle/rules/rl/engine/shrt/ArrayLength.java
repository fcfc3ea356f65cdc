/*
 * Implements array-length: it rejects a null argument, reads the length of an RL array through
 * RLArray or of a Java array through reflection, and returns it as an IntValue.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.lang.reflect.Array;

import oracle.rules.rl.RLArray;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.exceptions.RLException;

class ArrayLength
    implements Userfunction, Serializable
{

    ArrayLength()
    {
    }

    public String getName()
    {
        return "array-length";
    }

    public Value call(ValueVector vv, RTCtx ctx)
        throws RLException
    {
        Value v = vv.get(1).resolveValue(ctx);
        if(((ObjectValue)v).isNull())
            throw ctx.getExceptionFactory().createArrayAccessRLNPE();
        Object obj = v.javaObjectValue(ctx);
        int length = -1;
        try
        {
            // Any object that is not an RLObject must be a Java array, or an engine exception
            // names its class. An IllegalArgumentException from either path becomes a not-an-array
            // exception.
            if(obj instanceof RLObject)
            {
                length = RLArray.getLength((RLObject)obj);
            } else
            {
                Class argType = obj.getClass();
                if(!argType.isArray())
                    throw ctx.getExceptionFactory().createEngineException(getName() + ": " + argType.getName() + " is not an array");
                length = Array.getLength(obj);
            }
        }
        catch(IllegalArgumentException iae)
        {
            throw ctx.getExceptionFactory().createNotArrayException(iae);
        }
        return new IntValue(length);
    }
}
