package oracle.rules.rl.trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The elements of a traced collection, in iteration order.
 */
@SuppressWarnings("serial")
public class CollectionValue
    implements Serializable
{

    /**
     * The list is created on first access.
     */
    protected List<PropertyValue> values;

    /**
     * Gets the live list of element values. Values are added to the returned list.
     */
    public List<PropertyValue> getValues() {
        // Created lazily, so an empty collection reads as an empty list, never null.
        if (values == null) {
            values = new ArrayList<PropertyValue>();
        }
        // Every call returns the same list, so additions persist.
        return this.values;
    }

}
