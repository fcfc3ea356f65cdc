/*
 * An ObjectValue that wraps a ValueVector and reports its type as Types.LIST, so list values can
 * be recognised and unwrapped through listValue. Both string forms print the vector in
 * parentheses, and toString yields an empty string if the unwrap throws.
 */
package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.engine.shrt.ObjectValue;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.engine.shrt.ValueVector;
import oracle.rules.rl.exceptions.RLException;

public class ListValue extends ObjectValue
{
    public ListValue(ValueVector vv)
    {
        super(vv);
    }
    
    public ValueVector listValue(RTCtx ctx)
        throws RLException
    {
        return (ValueVector) javaObjectValue(ctx);
    }
    
    public int type()
    {
        return Types.LIST;
    }
    
    public String toString()
    {
        try {
            return ((ValueVector) javaObjectValue(null)).toStringWithParens();
        } catch (RLException e) {
            return "";
        }
    }
    
    public String toStringWithParens()
    {
        return toString();
    }
    
}
