package oracle.rules.rl;

import oracle.rules.rl.exceptions.EngineException;
import oracle.rules.rl.exceptions.RLException;

/**
 * The operations on arrays of a class defined in the rule language. Such an array is an
 * {@link RLObject} whose class is an array class ({@link RLClass#isArray()}); its elements are
 * RL objects of the element class, or null.
 */
public class RLArray {

    /**
     * Only static operations; the class is never instantiated.
     */
    private RLArray() {
    }

    /**
     * Makes an array of length null elements of the given class.
     */
    public static RLObject newInstance(RLClass componentType, int length) throws RLException {
        // getArrayClass makes the array class once per element class, so all arrays of one element
        // class share one RLClass.
        return new RLObject(componentType.getArrayClass(), length);
    }

    public static int getLength(RLObject array) throws RLException {
        return elements(array).length;
    }

    public static RLObject get(RLObject array, int index) throws RLException {
        // An index out of range throws ArrayIndexOutOfBoundsException from the underlying Java
        // array.
        return (RLObject) elements(array)[index];
    }

    /**
     * Stores the element at index.
     *
     * @throws IllegalArgumentException if the element is not null and not of the element class
     *     of the array
     */
    public static void set(RLObject array, int index, RLObject element) throws RLException {
        Object[] elements = elements(array);
        // The check comes before the store, so a rejected element leaves the array unchanged. An
        // object of a subclass of the element class is accepted.
        if (element != null && !array.getRLClass().getComponentType().isInstance(element)) {
            throw new IllegalArgumentException(element.getRLClass().getName()
                + " is not assignable to " + array.getRLClass().getComponentType().getName());
        }
        elements[index] = element;
    }

    private static Object[] elements(RLObject array) throws RLException {
        // Every RLObject has values, so without this check a plain object's property values would
        // be read as elements.
        if (!array.getRLClass().isArray()) {
            throw new EngineException(array.getRLClass().getName() + " is not an array",
                null, null, null, 0, 0);
        }
        return array.values;
    }
}
