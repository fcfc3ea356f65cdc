/*
 * Builds a fact from a Java object by storing the object in slot 0 and reading each referenced
 * property slot from it. Each slot's default value carries a SerializableD property descriptor,
 * which _getSlotValueFromObject uses to read the property and convert it to a Value of the
 * property's type. The constructor fills all referenced slots at once, while
 * getSlotValueFromObject reads one slot on demand; both translate reflection failures into
 * rule-language exceptions the same way.
 */
package oracle.rules.rl.engine.rete.jess;

import java.lang.reflect.InvocationTargetException;

import oracle.rules.rl.engine.shrt.ObjectValue;
import oracle.rules.rl.engine.shrt.ReflectFunctions;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

/**
 * JavaFact represents a fact derived directly from Java object.
 */
public class JavaFact extends ObjectFact
{
    /**
     * Set only from the constructor argument and reported unchanged by hasChangeNotifier.
     */
    private boolean changeNotifier;
    
    public JavaFact(String name, Context context, Object object, boolean hasChangeNotifier)
        throws RLException
    {
        super(name, context.getEngine());
        changeNotifier = hasChangeNotifier;
        setAllSlotValuesFromObject(context, object);
    }
    
    public boolean hasChangeNotifier()
    {
	return changeNotifier;
    }
    
    private void setAllSlotValuesFromObject(Context context, Object object)
        throws RLException
    {
        Rete engine = context.getEngine();
        set(new ObjectValue(object), 0);
        try {
            // Slot 0 holds the object itself; the property slots start at 1.
            for (int i = 1; i < m_deft.getNSlots(); i++) {
                // Slots the template does not mark as referenced are skipped, so their properties
                // are not read here.
                if (m_deft.isSlotReferenced(i))
                    set(_getSlotValueFromObject(i, object, engine, context), i);
            }
        } catch (InvocationTargetException e) {
            // A getter that throws has its own exception rethrown as a user exception, while
            // access and argument errors become engine exceptions.
            throw ReflectFunctions.userException(e.getTargetException(), context);
        } catch (IllegalAccessException e) {
            throw context.getEngine().getExceptionFactory().
                createEngineException("DefinstanceList.getSlotValueFromObject: " +
                                      "Method is not accessible", e);
        } catch (IllegalArgumentException e) {
            throw context.getEngine().getExceptionFactory().
                createEngineException("DefinstanceList.getSlotValueFromObject: " +
                                      "Invalid argument", e);
        }
    }
    
    Value getSlotValueFromObject(int index, Object object, Context context)
        throws RLException
    {
        Rete engine = context.getEngine();
        try {
            // Does one step of the constructor loop for a single index, without checking whether
            // the slot is referenced.
            return _getSlotValueFromObject(index, object, engine, context);
        } catch (InvocationTargetException e) {
            throw ReflectFunctions.userException(e.getTargetException(), context);
        } catch (IllegalAccessException e) {
            throw context.getEngine().getExceptionFactory().
                createEngineException("DefinstanceList.getSlotValueFromObject: " +
                                      "Method is not accessible", e);
        } catch (IllegalArgumentException e) {
            throw context.getEngine().getExceptionFactory().
                createEngineException("DefinstanceList.getSlotValueFromObject: " +
                                      "Invalid argument", e);
        }
    }
    
    private Value _getSlotValueFromObject(int index, Object object, Rete engine,
                                          Context context)
        throws InvocationTargetException, IllegalAccessException,
               IllegalArgumentException, RLException
    {
        // The slot default is used here not as a slot value but as the holder of that slot's
        // property descriptor.
        SerializableD property = 
            (SerializableD) m_deft.getSlotDefault(index)
               .javaObjectValue(context);
        Object value = property.getPropertyValue(engine, object);
        return Types.objectToValue(property.getPropertyType(engine), value);
    }
    
}
