/*
 * Maps six comparison operators to short lowercase codes and back, and fromValue does a
 * case-sensitive linear search over values().
 */
package oracle.rules.rl.xml;

public enum CompareOp {

    EQ("eq"),
    NEQ("neq"),
    LT("lt"),
    GT("gt"),
    LE("le"),
    GE("ge");
    private final String value;

    CompareOp(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static CompareOp fromValue(String v) {
        for (CompareOp c: CompareOp.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // So "EQ" or null throws, because only exact codes such as "eq" match.
        throw new IllegalArgumentException(v);
    }

}
