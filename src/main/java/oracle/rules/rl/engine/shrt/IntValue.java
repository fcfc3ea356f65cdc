/*
 * Holds a Java int as an RL literal value and answers requests for its other numeric, char and
 * string forms by casting the stored int.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

/**
 * An RL value which represents a Java integer primitive as in
 * <pre>
 *   int i = 3;
 * </pre>
 */
public class IntValue extends Value {

    public IntValue(int i) {
        m_intval = i;
    }

    public final long longValue(RTCtx context) {
        return (long) m_intval;
    }

    public final double numericValue(RTCtx ctx) {
        return (double) m_intval;
    }

    public final int intValue(RTCtx context) {
        return m_intval;
    }

    /**
     * Narrowing casts keep only the low bits, so 300 gives 300 as a short but 44 as a byte.
     */
    public final short shortValue(RTCtx context)
            throws RLException {
        return (short) m_intval;
    }

    public final byte byteValue(RTCtx context) throws RLException {
        return (byte) m_intval;
    }

    public final char charValue(RTCtx context) {
        return (char) m_intval;
    }

    public final double doubleValue(RTCtx context)
            throws RLException {
        return (double) m_intval;
    }

    public final float floatValue(RTCtx context)
            throws RLException {
        return (float) m_intval;
    }

    public final String stringValue(RTCtx context) {
        return toString();
    }

    public boolean isNumeric(RTCtx context) throws RLException {
        return true;
    }

    public String toString() {
        return String.valueOf(m_intval);
    }

    public int type() {
        return Types.INTEGER;
    }

    public Class javaType(RTCtx context) throws RLException {
        return Integer.TYPE;
    }

    /**
     * Only another IntValue with the same int is equal; a value of any other class is unequal even
     * when its number matches.
     */
    public final boolean equals(Value v) {
        if (this == v) {
            return true;
        }
        if (v instanceof IntValue) {
            return this.m_intval == ((IntValue) v).m_intval;
        }

        return false;
    }

    /**
     * Forwards Value arguments to the typed overload, so both equals forms agree with each other
     * and with hashCode.
     */
    public final boolean equals(Object o) {
        if (o instanceof Value) {
            return this.equals((Value) o);
        }  else {
            return false;
        }
    }

    /**
     * The int itself is the hash, which stays consistent with equals comparing m_intval.
     */
    public int hashCode() {
        return m_intval;
    }

    public boolean isLiteral() {
        return true;
    }

    /**
     * Package-private, so equals can read it directly on the other instance.
     */
    int m_intval;

}
