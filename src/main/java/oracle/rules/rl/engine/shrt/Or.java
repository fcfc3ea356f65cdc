/*
 * Logical or over its arguments, evaluated left to right, returning TRUE at the first true
 * argument and FALSE when there are none.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class Or
  implements Userfunction, Serializable
{

  Or()
  {
  }

  public String getName()
  {
    return "or";
  }

  public Value call(ValueVector args, RTCtx ctx)
    throws RLException
  {
    BooleanValue result = BooleanValue.FALSE;
    for (int i = 1; i < args.size(); i++)
    {
      // With error suppression on, an argument that throws RLException makes the result UNKNOWN
      // instead of failing, yet later arguments still run: a failing argument then a false one
      // gives UNKNOWN, and a failing one then a true one gives TRUE.
      if (ctx.getRT().suppressErrors())
      {
        try
        {
          Value val = args.get(i).resolveValue(ctx);
          if (((BooleanValue)val).booleanValue(ctx))
          {
            return BooleanValue.TRUE;
          }
        } catch (RLException e)
        {
          result = BooleanValue.UNKNOWN;
        }
      } else
      {
        Value val = args.get(i).resolveValue(ctx);
        if (((BooleanValue)val).booleanValue(ctx))
        {
          return BooleanValue.TRUE;
        }
      }
    }
    return result;
  }

}
