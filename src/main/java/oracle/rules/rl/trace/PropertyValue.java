package oracle.rules.rl.trace;

import java.io.Serializable;

/**
 * A traced value. Exactly one of its parts is set: a string (the text of a simple value, "null",
 * or "..." for an object already shown), the id of a fact, a nested object, an array or a
 * collection. The others stay null.
 */
@SuppressWarnings("serial")
public class PropertyValue
    implements Serializable
{

    /**
     * Only one of these five fields is meant to be non-null. The setters do not clear the others,
     * so a caller must set exactly one.
     */
    protected String string;
    /**
     * An Integer rather than an int, so null can mark a value that is not a fact.
     */
    protected Integer factId;
    /**
     * A nested snapshot. An object already shown is given as the string "..." instead, so the
     * nesting stays finite.
     */
    protected BeanObject beanObject;
    protected ArrayValue array;
    protected CollectionValue collection;

    /**
     * Gets the value of the string property.
     */
    public String getString() {
        return string;
    }

    /**
     * Sets the value of the string property.
     */
    public void setString(String value) {
        this.string = value;
    }

    /**
     * Gets the value of the factId property, or null if the value is not a fact.
     */
    public Integer getFactId() {
        return factId;
    }

    /**
     * Sets the value of the factId property.
     */
    public void setFactId(Integer value) {
        this.factId = value;
    }

    /**
     * Gets the value of the beanObject property.
     */
    public BeanObject getBeanObject() {
        return beanObject;
    }

    /**
     * Sets the value of the beanObject property.
     */
    public void setBeanObject(BeanObject value) {
        this.beanObject = value;
    }

    /**
     * Gets the value of the array property.
     */
    public ArrayValue getArray() {
        return array;
    }

    /**
     * Sets the value of the array property.
     */
    public void setArray(ArrayValue value) {
        this.array = value;
    }

    /**
     * Gets the value of the collection property.
     */
    public CollectionValue getCollection() {
        return collection;
    }

    /**
     * Sets the value of the collection property.
     */
    public void setCollection(CollectionValue value) {
        this.collection = value;
    }

}
