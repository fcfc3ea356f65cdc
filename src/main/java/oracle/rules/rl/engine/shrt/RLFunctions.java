/*
 * Registers the built-in rule-language functions into the name-to-function map: the for loop, the
 * typed arithmetic operators and a set of runtime utilities. The arithmetic classes are
 * instantiated once per type selector. Each instance takes its name from its names array at that
 * selector, so RLAddIntegral(2) is registered as rl-addInt and RLDivFP(1) as rl-divDouble.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Map;

class RLFunctions extends IntrinsicPackageImpl
{

  RLFunctions()
  {
  }

  public void add(Map<String, Userfunction> map)
  {
    addFunction(new RLFor(), map);
    // Selectors 0 to 4 follow RLIntegralOp's constants for byte, short, int, long and char, and
    // each integral operator below is registered with all five.
    addFunction(new RLAddIntegral(0), map);
    addFunction(new RLAddIntegral(1), map);
    addFunction(new RLAddIntegral(2), map);
    addFunction(new RLAddIntegral(3), map);
    addFunction(new RLAddIntegral(4), map);

    addFunction(new RLSubIntegral(0), map);
    addFunction(new RLSubIntegral(1), map);
    addFunction(new RLSubIntegral(2), map);
    addFunction(new RLSubIntegral(3), map);
    addFunction(new RLSubIntegral(4), map);

    addFunction(new RLMultIntegral(0), map);
    addFunction(new RLMultIntegral(1), map);
    addFunction(new RLMultIntegral(2), map);
    addFunction(new RLMultIntegral(3), map);
    addFunction(new RLMultIntegral(4), map);

    addFunction(new RLDivIntegral(0), map);
    addFunction(new RLDivIntegral(1), map);
    addFunction(new RLDivIntegral(2), map);
    addFunction(new RLDivIntegral(3), map);
    addFunction(new RLDivIntegral(4), map);

    addFunction(new RLModIntegral(0), map);
    addFunction(new RLModIntegral(1), map);
    addFunction(new RLModIntegral(2), map);
    addFunction(new RLModIntegral(3), map);
    addFunction(new RLModIntegral(4), map);

    addFunction(new RLNegIntegral(0), map);
    addFunction(new RLNegIntegral(1), map);
    addFunction(new RLNegIntegral(2), map);
    addFunction(new RLNegIntegral(3), map);
    addFunction(new RLNegIntegral(4), map);

    // Floating-point operators use RLFPOp's selectors, 0 for float and 1 for double, giving each
    // operator a Float and a Double entry.
    addFunction(new RLAddFP(0), map);
    addFunction(new RLAddFP(1), map);

    addFunction(new RLSubFP(0), map);
    addFunction(new RLSubFP(1), map);

    addFunction(new RLMultFP(0), map);
    addFunction(new RLMultFP(1), map);

    addFunction(new RLDivFP(0), map);
    addFunction(new RLDivFP(1), map);

    addFunction(new RLNegFP(0), map);
    addFunction(new RLNegFP(1), map);

    addFunction(new RLPow(0), map);
    addFunction(new RLPow(1), map);
    addFunction(new RLPow(2), map);
    addFunction(new RLPow(3), map);
    addFunction(new RLPow(4), map);
    addFunction(new RLPow(5), map);
    addFunction(new RLPow(6), map);

    // The remaining functions are registered once each, except those whose constructor takes a
    // selector, which appear once per selector value passed here.
    addFunction(new GetRulesetStack(), map);
    addFunction(new SetRulesetStack(), map);
    addFunction(new GetCurrentDate(), map);
    addFunction(new SetCurrentDate(), map);
    addFunction(new GetEffectiveDate(), map);
    addFunction(new SetEffectiveDate(), map);
    addFunction(new Contains(), map);
    addFunction(new DecisionTraceCtrl(0), map);
    addFunction(new DecisionTraceCtrl(1), map);
    addFunction(new DecisionTraceCtrl(2), map);
    addFunction(new DecisionTraceCtrl(3), map);
    addFunction(new GetDecisionTrace(), map);
    addFunction(new GetRuleSession(), map);
    addFunction(new AssertXPath(), map);
    addFunction(new AssertTree(), map);
    addFunction(new RetractObject(), map);
    addFunction(new RetractTree(), map);
    addFunction(new ErrorSuppressionCtrl(0), map);
    addFunction(new ErrorSuppressionCtrl(1), map);
    addFunction(new AnyOf(), map);
    addFunction(new GetFiringRuleName(), map);
    addFunction(new RulesetsOnStackOnce(0), map);
    addFunction(new RulesetsOnStackOnce(1), map);
  }
}
