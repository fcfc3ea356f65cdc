/*
 * Registers a fact class through the shared ClassRegister and, unless the class is marked derived,
 * also adds the resolved class to the engine's working memory.
 */
package oracle.rules.rl.engine.nre;

import java.io.Serializable;
import java.util.Set;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.engine.shrt.ClassRegister;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.exceptions.RLException;

class FactClasser extends ClassRegister implements Serializable
{
  public void factclass(RT rt,
                        String className,
                        String shortClassName,
                        Set props,
                        boolean implementsModular,
                        boolean derivedClass)
      throws RLException
  {
    super.factclass(rt, className, shortClassName, props, implementsModular, derivedClass);
    // Derived classes get only the shared registration.
    if (derivedClass)
      return;
    
    NRE      engine = (NRE)rt;
    Object   clss;

    // Modular classes come from the loaded-class lookup; all others are resolved as an RLClass in
    // the engine's session.
    if (implementsModular)
      clss = getLoadedClass(className, engine);
    else
      clss = RLClass.forName(className, engine.getRLSession());
    engine.addFactTypeToWorkingMemory(null, className, clss);
  }
}
