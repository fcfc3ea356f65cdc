package oracle.rules.rl.engine.shrt;

import java.util.Arrays;

import oracle.rules.rl.exceptions.RLException;

class IntArrayHelper implements ArrayHelper {

    /**
     * A fairly atypical Javan constructor. We have to be written this
     * way because there's no common superclass for all Javan arrays.
     */
    public Object newArray(int length, Object componentType)
            throws RLException {
        return new int[length];
    }

    /**
     * Get an element from the array, wrapped as an RL Value.
     */
    public Value getElement(Object array, int index, RTCtx context)
            throws RLException {
        // Bounds are checked first so a bad index raises the RL exception from the factory rather
        // than a Java array exception.
        checkIndex(((int[]) array), index, context);
        return new IntValue(((int[]) array)[index]);
    }

    public Value setElement(Object array, int index, Value newVal,
                            RTCtx context) throws RLException {
        checkIndex(((int[]) array), index, context);
        ((int[]) array)[index] = newVal.intValue(context);
        return newVal;
    }

    /**
     * Returns a copy of the array.
     */
    public Object arrayClone(Object array) {
        return ((int[]) array).clone();
    }

    /**
     * Return true if the two arrays are element-wise equivalent
     */
    public boolean arrayEquals(Object array1, Object array2) {
        // Both arguments must be int arrays or the cast fails; the comparison is by element, so
        // two equal-length arrays with the same ints are equal.
        return Arrays.equals(((int[]) array1),
                ((int[]) array2));
    }

    private void checkIndex(int[] array, int index, RTCtx context)
            throws RLException {
        if (index < 0 || index >= array.length) {
            throw context.getExceptionFactory().
                    createArrayIndexOutOfBoundsException(index);
        }
    }

}
