package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/** Creates a float. */
class JessFloat implements Userfunction, Serializable {

    public String getName() {
        return "float";
    }

    public Value call(ValueVector vv, RTCtx context)
            throws RLException {

        Value v = vv.get(1).resolveValue(context);

        // An argument that already has the float type code is returned as is, avoiding a round
        // trip through double.
        if (v.type() == Types.FLOAT) {
            return v;
        }

        // A long is rounded to float directly, not through a double.
        return new FloatValue(v.type() == Types.LONG ? v.floatValue(context) : v.numericValue(context));
    }
}
