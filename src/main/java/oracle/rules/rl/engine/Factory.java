/*
 * Declares how rulesets, rules, contexts (built with a typecheckMode flag) and expression contexts
 * are created, so the engine never names concrete classes. It extends Serializable.
 */
package oracle.rules.rl.engine;

import java.io.Serializable;

import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.exceptions.ExceptionFactory;

/**
 * Ruleset Engine Factory interface
 */
public interface Factory extends Serializable {

  public RLRuleset newRLRuleset(String name, Engine engine);
  public RLRule newRLRule(String name, RLRuleset ruleset, RLRulegroup rulegroup);


  public Context newContext(
    ExceptionFactory exFactory,
    Symbols symbols,
    Symbols globals,
    boolean typecheckMode
  );
  public ExprCtx newExprCtx(RT rt);

}
