package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.Calendar;

import oracle.rules.rl.exceptions.RLException;

/*
 * Internal function to set the effective date.
 * (setf setEffectiveDate <calendar>)
 * (setf setEffectiveDate nil)
 */
class SetEffectiveDate implements Userfunction, Serializable {

    public String getName() {
        return "setEffectiveDate";
    }

    /**
     * A nil or String argument reaches rt as null. Any other value that is not a Calendar fails
     * the cast with ClassCastException.
     */
    public Value call(ValueVector vv, RTCtx ctx) throws RLException {
        RT rt = ctx.getRT();
        Object ocal = vv.get(1).javaObjectValue(ctx);

        // String is not a valid value at this point, interpret it as null.
        if (ocal instanceof String) {
            ocal = null;
        }
        rt.setEffectiveDate((Calendar)ocal, ctx);
        return Funcall.NULL;
    }
}
