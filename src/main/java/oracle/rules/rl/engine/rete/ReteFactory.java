/*
 * Supplies the Rete engine's implementations of the Factory products. Rulesets are plain RLRuleset
 * instances, while rules, compilation contexts and expression contexts are the Rete subclasses.
 * Code that downcasts these, such as RLPattern.getSlot casting its Context to ReteContext, relies
 * on this factory having created them.
 */
package oracle.rules.rl.engine.rete;

import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.engine.Context;
import oracle.rules.rl.engine.Engine;
import oracle.rules.rl.engine.ExprCtx;
import oracle.rules.rl.engine.Factory;
import oracle.rules.rl.engine.RLRule;
import oracle.rules.rl.engine.RLRulegroup;
import oracle.rules.rl.engine.RLRuleset;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.exceptions.ExceptionFactory;

/**
 * Rete specific factory settings
 */
public class ReteFactory implements Factory {

    public ReteFactory() {}

    public RLRuleset newRLRuleset(String name, Engine e) {
        return new RLRuleset(name,e);
    }

    public RLRule newRLRule(String name, RLRuleset rs, RLRulegroup rg) {
        return new ReteRLRule(name,rs,rg);
    }

    public Context newContext(
        ExceptionFactory factory, Symbols symbols,
        Symbols tempSymbols, boolean allowUnboundVariables) {
        
        // All four arguments are passed unchanged to the base Context constructor.
        return new ReteContext(factory, symbols, tempSymbols, allowUnboundVariables);
    }

    public ExprCtx newExprCtx(RT rt) {
        return new ReteExprCtx(rt);
    }
}
