/*
 * Implements the rule language's while loop: argument 1 is the test and the remaining arguments
 * form the body. The body is run for as long as the test resolves true, and continue and break
 * arrive as exceptions.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class While implements Userfunction, Serializable  {    

    public String getName() {  return "while";  }

    public Value call(ValueVector vv, RTCtx context) throws RLException {       
        Value test = vv.get(1).resolveValue(context);    
        int filler = 0;
        // For (while t do a) the body starts at index 3, otherwise at index 2.
        if (vv.get(2).equals(Funcall.s_do)) {  filler = 1; }
        try { while (((BooleanValue) test).booleanValue(context)) {
            try {  for (int i = 2 + filler; i < vv.size(); i++) 
                { vv.get(i).resolveValue(context);
                  // A return inside the body leaves at once with the context's return value.
                  if(context.returning()) return context.getReturnValue();
                }
            } 
            catch (ContinueException e1) { }                
            test = vv.get(1).resolveValue(context);
        } } 
        catch (BreakException e2 ) {  }
        // After a break or a false test, returns the last test value.
        return test;        
    }
}
