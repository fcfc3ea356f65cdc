/*
 * Cast registered under the key resultset. On the left-hand side it turns a plain boolean primary
 * expression into an eq call comparing it with true; otherwise it returns the expression's own
 * Funcall unchanged.
 */
package oracle.rules.rl.engine;

import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.xml.Primitive;
import oracle.rules.rl.xml.TypeType;

class CastBooleanResultset implements Cast {

    public String getKey() {
        return "resultset";
    }

    public Funcall cast(ExprCtx ctx, TypeType toType, Context context, RT rt)
            throws RLException {
        Funcall funcall;
        // Method invocations and anything outside the LHS fall through to the else branch.
        if (context.isLHS() &&
            ctx.isPrimary() && !ctx.isInvocation() &&
            (ctx.getType().getPrimitive() == Primitive.BOOLEAN)) {
            funcall = context.createFuncall("eq", rt);
            funcall.add(ctx.exprValue());
            funcall.add(BooleanValue.TRUE);
        }
        else {
            funcall = ctx.getFuncall();
        }
        return funcall;
    }

}
