/*
 * Implements assertTree with an optional leading pattern string: with one argument it asserts the
 * object alone, and with two it passes the pattern and the object to the session.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class AssertTree
    implements Userfunction, Serializable
{

    AssertTree()
    {
    }

    public String getName()
    {
        return "assertTree";
    }

    public Value call(ValueVector args, RTCtx ctx)
        throws RLException
    {
        Value retVal = Funcall.NULL;
        // Arguments start at index 1, so a size of 2 means one argument; any size other than 2 or
        // 3 asserts nothing and returns Funcall.NULL.
        if(args.size() == 2)
        {
            retVal = args.get(1).resolveValue(ctx);
            Object objectPattern = Types.valueToObject(Object.class, retVal, ctx);
            ctx.getRT().getRLSession().assertTree(objectPattern);
        } else
        if(args.size() == 3)
        {
            String matchingPattern = (String)Types.valueToObject(String.class, args.get(1).resolveValue(ctx), ctx);
            retVal = args.get(2).resolveValue(ctx);
            Object objectPattern = Types.valueToObject(Object.class, retVal, ctx);
            ctx.getRT().getRLSession().assertTree(matchingPattern, objectPattern);
        }
        return retVal;
    }
}
