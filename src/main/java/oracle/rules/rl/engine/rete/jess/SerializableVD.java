package oracle.rules.rl.engine.rete.jess;

import java.lang.reflect.Field;

import oracle.rules.rl.exceptions.RLException;

/**
 * A public instance field of a Java class, stored by class and field name so that it can be
 * serialized; the field is looked up by reflection when used.
 */
class SerializableVD implements SerializableD
{
    private String m_className;
    private String m_name;

    SerializableVD(String className, String name)
    {
        m_className = className;
        m_name = name;
    }

    private Field getField(Rete rete) throws RLException
    {
        try {
            // Class.getField finds only public fields, declared in the class or inherited from a
            // supertype. The lookup is repeated on every call.
            return rete.findClass(m_className).getField(m_name);
        } catch (NoSuchFieldException e) {
            // A missing field becomes an engine exception, with the NoSuchFieldException kept as
            // its cause.
            throw rete.getExceptionFactory().createEngineException("No such field: " + m_className
                                                                  + "." + m_name, e);
        }
    }

    public Class getPropertyType(Rete rete) throws RLException
    {
        return getField(rete).getType();
    }

    public Object getPropertyValue(Rete rete, Object o)
        throws RLException, IllegalAccessException
    {
        return getField(rete).get(o);
    }

    public void setPropertyValue(Rete rete, Object o, Object value)
        throws RLException, IllegalAccessException
    {
        // Field.set unboxes and widens values for primitive fields. A value of the wrong type
        // throws IllegalArgumentException.
        getField(rete).set(o, value);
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
