/*
 * Implements the RL double conversion by resolving the first argument and wrapping its numeric
 * value in a new DoubleValue.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/** Creates a double. */
class JessDouble implements Userfunction, Serializable {

    public String getName() {
        return "double";
    }

    public Value call(ValueVector vv, RTCtx context)
            throws RLException {
            return new DoubleValue(vv.get(1).resolveValue(context).numericValue(context));
    }
}
