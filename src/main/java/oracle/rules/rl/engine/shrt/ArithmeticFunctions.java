/*
 * Registers six numeric comparison functions by handing a new instance of each to the inherited
 * addFunction together with the caller's name-to-function map.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Map;

/**
 * The numeric comparison operators ==, !=, &lt;, &lt;=, &gt; and &gt;=.
 */
class ArithmeticFunctions extends IntrinsicPackageImpl
{

  ArithmeticFunctions()
  {
  }

  /**
   * Each call adds new instances, so separate maps never share function objects.
   */
  public void add(Map<String, Userfunction> map)
  {
    addFunction(new Equals(), map);
    addFunction(new NotEquals(), map);
    addFunction(new Lt(), map);
    addFunction(new LtOrEq(), map);
    addFunction(new Gt(), map);
    addFunction(new GtOrEq(), map);
  }
}
