/*
 * Registers eight functions into the supplied name-to-function map: the plain equality pair and
 * the six comparable comparisons, one instance each.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Map;

class ObjectComparisons extends IntrinsicPackageImpl
{

  ObjectComparisons()
  {
  }

  public void add(Map<String, Userfunction> map)
  {
    addFunction(new ObjectEq(), map);
    addFunction(new ObjectNeq(), map);
    addFunction(new ComparableEquals(), map);
    addFunction(new ComparableNotEquals(), map);
    addFunction(new ComparableGt(), map);
    addFunction(new ComparableLt(), map);
    addFunction(new ComparableGtOrEq(), map);
    addFunction(new ComparableLtOrEq(), map);
  }
}
