/*
 * Contract for a cast: getKey gives its registry key in Casts, and cast wraps the expression in a
 * Funcall.
 */
package oracle.rules.rl.engine;

import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.xml.TypeType;

public interface Cast {

    String getKey();

    Funcall cast(ExprCtx ctx, TypeType toType, Context context, RT rt)
        throws RLException;

}
