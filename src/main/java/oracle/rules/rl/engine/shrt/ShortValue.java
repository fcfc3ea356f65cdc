/*
 * An integer value narrowed to the short range when it is built, reporting type SHORT and Java
 * type short.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

/**
 * A short integer value
 *
 */
public class ShortValue extends IntValue {

    /**
     * Construct a ShortValue
     */
    public ShortValue(int i) {
        // The cast wraps values out of range: 40000 becomes -25536.
        super((short) i);
    }

    @Override
    public int type() {
        return Types.SHORT;
    }

    @Override
    public Class javaType(RTCtx ctx) throws RLException {
        return short.class;
    }

    @Override
    public boolean isLiteral() {
        return true;
    }

    @Override
    public boolean isNumeric(RTCtx ctx) throws RLException {
        return true;
    }
}
