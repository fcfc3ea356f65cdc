package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.rules.rl.exceptions.RLException;

/*
 * Treat an object as if it was modified.  This raises the appropriate
 * events and performs the appropriate inserts and removes on the
 * relevant memory pools.  It is intended for use when a Java object
 * being shared in the WM by multiple activations is known
 * to have changed and the memory needs to be rearranged.
 *
 * (setf treat-as-modified <object> <slot-1> ... <slot-n>)
 */
class TreatAsModified implements Userfunction, Serializable {

    public String getName() {
        return "treat-as-modified";
    }

    public Value call(ValueVector vv, RTCtx ctx) throws RLException {
        Value v = vv.get(1).resolveValue(ctx);
        // A nil target raises the engine's NullPointerException before any slot is read.
        if (((ObjectValue)v).isNull())
            throw ctx.getExceptionFactory().createNullPointerException();
        Object target = v.javaObjectValue(ctx);
        // Slot names start at argument 2, e.g. a vv of size 4 gives 2 slots. With no slot names
        // the list passed on is empty.
        int n = vv.size() - 2;
        List modified = new ArrayList();
        for(int i = 2; i < n+2; i++) {
            // Only the slot names are passed, and each PNV carries a null value.
            modified.add(new PNV(vv.get(i).stringValue(ctx), null));
        }
        ctx.getRT().treatAsModified(target, modified, ctx);
        return Funcall.NULL;
    }
}
