/*
 * Turns off one kind of engine tracing by calling RT.unwatch with a code, or RT.unwatchAll. The
 * kind is chosen by the suffix given at construction.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class Unwatch implements Userfunction, Serializable, WatchConstants
{
  private String what;

  public Unwatch(String object)
  {
    what = object;
  }

  public String getName()
  {
    // The function name is unwatch followed by the suffix exactly as given, so "Rules" yields
    // unwatchRules.
    return "unwatch" + what;
  }

  // unwatchfacts | unwatchrules | unwatchactivations | unwatchall |
  // unwatchcompilations | unwatchfocus
  public Value call(ValueVector args, RTCtx rtctx) throws RLException
  {
    RT rt = rtctx.getRT();

    // Suffixes match case-sensitively: Facts is code 0, Rules 1, Activations 2, Compilations 3 and
    // Focus 4. Any other suffix throws when called.
    if (what.equals("Rules"))
    {
      rt.unwatch(1);
    }
    else if (what.equals("Facts"))
      rt.unwatch(0);
    else if (what.equals("Activations"))
      rt.unwatch(2);
    else if (what.equals("Compilations"))
      rt.unwatch(3);
    else if (what.equals("Focus"))
      rt.unwatch(4);
    else if (what.equals("All"))
      rt.unwatchAll();
    else
      throw rtctx.getExceptionFactory().createEngineException("unwatch: can't unwatch" + what);
    return BooleanValue.TRUE;
  }
}
