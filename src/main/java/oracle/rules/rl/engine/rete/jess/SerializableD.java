/*
 * Declares a serializable property accessor that is resolved against a Rete engine: it reports a
 * name and a type, and reads or writes the property on a given object.
 */
package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import oracle.rules.rl.exceptions.RLException;

interface SerializableD extends Serializable
{
  Class getPropertyType(Rete rete) throws RLException;
  Object getPropertyValue(Rete rete, Object o)
    throws RLException, IllegalAccessException,
           InvocationTargetException;
  void setPropertyValue(Rete rete, Object o, Object value)
    throws RLException, IllegalAccessException,
           InvocationTargetException;
  String getName();
}
