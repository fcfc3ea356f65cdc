/*
 * Registers the array userfunctions and keeps stateless element helpers, chosen by an array's
 * component type, which the static clone and equality utilities use. Primitive and String arrays
 * get their own helper, RL objects share one RL helper, and any other Java array falls back to the
 * object helper.
 */
package oracle.rules.rl.engine.shrt;

import java.util.HashMap;
import java.util.Map;

import oracle.rules.rl.RLObject;
import oracle.rules.rl.exceptions.EngineException;
import oracle.rules.rl.exceptions.RLException;

public class ArrayFunctions extends IntrinsicPackageImpl {

	public void add(Map<String, Userfunction> functions) {
		addFunction(new NewArray(), functions);
		addFunction(new SetArrayElement(), functions);
		addFunction(new GetArrayElement(), functions);
		addFunction(new ArrayLength(), functions);
	}

	static HashMap arrayHelpers = new HashMap(101);
	static ArrayHelper objectArrayHelper;
	static ArrayHelper rlobjectArrayHelper;

	static {
		arrayHelpers.put("boolean", new BooleanArrayHelper());
		arrayHelpers.put("byte", new ByteArrayHelper());
		arrayHelpers.put("short", new ShortArrayHelper());
		arrayHelpers.put("char", new CharArrayHelper());
		arrayHelpers.put("int", new IntArrayHelper());
		arrayHelpers.put("long", new LongArrayHelper());
		arrayHelpers.put("float", new FloatArrayHelper());
		arrayHelpers.put("double", new DoubleArrayHelper());
		arrayHelpers.put("java.lang.String", new StringArrayHelper());

		objectArrayHelper = new ObjectArrayHelper();
		rlobjectArrayHelper = new RLObjectArrayHelper();
	}

	/**
	 * RLObject is tested first, before the Java array check. Otherwise the component type's name
	 * is the key: int[] gives "int" and String[] gives "java.lang.String", while Integer[] or
	 * String[][] find no entry and get the object helper. A non-array throws EngineException.
	 */
	static ArrayHelper getHelper(Object array) throws RLException {
		if (array instanceof RLObject) {
			return rlobjectArrayHelper;
		}
		Class arrayType = array.getClass();
		if (!arrayType.isArray()) {
			throw new EngineException(arrayType.getName() + " is not an array",
					null, null, null, 0, 0);
		}

		ArrayHelper helper = (ArrayHelper) arrayHelpers.get(arrayType
				.getComponentType().getName());
		return helper != null ? helper : objectArrayHelper;
	}

	public static String arrayToString(Object array) {
		return oracle.rules.rl.common.ArrayHelper.arrayToString(array);
	}

	public static Object arrayClone(Object array) throws RLException {
		if (array == null) {
			return null;
		}
		return getHelper(array).arrayClone(array);
	}

	/**
	 * The same reference, including two nulls, counts as equal; a single null or different runtime
	 * classes, such as int[] against long[], does not. A helper failure counts as unequal, so two
	 * distinct non-array objects of one class return false.
	 */
	public static boolean arrayEquals(Object one, Object two) {
		if (one == two)
			return true;
		if (null == one || null == two)
			return false;
		if (one.getClass() != two.getClass()) {
			return false;
		}
		try {
			return getHelper(one).arrayEquals(one, two);
		} catch (RLException re) {
			return false;
		}
	}
}
