/*
 * Three-valued logical and over the arguments from index 1 on. It returns FALSE at the first false
 * operand without resolving the rest; otherwise it combines the truth values with TLV.and,
 * starting from TRUE, so a call with no operands gives TRUE.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class And
    implements Userfunction, Serializable
{

    And()
    {
    }

    public String getName()
    {
        return "and";
    }

    public Value call(ValueVector vv, RTCtx ctx)
        throws RLException
    {
        TLV aggregatedValue = TLV.TRUE;
        for(int i = 1; i < vv.size(); i++)
        {
            TLV newValue;
            // When the runtime suppresses errors, an operand whose resolution throws RLException
            // counts as UNKNOWN instead of failing the call.
            if(ctx.getRT().suppressErrors())
                try
                {
                    newValue = ((BooleanValue)vv.get(i).resolveValue(ctx)).getTLV();
                }
                catch(RLException re)
                {
                    newValue = TLV.UNKNOWN;
                }
            else
                newValue = ((BooleanValue)vv.get(i).resolveValue(ctx)).getTLV();
            if(newValue == TLV.FALSE)
                return BooleanValue.FALSE;
            aggregatedValue = TLV.and(aggregatedValue, newValue);
        }

        return BooleanValue.valueOf(aggregatedValue);
    }
}
