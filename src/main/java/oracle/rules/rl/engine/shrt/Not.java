/*
 * Implements logical not on argument 1, which is cast to BooleanValue. When the runtime suppresses
 * errors during pattern matching, an RLException while evaluating the argument yields UNKNOWN
 * instead of being thrown.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

///////////////////////////////////////////////////////////////////////////////////////////////
///
///   Implements logical not.
///
class Not implements Userfunction, Serializable {

    ///////////////////////////////////////////////////////////////////////////////////////////
    public String getName() {
        return "not";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public Value call(ValueVector vv, RTCtx context) throws RLException {
        
        BooleanValue b1 = null;
        
        // if evaluation errors are suppressed during pattern matching
        if (context.getRT().suppressErrors()) {
            try {
                b1 = (BooleanValue)vv.get(1).resolveValue(context);
            }
            catch (RLException e) {
                // Only RLException is caught here; a ClassCastException from a non-boolean
                // argument still propagates.
                return BooleanValue.UNKNOWN;
            }
        }
        else {
            b1 = (BooleanValue)vv.get(1).resolveValue(context);
        }
        
        return (!b1.booleanValue(context)) ? BooleanValue.TRUE : BooleanValue.FALSE;
    }
}
