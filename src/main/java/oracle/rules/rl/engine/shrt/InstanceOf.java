/*
 * Implements the RL instanceof test: a null first argument yields FALSE, and otherwise its Java
 * object and the second argument's string go to ReflectFunctions.instanceOf.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class InstanceOf implements Userfunction, Serializable {

    public String getName() {
        return "instanceof";
    }

    public Value call(ValueVector vv, RTCtx context)
            throws RLException {
        Value fpv = vv.get(1).resolveValue(context);
        // A null value counts as an instance of no type, so the reflection check is skipped.
        if (fpv.isNull()) {
            return BooleanValue.FALSE;
        }

        Object fp = fpv.javaObjectValue(context);

        if (ReflectFunctions.instanceOf(fp, vv.get(2).stringValue(context), context)) {
            return BooleanValue.TRUE;
        }

        return BooleanValue.FALSE;
    }

}
