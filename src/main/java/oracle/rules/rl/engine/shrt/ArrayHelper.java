package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

/**
 * One implementation exists per component type, and ArrayFunctions.getHelper chooses which one to
 * use.
 */
interface ArrayHelper {
	/**
	 * Create a new array of the appropriate type
	 */
	Object newArray(int size, Object componentType) throws RLException;

	/**
	 * Gets the array element, converting it to a Value.
	 * 
	 * @param array
	 *            The array we are accessing
	 * @param index
	 *            The index
	 * @param ctx
	 *            Runtime context
	 * @return The object as a Value.
	 */
	Value getElement(Object array, int index, RTCtx ctx) throws RLException;

	/**
	 * Sets an item of the array
	 */
	Value setElement(Object array, int index, Value valueToSet, RTCtx ctx)
			throws RLException;

	/**
	 * Clones an array
	 * 
	 * @param array
	 *            the array to clone
	 * @return A clone of the array
	 */
	Object arrayClone(Object array);

	/**
	 * Compare two arrays for equality.
	 * 
	 * @param one
	 *            An array
	 * @param two
	 *            Another array
	 * @return true if the arrays contain the same items
	 */
	boolean arrayEquals(Object one, Object two);
}
