/*
 * Maps the four pre and post increment or decrement operators to camel-case codes and back by
 * linear search.
 */
package oracle.rules.rl.xml;

public enum IncrDecrOp {

    PRE_INCR("preIncr"),
    PRE_DECR("preDecr"),
    POST_INCR("postIncr"),
    POST_DECR("postDecr");
    private final String value;

    IncrDecrOp(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static IncrDecrOp fromValue(String v) {
        for (IncrDecrOp c: IncrDecrOp.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Codes are case-sensitive, so "postIncr" gives POST_INCR while "postincr" throws.
        throw new IllegalArgumentException(v);
    }

}
