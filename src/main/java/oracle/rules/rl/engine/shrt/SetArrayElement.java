/*
 * Implements set-array-element: it resolves the array, rejects a null one with the array-access
 * exception, casts the numeric index to int and hands the store to the helper for the array's
 * type.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/*
 * (set-array-element <array> <index> <value>) ==>
 */
class SetArrayElement implements Userfunction, Serializable {

    public String getName() {
        return "set-array-element";
    }

    public Value call(ValueVector vv, RTCtx ctx) throws RLException {
        Value av = vv.get(1).resolveValue(ctx);
        if(((ObjectValue)av).isNull())
            throw ctx.getExceptionFactory().createArrayAccessRLNPE();

        Object array = av.javaObjectValue(ctx);
        // The cast truncates, so an index of 2.9 becomes 2.
        int index = (int)vv.get(2).numericValue(ctx);
        return ArrayFunctions.getHelper(array).setElement(array, index, vv.get(3).resolveValue(ctx), ctx);
    }
}
