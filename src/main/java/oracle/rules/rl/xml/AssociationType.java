package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * A named association of a class or fact class with another class: either
 * it references that class through one of its own properties, or it reverses
 * an association that the other class declares.
 */
@SuppressWarnings("serial")
public class AssociationType
    implements Serializable
{

    /**
     * Null until set. This is the name of the association itself.
     */
    protected String name;
    /**
     * references and reverses are alternatives: one of them is set, the other stays null.
     */
    protected ReferencesType references;
    protected ReversesType reverses;
    /**
     * Line and column are 0 unless a source position was set.
     */
    protected int line;
    protected int column;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the references property.
     * 
     * @return
     *     possible object is
     *     {@link ReferencesType }
     *     
     */
    public ReferencesType getReferences() {
        // Null when the association reverses another one instead. Check reverses before treating a
        // null here as missing data.
        return references;
    }

    /**
     * Sets the value of the references property.
     * 
     * @param value
     *     allowed object is
     *     {@link ReferencesType }
     *     
     */
    public void setReferences(ReferencesType value) {
        // This does not clear reverses. A caller switching alternatives must null the other field
        // itself, or both end up set.
        this.references = value;
    }

    /**
     * Gets the value of the reverses property.
     * 
     * @return
     *     possible object is
     *     {@link ReversesType }
     *     
     */
    public ReversesType getReverses() {
        return reverses;
    }

    /**
     * Sets the value of the reverses property.
     * 
     * @param value
     *     allowed object is
     *     {@link ReversesType }
     *     
     */
    public void setReverses(ReversesType value) {
        // This does not clear references, so keep only one of the two set.
        this.reverses = value;
    }

    /**
     * Gets the value of the line property.
     * 
     */
    public int getLine() {
        return line;
    }

    /**
     * Sets the value of the line property.
     * 
     */
    public void setLine(int value) {
        this.line = value;
    }

    /**
     * Gets the value of the column property.
     * 
     */
    public int getColumn() {
        return column;
    }

    /**
     * Sets the value of the column property.
     * 
     */
    public void setColumn(int value) {
        this.column = value;
    }

}
