package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.Collection;

import oracle.rules.rl.exceptions.RLException;

class AnyOf
    implements Userfunction, Serializable
{

    private static final Equals EQUALS = new Equals();

    AnyOf()
    {
    }

    public String getName()
    {
        return "anyOf";
    }

    /**
     * Checks membership with the collection's contains; failing that, a number is compared with each
     * numeric value as == compares them, so a long 2 matches an int 2. A null collection throws
     * NullPointerException.
     */
    public Value call(ValueVector arg, RTCtx ctx)
        throws RLException
    {
        Value lhs = arg.get(1).resolveValue(ctx);
        Collection s = (Collection)arg.get(2).javaObjectValue(ctx);
        if (s.contains(lhs))
            return BooleanValue.TRUE;
        if (lhs.isNumeric(ctx))
        {
            for (Object v : s)
            {
                if (((Value)v).isNumeric(ctx) && EQUALS.computeNumeric(lhs, (Value)v))
                    return BooleanValue.TRUE;
            }
        }
        return BooleanValue.FALSE;
    }
}
