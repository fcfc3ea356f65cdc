package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Names listed in a fact class, such as its properties: the names it
 * exposes and the names it hides. The name "*" stands for every name.
 */
@SuppressWarnings("serial")
public class NameListType
    implements Serializable
{

    /**
     * The names listed plainly, e.g. the exposed properties. Kept in source order.
     */
    protected List<String> name;
    /**
     * The names listed after hide. A list with entries in both name and hide is kept as given;
     * rejecting it is left to the reader.
     */
    protected List<String> hide;

    /**
     * Gets the value of the name property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the name property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getName().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getName() {
        // Created lazily, so a list that names nothing reads as empty, never null.
        if(name == null)
            name = new ArrayList<String>();
        // The list is live and stays in source order, so a name added here is appended after those
        // already read. A "*" entry is stored like any other name.
        return this.name;
    }

    /**
     * Gets the value of the hide property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the hide property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHide().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getHide() {
        // Created lazily, so a name list without hide entries reads as empty, never null.
        if(hide == null)
            hide = new ArrayList<String>();
        // Nothing here removes hidden names from name. For example, name ["*"] with hide ["a"]
        // stays as two separate lists.
        return this.hide;
    }

}
