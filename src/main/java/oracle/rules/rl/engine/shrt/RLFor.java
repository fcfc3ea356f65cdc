/*
 * Loop construct driven by keyword-tagged arguments. The optional init, while and update clauses
 * are each a keyword followed by an expression and are recognised only in that order. One more
 * keyword follows, then the body expressions. Init runs once, and each pass evaluates the
 * condition, then the body, then the update.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class RLFor
  implements Userfunction, Serializable
{

  RLFor()
  {
  }

  public String getName()
  {
    return "rl-for";
  }

  public Value call(ValueVector args, RTCtx ctx)
    throws RLException
  {
    // For arguments init X while C update U, then a keyword, B1 and B2, the cursor reaches the
    // keyword in slot 7 and then steps past it, so the body is B1 and B2.
    int next_arg = 1;
    Value cond_clause = null;
    Value update_clause = null;
    String val = args.get(next_arg).stringValue(ctx);
    if (val.equals("init"))
    {
      args.get(next_arg + 1).resolveValue(ctx);
      next_arg += 2;
      val = args.get(next_arg).stringValue(ctx);
    }

    if (val.equals("while"))
    {
      cond_clause = args.get(next_arg + 1);
      next_arg += 2;
      val = args.get(next_arg).stringValue(ctx);
    }
    if (val.equals("update"))
    {
      update_clause = args.get(next_arg + 1);
      next_arg += 2;
      args.get(next_arg).stringValue(ctx);
    }
    // skip the keyword that precedes the loop body
    next_arg++;
    Value res = Funcall.NULL;
    try
    {
      // Without a while clause the loop runs until a break or a return; with one, it stops only
      // when the condition equals FALSE, so any other value keeps it going.
      while (cond_clause == null || !cond_clause.resolveValue(ctx).equals(BooleanValue.FALSE))
      {
        try
        {
          for (int loop_arg = next_arg; loop_arg < args.size(); loop_arg++)
          {
            args.get(loop_arg).resolveValue(ctx);
            // A return inside the body ends the whole call with the return value, skipping the
            // update.
            if (ctx.returning())
              return ctx.getReturnValue();
          }
        }
        // A continue skips the rest of the body; the update clause still runs.
        catch (ContinueException e) { }

        if (update_clause != null)
          update_clause.resolveValue(ctx);
      }
    }
    catch (BreakException e) { }
    // Both a normal exit and a break return FALSE.
    return BooleanValue.FALSE;
  }


}
