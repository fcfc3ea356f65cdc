package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/*
 * (synchronized <object>
 *                  <body>)
 *
 * Used internally to sync a block
 */
class Synchronized implements Userfunction, Serializable {

    public String getName() {
        return "synchronized";
    }


    /**
     * Evaluates the body forms from argument 2 onward while holding the monitor of argument 1, and
     * returns the last result. A return inside the body stops evaluation early and yields the
     * return value. With no body forms the result is NULL.
     */
    public Value call(ValueVector vv, RTCtx ctx) throws RLException {
        Value ov;
        Object objLock = vv.get(1).resolveValue(ctx).javaObjectValue(ctx);
        Value retVal = Funcall.NULL;
        synchronized(objLock) {
            for (int i = 2; i < vv.size(); i++) {
                ov = vv.get(i);
                retVal = ov.resolveValue(ctx);
                if (ctx.returning()) {
                    retVal = ctx.getReturnValue();
                    break;
                }
            }
            return retVal;
        }
    }
}
