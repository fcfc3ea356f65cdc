/*
 * Extends the shared compile context with a stack of rule contexts, so nested rule scopes can be
 * pushed and popped while the innermost one stays reachable through currentRuleContext.
 */
package oracle.rules.rl.engine.nre;

import java.util.Stack;

import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.exceptions.ExceptionFactory;

class Context extends oracle.rules.rl.engine.Context
{
  private   Stack<RuleContext>    ruleContexts = new Stack<RuleContext>();

  private   RLPattern             currentPattern;

  Context(ExceptionFactory ef, Symbols globals, Symbols koLst,
          boolean isForRuleEngine)
  {
    super(ef, globals, koLst, isForRuleEngine);
  }


  //----------------------------------------------------------------
  // Rule Context methods
  //----------------------------------------------------------------

  void pushRuleContext(RuleContext context)
  {
    ruleContexts.push(context);
  }

  RuleContext currentRuleContext()
  {
    // Stack.peek throws EmptyStackException when nothing is pushed, so check inRule first.
    return ruleContexts.peek();
  }

  RuleContext popRuleContext()
  {
    return ruleContexts.pop();
  }

  int ruleContextCount()
  {
    return ruleContexts.size();
  }

  boolean inRule()
  {
    // True while at least one rule context is on the stack.
    return ruleContexts.size() > 0;
  }
}
