package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/** Creates a short. */
class JessShort implements Userfunction, Serializable {

    public String getName() {
        return "short";
    }

    public Value call(ValueVector vv, RTCtx context)
            throws RLException {
          // Truncation happens to an int first (a long keeps its low 32 bits), so 2.5 becomes 2
          // before the short is built.
          Value v = vv.get(1).resolveValue(context);
          return new ShortValue(v.type() == Types.LONG ? (int)v.longValue(context) : (int)v.numericValue(context));
    }
}
