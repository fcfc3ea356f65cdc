/*
 * Registers one instance each of While, If, TryCatch, Throw, Break and Continue into the given
 * name-to-function map through addFunction.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Map;

class ControlFunctions extends IntrinsicPackageImpl
{
  public void add(Map<String,Userfunction> map)
  {
    addFunction(new While(), map);
    addFunction(new If(), map);
    addFunction(new TryCatch(), map);
    addFunction(new Throw(), map);
    addFunction(new Break(), map);
    addFunction(new Continue(), map);
  }
}
