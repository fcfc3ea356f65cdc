/*
 * Equality function over any number of arguments: it is TRUE only when every argument after the
 * first equals the first.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class ObjectEq
  implements Userfunction, Serializable
{

  ObjectEq()
  {
  }

  public String getName()
  {
    return "eq";
  }

  /**
   * Check equality of its arguments.
   *
   * @see Value#equals
   **/

  public Value call(ValueVector args, RTCtx ctx)
    throws RLException
  {
    Value val1 = args.get(1).resolveValue(ctx);
    // Each argument is compared with the first, stopping at the first mismatch; with a single
    // argument the loop is empty and the result is TRUE.
    for (int i = 2; i < args.size(); i++)
    {
      Value val2 = args.get(i).resolveValue(ctx);
      if (!val2.equals(val1))
      {
        return BooleanValue.FALSE;
      }
    }
    return BooleanValue.TRUE;
  }
}
