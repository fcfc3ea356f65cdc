/*
 * Array helper for String[] with the same index check as the other helpers. Reads wrap the element
 * in a StringValue. Writes store null for a null value and the value's string form otherwise, and
 * return the value passed in.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Arrays;

import oracle.rules.rl.exceptions.RLException;

class StringArrayHelper implements ArrayHelper
{

    public StringArrayHelper() {
    }

    public Object newArray(int len, Object protoElement) throws RLException {
        // protoElement is unused, and the new elements are null.
        return (new String[len]);
    }

    public Value getElement(Object array, int idx, RTCtx ctx) throws RLException {
        checkIndex((String[])array, idx, ctx);
        return (new StringValue(((String[])array)[idx]));
    }

    public Value setElement(Object array, int idx, Value newVal, RTCtx ctx)
    throws RLException
    {
        checkIndex((String[])array, idx, ctx);
        if(newVal.isNull())
            ((String[])array)[idx] = null;
        else
            ((String[])array)[idx] = newVal.stringValue(ctx);
        return newVal;
    }

    public Object arrayClone(Object array) {
        return ((String[])array).clone();
    }

    public boolean arrayEquals(Object arrayA, Object arrayB) {
        // Compares element by element with equals, where null matches null.
        return Arrays.equals((Object[])arrayA, (Object[])arrayB);
    }

    private void checkIndex(String[] array, int idx, RTCtx ctx) throws RLException {
        if(idx < 0 || idx >= array.length) {
            throw ctx.getExceptionFactory().createArrayIndexOutOfBoundsException(idx);
        }
    }
}
