package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/**
 * A function to conditionally execute an RLs, depending on the truth of a
 * predicate. The syntax is "(if (expression) then (expressions) else
 * (expressions)". The expression() should evaluate to a BooleanValue. The else
 * is optional.
 */
class If implements Userfunction, Serializable {

    public String getName() {
        return "if";
    }

    public Value call(ValueVector vv, RTCtx context)
            throws RLException {

        // Slot 2 must be the literal then symbol; it is compared unresolved, so any other token,
        // including an expression, is rejected before the condition is evaluated.
        if (!vv.get(2).equals(Funcall.s_then)) {
            throw context.getExceptionFactory().createEngineException(
                    "if: Expected 'then': " + vv.get(2).toString());

        }
        Value v = vv.get(1).resolveValue(context);
        // With no expressions in the taken branch, or a false condition and no else, the result is
        // FALSE.
        Value retval = BooleanValue.FALSE;
        // The condition must resolve to a BooleanValue; any other value type fails this cast.
        if (((BooleanValue) v).booleanValue(context)) {
            // then iterate from slot 3 to end of vector or else
            for (int i = 3; i < vv.size(); i++) {
                if (vv.get(i).equals(Funcall.s_else)) {
                    break;
                } else {
                    v = vv.get(i).resolveValue(context);
                    // A return inside the then branch stops evaluation and hands back the
                    // context's return value instead of the last expression.
                    if (context.returning()) {
                        retval = context.getReturnValue();
                        break;
                    }
                    retval = v;
                }
            }
        } else {
            // else iterate from slot 3 to end of vector (but skip till
            // we see the s_else symbol)
            boolean sawElse = false; // if there is no else, we'll return
            // FALSE as the value
            for (int i = 3; i < vv.size(); i++) {
                if (!sawElse) {
                    // Slots before else are skipped without being resolved, so the then
                    // expressions are never evaluated on a false condition.
                    v = vv.get(i);
                    if (v.equals(Funcall.s_else)) {
                        sawElse = true; // start doing stuff at next iter
                    } else {
                        continue; // didn't see else yet
                    }
                } else {
                    v = vv.get(i).resolveValue(context);
                    // As in the then branch, a pending return ends evaluation at once with the
                    // context's return value.
                    if (context.returning()) {
                        return context.getReturnValue();
                    }
                    retval = v;
                }
            } // end iterating over vector
        } // end evaluating else
        return retval;
    }

}
