package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/** Creates an int. */
class JessInteger implements Userfunction, Serializable {

    public String getName() {
        return "int";
    }

    public Value call(ValueVector vv, RTCtx context)
            throws RLException {

        Value v = vv.get(1).resolveValue(context);

        // An IntValue argument is returned unchanged; a long keeps its low 32 bits; other numbers
        // are truncated toward zero, so 7.8 becomes 7.
        if (v.type() == Types.INTEGER) {
            return v;
        }

        return new IntValue(v.type() == Types.LONG ? (int) v.longValue(context) : (int) v.numericValue(context));

    }
}
