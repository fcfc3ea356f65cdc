/*
 * Implements new-rlobj. It looks up the RL class named by argument 1 in the current session and
 * creates a new instance. The remaining arguments go to ReflectFunctions.setRLProperties to set
 * its properties, and the object is returned wrapped as an ObjectValue.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.RuleSession;
import oracle.rules.rl.exceptions.RLException;

class NewRLObject implements Userfunction, Serializable {

    ///////////////////////////////////////////////////////////////////////////////////////////
    public String getName() {
        return "new-rlobj";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public Value call(ValueVector vv, RTCtx context) throws RLException {
        
        RLClass   c = null;
        RLObject  rlObj = null;
                
        // class name
        String clName = vv.get(1).stringValue(context);
            
        // create the RL object
        RuleSession session = context.getRT().getRLSession();
        c = RLClass.forName(clName, session);
        rlObj = c.newInstance(session);

        ReflectFunctions.setRLProperties(getName(), c, rlObj, vv, context);
        
        return new ObjectValue(rlObj);
    }
}
