package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/** Creates a byte. */
class JessByte implements Userfunction, Serializable {

    public String getName() {
        return "byte";
    }

    public Value call(ValueVector vv, RTCtx context)
            throws RLException {
          // The number is truncated toward zero to an int first (a long keeps its low 32 bits), so
          // 3.9 becomes 3 before the byte is built.
          Value v = vv.get(1).resolveValue(context);
          return new ByteValue(v.type() == Types.LONG ? (int) v.longValue(context) : (int) v.numericValue(context));
    }
}
