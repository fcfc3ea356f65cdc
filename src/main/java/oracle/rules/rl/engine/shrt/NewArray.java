/*
 * Implements new-array. Argument 1 names the element type and argument 2 is "size" or "init". With
 * "size", argument 3 gives the length; with "init", every argument from position 3 is an element,
 * and the length is their count. The array helper comes from a table keyed by type name, or else
 * is the helper for RL-class or Java-class object arrays.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class NewArray implements Userfunction, Serializable {

    public String getName() {
        return "new-array";
    }

    public Value call(ValueVector vv, RTCtx context) throws RLException {
        Object  arrayArg = null;
        int size; // size of array
        boolean doInit; // do an initializing vector

        String typeName = vv.get(1).stringValue(context); // arrayType
        String mode = vv.get(2).stringValue(context); // "size" | "init"

        if (mode.equals("size")) {
            size = vv.get(3).intValue(context);
            // Checking here makes a negative size raise the engine's exception before any array is
            // created.
            if (size < 0) {
                throw context.getExceptionFactory().createNegativeArraySizeException();
            }
            doInit = false;
        }
        else if (mode.equals("init")) {
            // Example: a vector of size 6 gives 3 elements, from positions 3 to 5.
            size = vv.size() - 3;
            doInit = true;
        }
        else {
            throw context.getExceptionFactory().createEngineException(getName() + ": invalid argument: " + mode);
        }

        // Type names missing from the helper table are looked up as classes below.
        ArrayHelper arrayHelper = (ArrayHelper)ArrayFunctions.arrayHelpers.get(typeName);
        if (arrayHelper == null) {

            RT rt = context.getRT();

            // first, check if the array element type is an RL class    
            arrayArg = rt.getRLSymbols().getClass(typeName).getRLClass();
            // When an RL class is found, that RL class is passed to newArray. Otherwise the Java
            // class from findClass is passed, with the object array helper.
            if (arrayArg != null)  {
                arrayHelper = ArrayFunctions.rlobjectArrayHelper;  
            }
            else {
                // then, check if the array element type is a Java class
                arrayArg = rt.findClass(typeName);
                arrayHelper = ArrayFunctions.objectArrayHelper;
            }
        }

        Object newArray = null;
        newArray = arrayHelper.newArray(size, arrayArg);
        
        // initialize the array        
        if (doInit)  {
            // i indexes the new array and j indexes the argument vector, 3 places ahead.
            for (int i = 0, j = 3; i < size; i++, j++)  {
                arrayHelper.setElement(newArray, i, vv.get(j).resolveValue(context), context);
            }
        }

        return new ObjectValue(newArray);
    }
}
