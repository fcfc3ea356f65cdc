package oracle.rules.rl.engine.rete.jess;

import java.lang.reflect.Method;

import oracle.rules.rl.RLObject;
import oracle.rules.rl.RLProperty;
import oracle.rules.rl.engine.shrt.ArrayFunctions;
import oracle.rules.rl.engine.shrt.LocalPD;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.exceptions.RLException;

/**
 * A fact standing for an object: slot 0 ("OBJECT") holds the object and the other slots hold the
 * values of its properties. Facts over the same object are equal.
 */
public abstract class ObjectFact extends Fact
{
    public ObjectFact(String name, Rete engine) throws RLException
    {
        super(name, engine);
    }

    /**
     * The object held in slot 0, or null before it is set.
     */
    Object getObject()
    {
        try {
            // Before slot 0 is set, this returns null, and a failed conversion also gives null, so
            // toString, equals and hashCode never throw here.
            return get(0) == null ? null : get(0).javaObjectValue(null);
        } catch (RLException e) {
            return null;
        }
    }

    /**
     * "Type(property : value, ...)" with the current values of the object's properties, as the
     * NRE engine shows its facts; without a context a Java object shows only "Type()".
     */
    public String toString(RTCtx ctx)
    {
        StringBuilder sb = new StringBuilder(m_deft.getBaseName()).append("(");
        Object o = getObject();
        try {
            int added = 0;
            // RL objects are listed through their RL class. A Java object needs the context to
            // reach the class register, so with a null ctx it shows no properties.
            if (o instanceof RLObject) {
                for (RLProperty p : ((RLObject) o).getRLClass().getProperties()) {
                    // The separator goes before every property but the first.
                    if (added++ != 0)
                        sb.append(", ");
                    sb.append(p.getName()).append(" : ");
                    appendValue(p.get((RLObject) o), p.getType(), sb);
                }
            } else if (ctx != null && o != null) {
                RT rt = ctx.getRT();
                for (LocalPD pd : rt.getClassRegister().getLoadedClass(o.getClass().getName(), rt)
                         .getPropertyDescriptorMap().values()) {
                    Method read = pd.getReadMethod();
                    // Skips the "class" property that every bean has, and properties with no read
                    // method.
                    if (pd.getName().equals("class") || read == null)
                        continue;
                    Object value = read.invoke(o, Types.s_noArgs);
                    if (added++ != 0)
                        sb.append(", ");
                    sb.append(pd.getName()).append(" : ");
                    appendValue(value, read.getReturnType(), sb);
                }
            }
        } catch (Exception e) {
            // A failure while reading ends the list early. The error text appears inside the
            // parentheses instead of being thrown.
            sb.append(e.toString());
        }
        return sb.append(")").toString();
    }

    private static void appendValue(Object value, Class<?> type, StringBuilder sb)
    {
        // The declared type is checked for arrays before the value. Chars are shown in single
        // quotes and strings in double quotes.
        if (type != null && type.isArray())
            sb.append(ArrayFunctions.arrayToString(value));
        else if (type == char.class)
            sb.append('\'').append(value).append('\'');
        else if (value instanceof String)
            sb.append('"').append(value).append('"');
        else
            sb.append(value);
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof ObjectFact))
            return false;
        // Compares objects by identity, not equals. Two facts with no object set yet are equal.
        return getObject() == ((ObjectFact) o).getObject();
    }

    public int hashCode()
    {
        // Matches the identity equality. A fact without an object hashes like null.
        return System.identityHashCode(getObject());
    }
}
