/*
 * Implements assertXPath: it converts its three arguments to a pattern string, an object and an
 * XPath expression, hands them to the session's assertXPath, and returns TRUE when that call does
 * not throw.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class AssertXPath
    implements Userfunction, Serializable
{

    AssertXPath()
    {
    }

    public String getName()
    {
        return "assertXPath";
    }

    public Value call(ValueVector args, RTCtx ctx)
        throws RLException
    {
        String matchingPattern = (String)Types.valueToObject(String.class, args.get(1).resolveValue(ctx), ctx);
        Object objectPattern = Types.valueToObject(Object.class, args.get(2).resolveValue(ctx), ctx);
        String xpathExpression = (String)Types.valueToObject(String.class, args.get(3).resolveValue(ctx), ctx);
        ctx.getRT().getRLSession().assertXPath(matchingPattern, objectPattern, xpathExpression);
        return BooleanValue.TRUE;
    }
}
