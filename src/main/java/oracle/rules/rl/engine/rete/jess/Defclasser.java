/*
 * Registers fact classes by building a Deftemplate for each one. factclass first runs the base
 * ClassRegister registration while locking register, then locks the compiler. It finds the parent
 * template through the superclass name, or uses the root template when there is none. It then
 * builds either a JavaDeftemplate, with slots from bean properties and public instance fields, or
 * an RLDeftemplate, with slots from RLClass properties; both start with an OBJECT slot. Two
 * synchronized maps record the link between class and template names in each direction, and
 * getJessType reads the class-to-template direction.
 */
package oracle.rules.rl.engine.rete.jess;

import java.beans.IntrospectionException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.RLProperty;
import oracle.rules.rl.engine.shrt.ClassRegister;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.LoadedClass;
import oracle.rules.rl.engine.shrt.LocalPD;
import oracle.rules.rl.engine.shrt.ObjectValue;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.exceptions.RLException;

class Defclasser extends ClassRegister implements Serializable {

    /**
     * Prefix joined to the class name to form the second constructor argument of each template;
     * the trailing space is part of the value.
     */
    static final String JAVA_OBJECT = "$JAVA-OBJECT$ ";

	/**
	 * Template name such as "main::Foo" mapped to the class name "Foo".
	 */
	private Map<String, String> m_javaClasses =
		 Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Class name mapped to its template name; factclass reads it when a later class names this one
	 * as its superclass.
	 */
	private Map<String, String> m_javaToJess =
		 Collections.synchronizedMap(new HashMap<String, String>());

	private void addPublicVariableSlots(Class javaClass, Deftemplate deft)
		throws  RLException {

		Field[] publicFields = javaClass.getFields();

		//
		// The Java spec says that results from reflection are not
		// sorted in any known order and do not match the order in
		// the .class file.  So let's sort them ourself.
		//
		Arrays.sort(publicFields, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Field) o1).getName().
					compareTo(((Field) o2).getName());
			}
		});

		// Fields are visited in name order after the sort, and static fields are skipped; for
		// example, a public int field named count becomes slot "count" of type "INT".
		for (int i = 0; i < publicFields.length; i++) {
			Field current = publicFields[i];
			if (Modifier.isStatic(current.getModifiers())) {
				continue;
			}

			String name = current.getName();
			Class type = current.getType();
			deft.addSlot(name, new ObjectValue(new SerializableVD(javaClass.getName(),  name)), getSlotType(type));
		}

	}

	/**
	 * Arrays are tested first, so int[] yields "ARRAY" rather than "INT"; boolean maps to
	 * "SYMBOL", and wrapper types such as Integer fall through to "ANY".
	 */
	private final String getSlotType(Class clas) {
		if (clas.isArray()) {
			return "ARRAY";
		} else if (clas == int.class) {
			return "INT";
		} else if (clas == short.class) {
			return "SHORT";
		} else if (clas == byte.class) {
			return "BYTE";
		} else if (clas == char.class) {
			return "CHAR";
		} else if (clas == long.class) {
			return "LONG";
		} else if (clas == boolean.class) {
			return "SYMBOL";
		} else if (clas == float.class) {
			return "FLOAT";
		} else if (clas == double.class) {
			return "DOUBLE";
		} else if (clas == java.lang.String.class) {
			return "STRING";
		} else {
			return "ANY";
		}
	}

	private void addBeanProperties(
		Rete rete,
		LoadedClass clas,
		Deftemplate deft,
		Set shadows)
		throws  RLException, IntrospectionException {

		Map<String, LocalPD> map = clas.getPropertyDescriptorMap();

		for (Iterator<LocalPD> i = map.values().iterator(); i.hasNext();) {
			LocalPD pd = i.next();
			String propname = pd.getName();
			// Only properties named in shadows become slots; the slot type comes from the getter's
			// return type.
			if (!shadows.contains(propname)) {
				continue;
			}

			deft.addSlot(
				propname,
				new ObjectValue(new SerializablePD(clas.getJavaClass().getName(), propname)),
				getSlotType(pd.getReadMethod().getReturnType()));
		}
	}

	private void addRLClassProperties(
			RLClass clas,
			Deftemplate deft,
			Set shadows)
			throws  RLException {
	
			RLProperty[] props = clas.getProperties();
	 
			for (int i = 0; i < props.length; i++) {
				String propname= props[i].getName();
				if (!shadows.contains(propname)) {
					continue;
				}
	
				// A property with no type is treated as RLObject, which getSlotType maps to "ANY".
				deft.addSlot(
						propname,
									new ObjectValue(props[i]),
					getSlotType(props[i].getType() == null ? RLObject.class : props[i].getType()));
			}
		}

	public void factclass(
		RT runtime,
		String className,
		String superMaybe,
		Set slots,
		boolean isJavaClass,
        boolean allowAsserts) throws RLException {

		Rete rete = (Rete) runtime;
		Deftemplate deft = null;
		String javaName = className;
		// Every template name is qualified with the main:: module prefix.
		String defName = "main::" + className;

		try {
			synchronized (register) {

				super.factclass(rete, className, superMaybe, slots, isJavaClass, allowAsserts);

				synchronized (rete.getCompiler()) {
					Deftemplate parent = null;

					// The superclass must already be registered through this object; otherwise the
					// lookup yields null and an engine exception is thrown.
					if (superMaybe != null) {
						String parentName = m_javaToJess.get(superMaybe);
						if (parentName != null) {
							parent = rete.findDeftemplate(parentName);
						}
						if (parent == null) {
							throw rete.getExceptionFactory().createEngineException("defclass: No such parent template: " + parentName);
						}
					} else {
						parent = Deftemplate.getRootTemplate();
					}

					if (isJavaClass) {
						deft = new JavaDeftemplate(defName, JAVA_OBJECT + javaName, parent, rete);
						LoadedClass clas = getLoadedClass(className, rete);
						((JavaDeftemplate) deft).setJavaClass(clas.getJavaClass());
						// The OBJECT slot is added before any property slots, so it is always the
						// template's first slot.
						deft.addSlot("OBJECT", Funcall.NULL, "OBJECT");
						addBeanProperties(rete, clas, deft, slots);
						addPublicVariableSlots(clas.getJavaClass(), deft);
					} else {
						deft = new RLDeftemplate(defName, JAVA_OBJECT + javaName, parent, rete);
						RLClass clas = RLClass.forName(className, rete.getRLSession());
						((RLDeftemplate) deft).setRLClass(clas);
						deft.addSlot("OBJECT", Funcall.NULL, "OBJECT");
						addRLClassProperties(clas, deft, slots);
					}

    				deft.setAutoDefclass(allowAsserts);
					// The maps are filled only after every slot has been added, so a failure while
					// building slots leaves them unchanged.
					m_javaToJess.put(className, defName);
					m_javaClasses.put(defName, javaName);
					rete.addDeftemplate(deft);
					rete.getValueFactory().getSymbolValue(javaName);
				}
			}
		} catch (IntrospectionException ie) {
			throw rete.getExceptionFactory().createEngineException("defclass: Introspection error", ie);
		} 
	}

	String getJessType(String javaName) {
		return m_javaToJess.get(javaName);
	}
}
