/*
 * Reads and writes a Java bean property named by class and property name by reflection, resolving
 * the descriptor through the engine's class register on every call. Every accessor repeats that
 * lookup, so an unknown property shows up only when used, as an engine exception.
 */
package oracle.rules.rl.engine.rete.jess;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.rules.rl.engine.shrt.LocalPD;
import oracle.rules.rl.exceptions.RLException;

/**
 * A bean property of a Java class, stored by class and property name so that it can be
 * serialized; the property descriptor is looked up in the engine's class register when used.
 */
class SerializablePD implements SerializableD
{
    private String m_className;
    private String m_name;

    SerializablePD(String className, String name)
    {
        m_className = className;
        m_name = name;
    }

    private LocalPD getPD(Rete rete) throws RLException
    {
        // A null descriptor from the loaded class means the class has no such property.
        LocalPD pd = rete.getClassRegister().getLoadedClass(m_className, rete).getPropertyDescriptor(m_name);
        if (pd == null)
            throw rete.getExceptionFactory().createEngineException("No such property: " + m_className
                                                                  + "." + m_name);
        return pd;
    }

    public Class getPropertyType(Rete rete) throws RLException
    {
        // The type comes from the getter's return type.
        return getPD(rete).getReadMethod().getReturnType();
    }

    public Object getPropertyValue(Rete rete, Object o)
        throws RLException, IllegalAccessException, InvocationTargetException
    {
        // Anything the getter throws reaches the caller wrapped in an InvocationTargetException.
        return getPD(rete).getReadMethod().invoke(o, new Object[0]);
    }

    public void setPropertyValue(Rete rete, Object o, Object value)
        throws RLException, IllegalAccessException, InvocationTargetException
    {
        Method m = getPD(rete).getWriteMethod();
        // Without a write method the property is read-only, and setting it is refused before any
        // call.
        if (m == null)
            throw rete.getExceptionFactory().createEngineException("Read-only property: " + m_name);
        m.invoke(o, new Object[] { value });
    }

    public String getName()
    {
        return m_name;
    }

    public String toString()
    {
        return m_className + "." + m_name;
    }
}
