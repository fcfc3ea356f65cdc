/*
 * Replaces the runtime's ruleset stack with the names in the given array.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/*
 * (setf setRulesetStack <array of ruleset name strings>)
 */
class SetRulesetStack implements Userfunction, Serializable {

    public String getName() {
        return "setRulesetStack";
    }

    public Value call(ValueVector vv, RTCtx ctx) throws RLException {
        RT rt = ctx.getRT();
        Object nameStorage = vv.get(1).javaObjectValue(ctx);
        String[] rulesetNames = (String[])nameStorage;
        rt.clearRulesetStack();
        // Pushing from last to first pushes element 0 last, so it ends on top: for {"a","b"} it
        // pushes b, then a.
        for (int i = rulesetNames.length - 1; i >= 0; i--) {
            rt.pushRuleset(rulesetNames[i]);
        }
        return Funcall.NULL;
    }
}
