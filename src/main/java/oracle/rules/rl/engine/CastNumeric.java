/*
 * Cast for the seven numeric primitive targets, with each instance fixed to one of them by a TO_*
 * index. Both getKey and cast turn that index into the same type name. cast then emits a
 * one-argument call of that name on the expression's value, so TO_FLOAT gives the key float and
 * the call float(expr).
 */
package oracle.rules.rl.engine;

import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.xml.TypeType;

class CastNumeric implements Cast {

    final static int TO_INT = 0;
    final static int TO_LONG = 1;
    final static int TO_SHORT = 2;
    final static int TO_FLOAT = 3;
    final static int TO_BYTE = 4;
    final static int TO_CHAR = 5;
    final static int TO_DOUBLE = 6;

    /**
     * Indexed by the TO_* constants, so the entry order must match their values: keys[3] is float
     * for TO_FLOAT.
     */
    final static String[] keys = { "int", "long", "short", "float", "byte",
        "char", "double" };

    private int whichCast;

    CastNumeric(int whichCast) {
        this.whichCast = whichCast;
    }

    public String getKey() {
        return keys[whichCast];
    }

    public Funcall cast(ExprCtx ctx, TypeType castType, Context context, RT rt)
        throws RLException {
        String toType = null;
        switch (whichCast) {
        case TO_INT:
            toType = "int";
            break;
        case TO_LONG:
            toType = "long";
            break;
        case TO_SHORT:
            toType = "short";
            break;
        case TO_FLOAT:
            toType = "float";
            break;
        case TO_BYTE:
            toType = "byte";
            break;
        case TO_CHAR:
            toType = "char";
            break;
        case TO_DOUBLE:
            toType = "double";
            break;
        }
        Funcall funcall = context.createFuncall(toType, rt);
        funcall.add(ctx.exprValue());
        return funcall;
    }

}
