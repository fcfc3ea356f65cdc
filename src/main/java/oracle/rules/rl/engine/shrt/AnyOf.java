package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.Collection;

import oracle.rules.rl.exceptions.RLException;

class AnyOf
    implements Userfunction, Serializable
{

    AnyOf()
    {
    }

    public String getName()
    {
        return "anyOf";
    }

    /**
     * Checks membership with the collection's contains, so the result depends on Value equality. A
     * null collection throws NullPointerException.
     */
    public Value call(ValueVector arg, RTCtx ctx)
        throws RLException
    {
        Value lhs = arg.get(1).resolveValue(ctx);
        Collection s = (Collection)arg.get(2).javaObjectValue(ctx);
        return BooleanValue.valueOf(s.contains(lhs));
    }
}
