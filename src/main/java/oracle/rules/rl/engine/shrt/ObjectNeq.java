/*
 * Inequality function that returns FALSE as soon as a later argument equals the first one, and
 * TRUE otherwise.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class ObjectNeq
  implements Userfunction, Serializable
{

  ObjectNeq()
  {
  }

  public String getName()
  {
    return "neq";
  }


  /*
   * Check that no later argument equals the first one.
   *
   * @see Value#equals
   */

  public Value call(ValueVector args, RTCtx ctx)
    throws RLException
  {
    Value first = args.get(1).resolveValue(ctx);
    // Later arguments are never compared with each other: arguments a, b, b give TRUE, while a, b,
    // a give FALSE.
    for (int i = 2; i < args.size(); i++)
    {
      Value val = args.get(i).resolveValue(ctx);
      if (val.equals(first))
      {
        return BooleanValue.FALSE;
      }
    }
    return BooleanValue.TRUE;
  }

}
