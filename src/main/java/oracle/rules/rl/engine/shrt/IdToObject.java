/*
 * Implements the RL function id-to-object: it resolves the first argument to an int object ID and
 * asks the RT for the object with that ID, wrapping the result as an ObjectValue.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/** Returns an RL object corresponding to the given object ID. */
class IdToObject implements Userfunction, Serializable {

    public String getName() {
        return "id-to-object";
    }

    public Value call(ValueVector vv, RTCtx context)
            throws RLException {

        int objectId = vv.get(1).resolveValue(context).intValue(context);
        RT r = context.getRT();

        return new ObjectValue(r.getObject(objectId));

    }

}
