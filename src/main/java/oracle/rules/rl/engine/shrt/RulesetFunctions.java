/*
 * Registers the three ruleset-stack functions (push, clear and pop) into the given function map.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Map;

/*
 * Intrinsic functions for the ruleset interface
 */
class RulesetFunctions extends IntrinsicPackageImpl {

    public void add(Map<String, Userfunction> fmap) {
        addFunction(new PushRuleset(), fmap);
        addFunction(new ClearRulesetStack(), fmap);
        addFunction(new PopRuleset(), fmap);
    }

}
