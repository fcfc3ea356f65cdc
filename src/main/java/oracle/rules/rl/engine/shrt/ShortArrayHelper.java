/*
 * Array helper for short[] that creates, reads, writes, clones and compares arrays. It checks each
 * index against the length and raises the engine's out-of-bounds exception before any access.
 * Reads wrap the element in a ShortValue, and writes convert the value through shortValue.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Arrays;

import oracle.rules.rl.exceptions.RLException;

class ShortArrayHelper implements ArrayHelper
{

    public ShortArrayHelper() {
    }

    /**
     * protoElement is ignored, and the new elements start at 0.
     */
    public Object newArray(int len, Object protoElement) throws RLException {
        return (new short[len]);
    }

    public Value getElement(Object array, int idx, RTCtx ctx) throws RLException {
        checkIndex((short[])array, idx, ctx);
        return (new ShortValue(((short[])array)[idx]));
    }

    public Value setElement(Object array, int idx, Value newVal, RTCtx ctx)
    throws RLException {
        checkIndex((short[])array, idx, ctx);
        ((short[])array)[idx] = newVal.shortValue(ctx);
        return newVal;
    }

    public Object arrayClone(Object array) {
        return ((short[])array).clone();
    }

    public boolean arrayEquals(Object arrayA, Object arrayB) {
        // Compares length and then each element in turn.
        return Arrays.equals((short[])arrayA, (short[])arrayB);
    }

    private void checkIndex(short[] array, int idx, RTCtx ctx) throws RLException {
        if(idx < 0 || idx >= array.length) {
            throw ctx.getExceptionFactory().createArrayIndexOutOfBoundsException(idx);
        }
    }
}
