package oracle.rules.rl.engine.rete;

import oracle.rules.rl.engine.LocalVariable;
import oracle.rules.rl.xml.TypeType;

/**
 * Derived class for variables declared within the combination of
 *
 * (?x  -> 1) and
 * (name ?x)
 */
class SlotVariable
extends LocalVariable {

    /**
     * Stays null until setSlot is called.
     */
    private RLPattern.Slot slot;

    /**
     * Constructor for slot level variables
     *
     * @param theName variable name
     * @param theRLTypeName class type name
     */
    public SlotVariable(
        String theName,
        TypeType theRLTypeName) {

        super(theName, theRLTypeName);
    }

    /**
     * Get the slot reference
     *
     * @return RLPattern.Slot
     */
    RLPattern.Slot getSlot() { return slot; }

    /**
     * Book keeping to remember the slot corresponding to
     *
     * (?x -> 1) and
     * (... ?x...)
     *
     * @param s slot object
     */
    void setSlot(RLPattern.Slot s) {
        slot = s;
    }
}
