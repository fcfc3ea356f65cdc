package oracle.rules.rl;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/**
 * A property of a class defined in the rule language: reads and writes its value in an
 * {@link RLObject} of that class or of a subclass. A value of a primitive type is held boxed;
 * the typed accessors (getInt, setInt, ...) read and write it without boxing at the caller, as
 * the generated code of the engine does.
 */
public class RLProperty implements Serializable {
    private String name;
    /** The Java type of the values, or null for values that are RL objects. */
    private Class type;
    /**
     * The slot of the value in RLObject.values. It is the same for this class and every subclass
     * that does not replace the property.
     */
    private int index;

    RLProperty(String name, Class type, int index) {
        this.name = name;
        this.type = type;
        this.index = index;
    }

    int getIndex() {
        return index;
    }

    /**
     * Returns the value a new object holds before its initializer runs: zero or false for a
     * primitive type, else null.
     */
    Object zeroValue() {
        // These are the boxed types the typed setters store, so the typed getters can read a fresh
        // object. Classes and arrays of RL objects (type null) start as null.
        if (type == int.class) {
            return Integer.valueOf(0);
        } else if (type == long.class) {
            return Long.valueOf(0L);
        } else if (type == double.class) {
            return Double.valueOf(0.0);
        } else if (type == float.class) {
            return Float.valueOf(0.0f);
        } else if (type == short.class) {
            return Short.valueOf((short) 0);
        } else if (type == byte.class) {
            return Byte.valueOf((byte) 0);
        } else if (type == char.class) {
            return Character.valueOf('\0');
        } else if (type == boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the Java type of the values of the property, or null when its values are RL
     * objects (of an RL class or an array of one).
     */
    public Class getType() {
        return type;
    }

    /**
     * Returns the value, boxed if the type is primitive.
     */
    public Object get(RLObject object) throws RLException {
        return object.values[index];
    }

    /**
     * Sets the value; a value of a primitive type is given boxed.
     */
    public void set(RLObject object, Object value) throws RLException {
        // The value is stored as given; it is not checked against type. The typed setters below
        // box by type.
        object.values[index] = value;
    }

    public boolean getBoolean(RLObject object) {
        // Needs a Boolean. A null value throws NullPointerException, and a value of another type
        // throws ClassCastException.
        return ((Boolean) object.values[index]).booleanValue();
    }

    public byte getByte(RLObject object) {
        // Reads through Number, so any boxed number works and narrows as a Java cast would. For
        // example, an Integer 300 gives the byte 44.
        return ((Number) object.values[index]).byteValue();
    }

    public char getChar(RLObject object) {
        // Character is not a Number, so a numeric value here throws ClassCastException.
        return ((Character) object.values[index]).charValue();
    }

    public short getShort(RLObject object) {
        return ((Number) object.values[index]).shortValue();
    }

    public int getInt(RLObject object) {
        // A Double 3.9 gives 3, truncated toward zero.
        return ((Number) object.values[index]).intValue();
    }

    public long getLong(RLObject object) {
        return ((Number) object.values[index]).longValue();
    }

    public float getFloat(RLObject object) {
        return ((Number) object.values[index]).floatValue();
    }

    public double getDouble(RLObject object) {
        return ((Number) object.values[index]).doubleValue();
    }

    public void setBoolean(RLObject object, boolean value) {
        object.values[index] = Boolean.valueOf(value);
    }

    public void setByte(RLObject object, byte value) {
        object.values[index] = Byte.valueOf(value);
    }

    public void setChar(RLObject object, char value) {
        object.values[index] = Character.valueOf(value);
    }

    public void setShort(RLObject object, short value) {
        object.values[index] = Short.valueOf(value);
    }

    public void setInt(RLObject object, int value) {
        object.values[index] = Integer.valueOf(value);
    }

    public void setLong(RLObject object, long value) {
        object.values[index] = Long.valueOf(value);
    }

    public void setFloat(RLObject object, float value) {
        object.values[index] = Float.valueOf(value);
    }

    public void setDouble(RLObject object, double value) {
        object.values[index] = Double.valueOf(value);
    }
}
