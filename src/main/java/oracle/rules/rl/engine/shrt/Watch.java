package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/**
 * Turns on one watch category, the twin of Unwatch. The suffix given to the constructor forms the
 * function name and selects the category.
 */
class Watch implements Userfunction, Serializable, WatchConstants
{
  private String what;

  public Watch(String object)
  {
    what = object;
  }

  public String getName()
  {
    return "watch" + what;
  }

  // watchFacts | watchRules | watchActivations | watchAll |
  // watchCompilations | watchFocus
  public Value call(ValueVector args, RTCtx rtctx) throws RLException
  {
    RT rt = rtctx.getRT();

    // The suffix must match exactly, including case. An unknown suffix is accepted by the
    // constructor and getName, and fails only when the function is called.
    if (what.equals("Rules"))
      rt.watch(RULES);
    else if (what.equals("Facts"))
      rt.watch(FACTS);
    else if (what.equals("Activations"))
      rt.watch(ACTIVATIONS);
    else if (what.equals("Compilations"))
      rt.watch(COMPILATIONS);
    else if (what.equals("Focus"))
      rt.watch(FOCUS);
    else if (what.equals("All"))
      rt.watchAll();
    else
      throw rtctx.getExceptionFactory().createEngineException("watch: can't watch " + what);
    // Every known category returns TRUE; an unknown one throws instead of returning.
    return BooleanValue.TRUE;
  }
}
