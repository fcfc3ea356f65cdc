/*
 * Pushes each named ruleset onto the runtime's ruleset stack and returns Funcall.NULL.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class PushRuleset
  implements Userfunction, Serializable
{

  PushRuleset()
  {
  }

  public String getName()
  {
    return "push-ruleset";
  }

  public Value call(ValueVector args, RTCtx ctx)
    throws RLException
  {
    RT rt = ctx.getRT();
    String ruleset;
    // Pushing runs from the last argument back to slot 1, so for names a, b, c the pushes go c, b,
    // a and a is pushed last.
    for (int i = args.size() - 1; i > 0; i--)
    {
      ruleset = args.get(i).stringValue(ctx);
      rt.pushRuleset(ruleset);
    }

    return Funcall.NULL;
  }

}
