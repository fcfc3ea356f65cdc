/*
 * Evaluates its arguments in order for their effects and returns the last one's value, or
 * Funcall.NULL when called with none.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class Progn
  implements Userfunction, Serializable
{

  Progn()
  {
  }

  public String getName()
  {
    return "progn";
  }

  public Value call(ValueVector args, RTCtx ctx)
    throws RLException
  {
    Value ret = Funcall.NULL;
    for (int i = 1; i < args.size(); i++)
    {
      ret = args.get(i).resolveValue(ctx);
    }
    return ret;
  }

}
