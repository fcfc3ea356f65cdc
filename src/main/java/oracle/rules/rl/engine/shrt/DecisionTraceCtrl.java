/*
 * One class serves four rule functions that set or read the runtime's decision trace level and
 * limit. The index given at construction selects both the name taken from names and the branch
 * taken in call. The setters read an int from argument 1 and return the null value, while the
 * getters return an IntValue.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class DecisionTraceCtrl implements Userfunction, Serializable
{
  static final int SET_LEVEL = 0;
  static final int GET_LEVEL = 1;
  static final int SET_LIMIT = 2;
  static final int GET_LIMIT = 3;
  
  /**
   * The order must match SET_LEVEL through GET_LIMIT, since getName indexes this array by which.
   */
  static final String[] names = {"setDecisionTraceLevel",
                                 "getDecisionTraceLevel",
                                 "setDecisionTraceLimit",
                                 "getDecisionTraceLimit" };
                                 
                                 
  DecisionTraceCtrl(int which)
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
    switch(which)
    {
      case SET_LEVEL:
      {
        // Argument 1 is converted with intValue, so a DoubleValue of 2.9 sets level 2.
        int level = args.get(1).intValue(ctx);
        ctx.getRT().setDecisionTraceLevel(level);
        break;
      }

      case GET_LEVEL:
      {
        int level = ctx.getRT().getDecisionTraceLevel();
        return new IntValue(level);
      }
       
      case SET_LIMIT:
      {
        int limit = args.get(1).intValue(ctx);
        ctx.getRT().setDecisionTraceLimit(limit);
       
        break;
      }
      
      case GET_LIMIT:
      {
        int limit = ctx.getRT().getDecisionTraceLimit();
        return new IntValue(limit);
      }
    } 
    
    // Reached by the set* cases
    return Funcall.NULL; // Return the null value.
  }
 
  /**
   * Expected to be 0 to 3; a value outside that range makes getName throw
   * ArrayIndexOutOfBoundsException and makes call return the null value.
   */
  private int which;


}
