/*
 * Implements ArrayHelper for arrays of RL objects by delegating to RLArray. Element reads and
 * writes first require an RLObject whose RL class is an array. They then range-check the index
 * with checkIndex, so a bad index raises the engine's own out-of-bounds exception. setElement
 * turns an IllegalArgumentException from RLArray.set into an array store exception. arrayClone and
 * arrayEquals have no RTCtx, so they report failures as IllegalArgumentException.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.RLArray;
import oracle.rules.rl.RLClass;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.exceptions.RLException;

/**
 * RLObjectArrayHelper: helper class to implement operations on RL arrays.
 */
class RLObjectArrayHelper
    implements ArrayHelper
{
    /**
     * type is cast to RLClass, so any other object throws ClassCastException; arrayClone likewise
     * passes the element class, not an array class.
     */
    public Object newArray(int length, Object type) throws RLException
    { 
        return RLArray.newInstance((RLClass)type, length);
    } 

    public Value getElement(Object object, int index, RTCtx ctx)
        throws RLException
    {
        if (object instanceof RLObject &&
            ((RLObject)object).getRLClass().isArray())
        {
            // The index is checked before RLArray.get is called, so -1 or length raises the engine
            // exception carrying that index.
            checkIndex((RLObject)object, index, ctx);  
            return new ObjectValue(RLArray.get((RLObject)object, index));
        }
        else
        {
            throw ctx.getExceptionFactory().
                createEngineException("RLObjectArrayHelper.getElement: not an RL object array");
        }
    }

    public Value setElement(Object object, int index, Value val, RTCtx ctx)
        throws RLException
    {
        if (object instanceof RLObject && 
            ((RLObject)object).getRLClass().isArray())
        {
            checkIndex((RLObject)object, index, ctx);  
            try
            {
                // A null value is stored as a null reference without calling javaObjectValue; a
                // non-null value must convert to an RLObject, or the cast throws
                // ClassCastException.
                if (val.isNull())
                    RLArray.set((RLObject)object, index, (RLObject)null);
                else
                    RLArray.set((RLObject)object, index, 
                                (RLObject)val.javaObjectValue(ctx));
            }
            catch (IllegalArgumentException iae)
            {
                throw ctx.getExceptionFactory().createArrayStoreException();
            }
            
            // The value passed in is returned, not the element read back from the array.
            return val;
        }
        else
        {
            throw ctx.getExceptionFactory().
                createEngineException("RLObjectArrayHelper.setElement: not an RL object array");
        } 
    }

    public Object arrayClone(Object object)
    {
        if (object instanceof RLObject &&
            ((RLObject)object).getRLClass().isArray())
        {
            try
            {
                RLObject oval = (RLObject)object;
                int length = RLArray.getLength(oval);
                RLClass  type = oval.getRLClass();
                // RLArray.newInstance takes the element class, so the array's own class is
                // replaced by its component type before the copy is built.
                type = type.getComponentType(); 
                RLObject nval = RLArray.newInstance(type, length);
                for (int i = 0; i < length; i++)
                {
                    // Each slot of the copy receives whatever RLArray.get returns for the same
                    // index of the source.
                    RLArray.set(nval, i, RLArray.get(oval, i));
                }
                return nval;
            }
            catch(RLException ex)
            {
                // A failure while copying is rethrown as IllegalArgumentException because this
                // method has no context from which to build an RLException.
                throw new IllegalArgumentException("Internal Error: error cloning RL array");
            }
        }
        else
        {
            throw new IllegalArgumentException("RLObjectArrayHelper.arrayClone: not an RL object array");
        }
    } 

    public boolean arrayEquals(Object object, Object other)
    { 
        if ((object instanceof RLObject) && 
            ((RLObject)object).getRLClass().isArray() &&
            (other instanceof RLObject) && 
            ((RLObject)other).getRLClass().isArray())
        {
            try
            { 
                RLObject oval = (RLObject)object;
                RLObject comp = (RLObject)other;
                int length = RLArray.getLength(oval);
                // Arrays of unequal length are unequal without looking at any element, so lengths
                // 3 and 4 return false at once.
                if (length != RLArray.getLength(comp))
                    return false;
                else
                {
                    for (int i = 0; i < length; i++)
                    {
                        RLObject o1 = RLArray.get(oval, i);
                        RLObject o2 = RLArray.get(comp, i);
                        // The same reference, including two nulls, counts as a match. Otherwise a
                        // single null is a mismatch, and two distinct objects are compared with
                        // equals.
                        if (o1 != o2)
                        {
                            if (o1 == null || o2 == null)
                                return false;
                            else if (! o1.equals(o2))
                                return false;
                        }
                    }
                    return true;
                }
            }
            catch (RLException e)
            {
                throw new IllegalArgumentException("Internal Error: RL arrayEquals: not an RL object array");
            }
        } 
        else
        {
            // A non-array on either side throws instead of returning false.
            throw new IllegalArgumentException("Internal error: arrayEquals: not an RL object array");
        }
    }

    private void checkIndex(RLObject array, int index, RTCtx ctx)
        throws RLException
    {
        // Valid indices run from 0 to length-1: for a length-3 array, both 3 and -1 throw.
        if ((index < 0) || (index >= RLArray.getLength(array)))
            throw ctx.getExceptionFactory().
                createArrayIndexOutOfBoundsException(index);
    }
}
