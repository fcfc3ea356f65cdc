/*
 * Implements throw: it refills the given Throwable's stack trace at this point, rethrows it as is
 * when it is an RLException, and otherwise wraps it through the exception factory.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/*
 * Implements the "throw" operator.
 *
 * (throw <throwable>)
 */
class Throw implements Userfunction, Serializable {

    public String getName() {
        return "throw";
    }

    public Value call(ValueVector vv, RTCtx ctx) throws RLException {
        // Argument 1 must hold a Throwable, or the cast fails.
        Throwable javaThrowable = (Throwable)vv.get(1).javaObjectValue(ctx);
        javaThrowable.fillInStackTrace();
        if(javaThrowable instanceof RLException)
            throw (RLException)javaThrowable;

        throw ctx.getExceptionFactory().createJavaException(javaThrowable);
    }
}
