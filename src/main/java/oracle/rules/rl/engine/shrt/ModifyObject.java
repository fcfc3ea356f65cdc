/*
 * Implements modify-object. Argument 1 is the object to change, property name/value pairs follow
 * from position 2, and the last argument is a list of calls. The runtime's modifyObject applies
 * the pairs, and the listed calls run only when it returns true. The result is NULL in every case.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.rules.rl.exceptions.RLException;

class ModifyObject implements Userfunction, Serializable {

    ///////////////////////////////////////////////////////////////////////////////////////////
    public String getName() {
        return "modify-object";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public Value call(ValueVector vv, RTCtx context) throws RLException {
        
        Value v = vv.get(1).resolveValue(context);
        
        // A null object raises the engine's null-pointer exception before anything is modified.
        if (((ObjectValue)v).isNull()) {
            throw context.getExceptionFactory().createNullPointerException();
        }
        Object c = v.javaObjectValue(context);
                
        // get the branch
        List l = (List)vv.get(vv.size()-1).javaObjectValue(context);

        // Set the slots if there is anything to set. Slots
        // start at argument position 2.
        int count = (vv.size() - 3) / 2;
        // Example: a vector of size 7 gives (7-3)/2 = 2 pairs, (2, 3) and (4, 5), and position 6
        // holds the list of calls. The loop index advances twice per pair, once in the body and
        // once in the update. Values are stored without being resolved.
        List pnvlist = new ArrayList(count);
        for (int i = 2; count > 0; i++, count--) {
            pnvlist.add(new PNV(vv.get(i++).stringValue(context), vv.get(i)));
        }

        // modify object
        if (context.getRT().modifyObject(c, pnvlist, context)) {
            // branch execution
            for (Iterator li = l.iterator(); li.hasNext(); ) {
                ((Funcall)li.next()).execute(context);
            }
        }
        else {
            return Funcall.NULL;
        }
        
        return Funcall.NULL;
    }
}
