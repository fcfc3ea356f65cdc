/*
 * Three-valued logic with TRUE, FALSE and UNKNOWN, each tied to its lower-case text for toString,
 * value and fromValue. In not, and and or, a definite operand decides the result and UNKNOWN is
 * returned otherwise.
 */
package oracle.rules.rl.engine.shrt;

public enum TLV
{
     TRUE("true")
    ,FALSE("false")
    ,UNKNOWN("unknown")
    ;

    private final String m_value;

    TLV(String value)
    {
        this.m_value = value;
    }

    public String toString()
    {
        return m_value;
    }

    public String value()
    {
        return m_value;
    }

    public static TLV not(TLV value)
    {
        if (value == TLV.TRUE) return TLV.FALSE;
        if (value == TLV.FALSE) return TLV.TRUE;
        return TLV.UNKNOWN;
    }

    public static TLV and(TLV a, TLV b)
    {
        if (a == TLV.TRUE && b == TLV.TRUE) return TLV.TRUE;
        // FALSE dominates: and(FALSE, UNKNOWN) is FALSE, while and(TRUE, UNKNOWN) falls through to
        // UNKNOWN.
        if (a == TLV.FALSE || b == TLV.FALSE) return TLV.FALSE;
        return TLV.UNKNOWN;
    }

    public static TLV or(TLV a, TLV b)
    {
        if (a == TLV.FALSE && b == TLV.FALSE) return TLV.FALSE;
        // TRUE dominates: or(UNKNOWN, TRUE) is TRUE, while or(FALSE, UNKNOWN) is UNKNOWN.
        if (a == TLV.TRUE || b == TLV.TRUE) return TLV.TRUE;
        return TLV.UNKNOWN;
    }

    public static TLV fromValue(String v)
    {
        for (TLV t : TLV.values())
        {
            if (t.m_value.equals(v)) return t;
        }
        // Matching is exact and case-sensitive, so "True" or null throws.
        throw new IllegalArgumentException(v);
    }

    public static TLV valueOf(boolean v)
    {
        return v ? TLV.TRUE : TLV.FALSE;
    }
}
