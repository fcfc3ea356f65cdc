package oracle.rules.rl.engine.shrt;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;

import oracle.rules.rl.exceptions.RLException;

/**
 * Base of the functions that list the items of one ruleset (module) or of all of them.
 */
abstract class ModuleOperator implements Serializable
{
  ModuleOperator()
  {
  }

  /**
   * The ruleset named by argument 1, or "*" (every ruleset) when the call has no argument.
   */
  String getModule(ValueVector vv, RTCtx ctx) throws RLException
  {
    // Argument 0 is not a ruleset name, so a size above 1 means a ruleset name was given.
    if (vv.size() > 1)
      return vv.get(1).resolveValue(ctx).stringValue(ctx);
    return "*";
  }

  /**
   * Prints the items of the selected ruleset through the displayer, then the count line, to the
   * output writer. An unknown ruleset name is an error.
   */
  Value displayAll(Iterator items, ValueVector vv, RTCtx ctx, String what, Displayer d)
      throws RLException
  {
    RT rt = ctx.getRT();
    String module = getModule(vv, ctx);
    // The "*" test comes first, so a listing of every ruleset skips verifyRuleset.
    if (!module.equals("*"))
      rt.verifyRuleset(module);
    PrintWriter pw = rt.getOutputWriter();
    if (pw == null)
      throw ctx.getExceptionFactory().createEngineException(what + ": no output writer");
    int count = 0;
    while (items.hasNext())
    {
      Modular item = (Modular)items.next();
      // Items of other rulesets are neither printed nor counted, so the count line reports only
      // the printed items.
      if (module.equals("*") || module.equals(item.getRuleset()))
      {
        d.display(item, pw, ctx);
        count++;
      }
    }
    pw.println(rt.getMessageFactory().getShowFactsMessage(count));
    // Flushed because the writer set through setOutputWriter may have no automatic flush.
    pw.flush();
    return Funcall.NULL;
  }
}
