package oracle.rules.rl;

import java.io.Serializable;

/**
 * An object of a class defined in the rule language, or an array of such objects. It holds one
 * value per property of its class (see {@link RLProperty}), or the elements of the array (see
 * {@link RLArray}).
 */
public class RLObject implements Serializable {
    /**
     * Fixed at construction.
     */
    private RLClass rlClass;
    /** The property values, by property index, or the array elements. */
    Object[] values;

    /**
     * Makes an object of the class with every primitive property set to its zero value and every
     * other property to null.
     */
    RLObject(RLClass rlClass) {
        RLProperty[] properties = rlClass.getProperties();
        this.rlClass = rlClass;
        // One slot per property the class has now. A property added to the class later has no slot
        // in objects made before it.
        this.values = new Object[properties.length];
        for (int i = 0; i < properties.length; i++) {
            // The zero values let a typed getter such as getInt work on a fresh object. A null
            // here would throw NullPointerException.
            values[i] = properties[i].zeroValue();
        }
    }

    /**
     * Makes an array of the array class with length null elements.
     */
    RLObject(RLClass arrayClass, int length) {
        this.rlClass = arrayClass;
        // A negative length throws NegativeArraySizeException.
        this.values = new Object[length];
    }

    public RLClass getRLClass() {
        return rlClass;
    }
}
