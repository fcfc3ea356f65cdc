/*
 * Cast registered under Object. It emits a castTo call whose arguments are the expression value
 * and a symbol naming the target type.
 */
package oracle.rules.rl.engine;

import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.xml.TypeType;

class CastObjectObject implements Cast {

    public String getKey() {
        return "Object";
    }

    public Funcall cast(ExprCtx ctx, TypeType toType, Context context, RT rt)
        throws RLException {
        String toTypeName;
        // A null class name marks a primitive target, named by its primitive value. Arrays append
        // [], so class java.util.Date as an array gives java.util.Date[].
        if (toType.getClassName() == null) {
            toTypeName = toType.getPrimitive().value();
        }
        else {
            toTypeName = toType.getClassName();
        }
        if (toType.isArray()) {
            toTypeName = toTypeName + "[]";
        }
        Funcall funcall = context.createFuncall("castTo", rt);
        funcall.add(ctx.exprValue());
        funcall.add(rt.getValueFactory().getSymbolValue(toTypeName));
        return funcall;
    }

}
