package oracle.rules.rl.engine.nre;

import java.util.Map;

import oracle.rules.rl.engine.shrt.IntrinsicPackageImpl;
import oracle.rules.rl.engine.shrt.Userfunction;

/**
 * Intrinsic functions of the NRE engine.
 */
class NREFunctions extends IntrinsicPackageImpl {

  /**
   * Registers the NRE intrinsic functions in the given map.
   * @param h - map the functions are added to
   */
  @Override
  public void add(Map<String, Userfunction> h) {
    // Each function is added under its own name; a later entry with the same name replaces an
    // earlier one.
    addFunction(new GetStrategy(), h);
    addFunction(new SetStrategy(), h);
    addFunction(new UnDefrule(), h);
    addFunction(new GetFactsByType(), h);
    addFunction(new GetFactByType(), h);
    addFunction(new ConditionalExpr(), h);
  }
}
