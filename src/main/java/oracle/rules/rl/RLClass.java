package oracle.rules.rl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.exceptions.UndefinedException;

/**
 * The run-time form of a class defined in the rule language (<code>class ... { ... }</code>),
 * or of an array of such a class. Its instances are {@link RLObject}s. The properties of a class
 * are numbered in order, those of its superclass first, and each instance holds one value per
 * property. The analyzer makes one RLClass per class definition and adds its properties.
 *
 * @see RLProperty
 * @see RLArray
 */
public class RLClass implements Serializable {
    private String name;
    private RLClass superclass;
    /** Set for an array class only: the class of its elements. */
    private RLClass componentType;
    /** The class of arrays of this class, made on first use. */
    private RLClass arrayClass;
    /**
     * Indexed by RLProperty index. Inherited properties keep the indexes they have in the
     * superclass.
     */
    private RLProperty[] properties;
    private Map<String, RLProperty> propertyMap;
    /** Rebound by the session after deserialization. */
    private transient RuleSession session;

    /**
     * Makes a class with the properties of its superclass, if any; the properties of the class
     * itself are added with {@link #addProperty}.
     */
    protected RLClass(String name, RLClass superclass, RuleSession session) {
        this.name = name;
        this.superclass = superclass;
        this.session = session;
        if (superclass != null) {
            // Cloned so that adding or replacing a property here leaves the superclass unchanged.
            // Inherited indexes stay the same, so a superclass property reads the same slot in a
            // subclass object.
            this.properties = superclass.properties.clone();
            this.propertyMap = new HashMap<String, RLProperty>(superclass.propertyMap);
        } else {
            this.properties = new RLProperty[0];
            this.propertyMap = new HashMap<String, RLProperty>();
        }
    }

    /**
     * Makes the class of arrays of componentType.
     */
    private RLClass(RLClass componentType) {
        // For example, a class named Item gives an array class named Item[].
        this.name = componentType.getName() + "[]";
        this.componentType = componentType;
        this.session = componentType.session;
        // An array class has no properties; its objects hold elements in values instead.
        this.properties = new RLProperty[0];
        this.propertyMap = new HashMap<String, RLProperty>();
    }

    /**
     * Returns the class of the given name defined in the session.
     *
     * @throws UndefinedException if the session defines no class of that name
     */
    public static RLClass forName(String className, RuleSession session)
        throws UndefinedException {
        return session.getRLClass(className);
    }

    /**
     * Adds a property holding values of the given type, or RL objects when type is null. A
     * property of the same name inherited from the superclass is replaced in its slot.
     */
    protected final void addProperty(String propertyName, Class type) {
        RLProperty old = propertyMap.get(propertyName);
        RLProperty property;
        if (old != null) {
            // A replacement keeps the old slot, so objects of the superclass and of this class
            // still agree on the index.
            property = new RLProperty(propertyName, type, old.getIndex());
            properties[old.getIndex()] = property;
        } else {
            // New properties are numbered in order of addition. A superclass with 2 properties
            // gives the first own property index 2.
            property = new RLProperty(propertyName, type, properties.length);
            RLProperty[] grown = new RLProperty[properties.length + 1];
            System.arraycopy(properties, 0, grown, 0, properties.length);
            grown[properties.length] = property;
            properties = grown;
        }
        propertyMap.put(propertyName, property);
    }

    /**
     * Returns the class of arrays whose elements are of this class.
     */
    protected final synchronized RLClass getArrayClass() {
        // Synchronized so that concurrent first calls make only one array class. Otherwise two
        // array classes would exist for one element class.
        if (arrayClass == null) {
            arrayClass = new RLClass(this);
        }
        return arrayClass;
    }

    /**
     * Returns the qualified name of the class; an array class is named after its element class
     * followed by "[]".
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the superclass, or null for a class that extends no RL class and for an array
     * class.
     */
    public RLClass getSuperclass() {
        return superclass;
    }

    /**
     * Returns the class of the elements of an array class, or null if this is no array class.
     */
    public RLClass getComponentType() {
        return componentType;
    }

    public boolean isArray() {
        return componentType != null;
    }

    /**
     * Returns all properties, the inherited ones first; the array must not be changed.
     */
    public RLProperty[] getProperties() {
        return properties;
    }

    /**
     * Returns the property of the given name, inherited or not, or null if there is none.
     */
    public RLProperty getProperty(String propertyName) {
        return propertyMap.get(propertyName);
    }

    /**
     * Tells whether an object of class c is an object of this class: c is this class or a
     * subclass, or both are array classes with assignable element classes.
     */
    public boolean isAssignableFrom(RLClass c) {
        if (c == null) {
            return false;
        }
        if (isArray()) {
            // Array classes have no superclass, so they are matched by element class only,
            // covariantly as in Java. An array of a subclass is assignable to an array of its
            // superclass.
            return c.isArray() && componentType.isAssignableFrom(c.componentType);
        }
        for (RLClass k = c; k != null; k = k.superclass) {
            // Names are compared as well as identity, so two distinct RLClass objects with the
            // same name count as the same class.
            if (k == this || k.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether the object is an object of this class; null is not.
     */
    public boolean isInstance(RLObject object) {
        return object != null && isAssignableFrom(object.getRLClass());
    }

    /**
     * Makes a new object of this class and has the session initialize its properties to their
     * declared or default values.
     *
     * @param session the session whose engine runs the initializers, or null for the session
     *     of this class
     */
    public RLObject newInstance(RuleSession session) throws RLException {
        // The object starts with zero values. The initializers run afterwards and may still read
        // those values.
        RLObject object = new RLObject(this);
        (session != null ? session : this.session).initRLObject(object);
        return object;
    }

    /**
     * Binds the class, and its array class, to the session; used after deserialization.
     */
    public void setRuleSession(RuleSession session) {
        this.session = session;
        // The array class holds its own session reference, so it must be rebound as well. That
        // happens only if it has already been made.
        if (arrayClass != null) {
            arrayClass.setRuleSession(session);
        }
    }
}
