/*
 * Provides two rule functions, chosen by the index given at construction, that set or read the
 * runtime flag suppressing errors in rule conditions. The getter wraps the current flag in a
 * BooleanValue.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class ErrorSuppressionCtrl implements Userfunction, Serializable
{
  static final int SET = 0;
  static final int GET = 1;

  
  
  /**
   * The order matches SET and GET, since getName indexes this array by which.
   */
  static final String[] names = {"setErrorInRuleConditionSuppressed",
                                 "isErrorInRuleConditionSuppressed"
                                };
  
  ErrorSuppressionCtrl(int which)
  {
    this.which = which;
  }
  
  public String getName()
  {
    return names[which];
  }  
  
  public Value call(ValueVector args, RTCtx ctx)
       throws RLException
  {
    switch( which ){
        
        case SET:
        {
            // Argument 1 is resolved to a BooleanValue; the previous setting is returned so the
            // caller can restore it.
            boolean suppress = ((BooleanValue)args.get(1).resolveValue(ctx)).booleanValue(ctx);
            RT rt = ctx.getRT();
            // The old flag must be read before the new one is written, or the call would return
            // the new setting.
            boolean oldValue = rt.suppressErrors();
            rt.setSuppressErrors(suppress); 
            return BooleanValue.valueOf(oldValue);
        }
        
        case GET:
        {
            return BooleanValue.valueOf( ctx.getRT().suppressErrors() );
        }
        
    }
    // Reached only if which is neither SET nor GET.
    return Funcall.NULL; 
  }
  
  private int which;
}
