/*
 * Maps each assignment operator to its lowercase string form and back, and fromValue searches the
 * constants in declaration order.
 */
package oracle.rules.rl.xml;

public enum AssignOp {

    NONE("none"),
    ADD("add"),
    SUB("sub"),
    MULT("mult"),
    DIV("div"),
    REM("rem");
    private final String value;

    AssignOp(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static AssignOp fromValue(String v) {
        for (AssignOp c: AssignOp.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any string that matches no constant, null included, throws with the input as its
        // message.
        throw new IllegalArgumentException(v);
    }

}
