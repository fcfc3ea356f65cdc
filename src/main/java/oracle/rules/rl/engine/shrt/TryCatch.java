package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/**
 * Implements the "try" form: runs the body, then an optional catch section and an optional finally
 * section, each section delimited by the first matching symbol in the argument list.
 */
class TryCatch implements Userfunction, Serializable
{
  public String getName()
  {
    return "try";
  }

  // (try) | (try {expr}+) | (try {expr}+ catch {expr}+) | (try {expr}+ finally {expr}+)
  // | (try {expr}+ catch {expr}+ finally {expr}+)
  public Value call(ValueVector args, RTCtx rtctx) throws RLException
  {
    int catchCur = -1;
    int finallyCur = -1;
    int blockEnd = -1;
    int catchEnd = -1;
    int finallyEnd = -1;

    // Index 0 is the function name, so the scan starts at 1. Only the first "catch" counts; the
    // first "finally" stops the scan, so a later "catch" is treated as ordinary body.
    for (int i = 1; i < args.size(); i++)
    {
      if (args.get(i).type() == Types.SYMBOL && args.get(i).equals("catch") && catchCur < 0)
      {
        catchCur = i;
        blockEnd = catchCur;
        catchEnd = args.size();
      }

      if (args.get(i).type() == Types.SYMBOL && args.get(i).equals("finally"))
      {
        finallyCur = i;
        finallyEnd = args.size();
        // catchCur is at least 1 whenever set, so "> 0" means a catch section exists and the
        // finally marker ends it; otherwise it ends the body.
        if (catchCur > 0)
        {
          catchEnd = finallyCur;
        }
        else
          blockEnd = finallyCur;
        // the first finally ends the scan
        break;
      }
    }
    
    // A bare (try) or a body with neither marker is rejected before anything is evaluated.
    if ( catchCur == -1 && finallyCur == -1 )
      throw rtctx.getExceptionFactory().createEngineException("try: Neither catch nor finally block in try expression");

    Value lastVal = Funcall.NULL;
    boolean saveReturn = false;
    Value outerError = null;

    try
    {
      // A return inside the body stops evaluation and carries the return value out as the result.
      for (int i = 1; i < blockEnd; i++)
      {
        lastVal = args.get(i).resolveValue(rtctx);
        if (rtctx.returning())
        {
          lastVal = rtctx.getReturnValue();
          break;
        }
      }
    }
    catch (Throwable e)
    {
      // A break or continue leaves through the try to its loop; only the finally section runs.
      if (e instanceof BreakException || e instanceof ContinueException)
        throw (RLException)e;
      // With no catch section, RLExceptions propagate unchanged and other throwables are wrapped.
      // With a catch section, execution falls through to the handler below.
      if ( catchCur == -1 )
        if ( e instanceof RLException )
          throw (RLException)e;
      else
        throw rtctx.getExceptionFactory().createEngineException("TryCatchThrow.call: Unexpected exception in try-block", e);      

      // The caught throwable is bound to the variable ERROR for the catch expressions. If the
      // catch section is empty, the result is FALSE. The ERROR of an enclosing catch section is
      // put back in the finally section.
      lastVal = BooleanValue.FALSE;
      if (rtctx.isVariableDefined("ERROR"))
        outerError = rtctx.getVariable("ERROR");
      rtctx.setVariable("ERROR", new ObjectValue(e));
      for (int i = catchCur + 1; i < catchEnd; i++)
      {
        lastVal = args.get(i).resolveValue(rtctx);
        if (rtctx.returning())
        {
          lastVal = rtctx.getReturnValue();
          break;
        }
      }
    }
    finally
    {
      if (outerError != null)
        rtctx.setVariable("ERROR", outerError);
      // The pending-return flag is saved and cleared so the finally expressions run normally. A
      // return inside finally overrides any earlier result.
      saveReturn = rtctx.returning();
      rtctx.clearReturnValue();
      for (int i = finallyCur + 1; i < finallyEnd; i++)
      {
        args.get(i).resolveValue(rtctx);
        if (rtctx.returning())
        {
          return rtctx.getReturnValue();
        }
      }

      // Restores a return that was pending from the body or catch section, using the value
      // captured in lastVal.
      if (saveReturn)
        rtctx.setReturnValue(lastVal);
    }
    return lastVal;
  }
}
