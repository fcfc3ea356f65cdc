/*
 * Supplies the generic engine with this package's implementations of rulesets, rules, contexts and
 * expression contexts.
 */
package oracle.rules.rl.engine.nre;

import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.engine.Engine;
import oracle.rules.rl.engine.ExprCtx;
import oracle.rules.rl.engine.Factory;
import oracle.rules.rl.engine.RLRule;
import oracle.rules.rl.engine.RLRulegroup;
import oracle.rules.rl.engine.RLRuleset;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.exceptions.ExceptionFactory;

public class NRFactory implements Factory {

  public RLRuleset newRLRuleset(String name, Engine engine) {
    return new NRRuleset(name, engine);
  }
  
  public RLRule newRLRule(String name, RLRuleset ruleset, RLRulegroup rulegroup) {
    // The cast requires the ruleset to come from newRLRuleset; any other RLRuleset fails with
    // ClassCastException.
    return new NRRule(name, (NRRuleset)ruleset, rulegroup);
  }

  public oracle.rules.rl.engine.Context newContext(ExceptionFactory excFactory, Symbols symbols, Symbols parentSymbols, boolean inLHS) {
    // The unqualified Context resolves to this package's class, while the declared return type is
    // the engine-level type.
    return new Context(excFactory, symbols, parentSymbols, inLHS);
  }

  public ExprCtx newExprCtx(RT rt) {
    return new NRExprCtx(rt);
  }

}
