package oracle.rules.rl.trace;

import java.io.Serializable;

/**
 * One property of a {@link BeanObject}: its name and its value.
 */
@SuppressWarnings("serial")
public class BeanProperty
    implements Serializable
{

    /**
     * Null until set.
     */
    protected String name;
    /**
     * A PropertyValue, so the value may itself be a fact id, a nested object, an array or a
     * collection.
     */
    protected PropertyValue value;

    /**
     * Gets the value of the name property.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the value property.
     */
    public PropertyValue getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     */
    public void setValue(PropertyValue value) {
        this.value = value;
    }

}
