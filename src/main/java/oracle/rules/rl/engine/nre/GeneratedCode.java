/*
 * Evaluates a CE's tests and runs rule actions by method number; CE.evaluateTests counts only
 * BooleanValue.TRUE as passing.
 */
package oracle.rules.rl.engine.nre;

import java.io.Serializable;

import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.exceptions.RLException;

public interface GeneratedCode extends Serializable
{
  BooleanValue evaluateCETests( NRECtx engine, int methodNo ) throws RLException;

  void executeRuleActions( NRECtx engine, int methodNo ) throws RLException;
}
