package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/** Creates a char. */
class JessChar implements Userfunction, Serializable {

    public String getName() {
        return "char";
    }

    public Value call(ValueVector vv, RTCtx context)
            throws RLException {

        // The argument is truncated to an int (a long keeps its low 32 bits), so 65.7 gives the
        // char code 65.
        Value v = vv.get(1).resolveValue(context);
        return new CharValue(v.type() == Types.LONG ? (int) v.longValue(context) : (int) v.numericValue(context));
    }
}
