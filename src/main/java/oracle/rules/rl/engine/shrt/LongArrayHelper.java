/*
 * Creates, reads, writes, clones and compares long[] arrays for the engine, taking them as Object
 * and casting to long[]. Reads and writes check the index first, so an out-of-range index raises
 * the engine's own exception through the context. newArray ignores its second argument.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Arrays;

import oracle.rules.rl.exceptions.RLException;

class LongArrayHelper implements ArrayHelper {
    
    public Object newArray(int size, Object arg) throws RLException  {
        return new long [size];
    }

    public Value getElement(Object array, int index, RTCtx ctx) throws RLException  {
        checkIndex((long [])array, index, ctx);
        return new LongValue(((long [])array)[index]);
    }

    public Value setElement(Object array, int index, Value value, RTCtx ctx) throws RLException  {
        checkIndex((long [])array, index, ctx);
        ((long [])array)[index] = value.longValue(ctx);

        // Returns the Value it was given, not the long that was stored.
        return value;
    }

    public Object arrayClone(Object array)  {
        return ((long [])array).clone();
    }
    
    public boolean arrayEquals(Object obj1, Object obj2)  {
        return Arrays.equals((long [])obj1, (long [])obj2);
    }

    private void checkIndex(long[] array, int index, RTCtx ctx) throws RLException  {
        // Example: for length 3, index -1 or 3 throws; indexes 0 to 2 pass.
        if (index < 0 || index >= array.length) {
            throw ctx.getExceptionFactory().createArrayIndexOutOfBoundsException(index);
        }
    }
}
