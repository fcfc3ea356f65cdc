package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.RLObject;
import oracle.rules.rl.RLProperty;
import oracle.rules.rl.engine.shrt.ObjectValue;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

/**
 * RLFact represents a fact over an RL object. The slot defaults of its template hold the RL
 * properties whose values fill the slots.
 */
public class RLFact extends ObjectFact
{
    public RLFact(String name, Context context, RLObject object) throws RLException
    {
        // Slot 0 holds the object; the property slots are filled after it.
        super(name, context.getEngine());
        set(new ObjectValue(object), 0);
        // Slot 0 holds the object itself; only referenced property slots are read.
        for (int i = 1; i < m_deft.getNSlots(); i++) {
            // Unreferenced slots keep what the superclass gave them, so their properties are never
            // read.
            if (m_deft.isSlotReferenced(i))
                set(getSlotValueFromRLObject(i, object, context), i);
        }
    }

    /**
     * Reads one slot from the object; a property without a declared type is read as an RLObject.
     */
    public Value getSlotValueFromRLObject(int index, RLObject object, Context context)
        throws RLException
    {
        // The slot default is the RLProperty itself, not a default value.
        RLProperty property = (RLProperty) m_deft.getSlotDefault(index).javaObjectValue(context);
        Class type = property.getType();
        if (type == null)
            type = RLObject.class;
        return Types.objectToValue(type, property.get(object));
    }
}
