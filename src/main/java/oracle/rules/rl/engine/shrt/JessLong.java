/*
 * Implements the RL long conversion by resolving the first argument and wrapping its long value in
 * a new LongValue.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/** Creates a long. */
class JessLong implements Userfunction, Serializable {

    public String getName() {
        return "long";
    }

    public Value call(ValueVector vv, RTCtx context)
            throws RLException {

        Value v = vv.get(1).resolveValue(context);
        return new LongValue(v.longValue(null));
    }
}
