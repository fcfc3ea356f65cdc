package oracle.rules.rl.engine.nre;

import java.io.Serializable;

import oracle.rules.rl.engine.RLRuleset;
import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Userfunction;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.ValueVector;
import oracle.rules.rl.exceptions.RLException;

/**
 * Runtime function to remove an existing rule (to facilitate dynamic replacement).
 * Takes the rule name, optionally qualified by its ruleset name.
 */
class UnDefrule implements Userfunction, Serializable {

    public String getName() {
        return "undefrule";
    }

    public Value call(ValueVector args, RTCtx ctx) throws RLException {

        // The rule name is read from argument index 1, so the function's own entry is expected at
        // index 0.
        String rName = args.get(1).stringValue(ctx);
        NRE nre = (NRE) ctx.getRT();

        // The last dot splits the name, so "a.b.r" gives ruleset "a.b" and rule "r"; with no dot
        // the current ruleset is used.
        int dot = rName.lastIndexOf('.');
        String rset, rule;
        if (dot >= 0) {
            rset = rName.substring(0, dot);
            rule = rName.substring(dot + 1);
        }
        else {
            rset = nre.getCurrentRuleset();
            rule = rName;
        }
        // Do nothing if rule not found
        RLRuleset ruleset = (RLRuleset) nre.getRLSession().getRuleset(rset);
        // If the ruleset name is not found, ruleset is null and this line throws instead of
        // quietly doing nothing.
        NRRule nrr = (NRRule) ruleset.getRule(rule);
        if (nrr != null) {
            // The rule's engine state is removed before its entry is cleared from the engine.
            nrr.removeRule(nre);
            nre.clearRule(rset, rule);
        }
        // Returns TRUE whether or not a rule was removed.
        return BooleanValue.TRUE;
    }
}
