package oracle.rules.rl.trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of an object: its class name and the values of its properties.
 */
@SuppressWarnings("serial")
public class BeanObject
    implements Serializable
{

    /**
     * Null until set. The class name is stored as given and is not checked.
     */
    protected String objectType;
    /**
     * The list is created on first access.
     */
    protected List<BeanProperty> properties;

    /**
     * Gets the value of the objectType property.
     */
    public String getObjectType() {
        return objectType;
    }

    /**
     * Sets the value of the objectType property.
     */
    public void setObjectType(String value) {
        this.objectType = value;
    }

    /**
     * Gets the live list of properties. Properties are added to the returned list.
     */
    public List<BeanProperty> getProperties() {
        // Created lazily, so an object with no properties yields an empty list rather than null.
        // Every call returns the same list.
        if (properties == null) {
            properties = new ArrayList<BeanProperty>();
        }
        return this.properties;
    }

}
