package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The specification of an object in the working memory, modeled on
 * Java classes. Identifies constants and properties.
 */
@SuppressWarnings("serial")
public class FactClassType
    implements Serializable
{

    /**
     * Names the class of the fact. javaClass tells whether that class is a Java class.
     */
    protected String className;
    protected boolean javaClass;
    /**
     * Property and constant names are kept as name lists, and stay null when never set.
     */
    protected NameListType property;
    protected NameListType constant;
    /**
     * Associations are kept in a list that is created on first access.
     */
    protected List<AssociationType> association;
    protected boolean _final;
    protected boolean xpath;
    /**
     * Line and column are 0 unless a source position was set.
     */
    protected int line;
    protected int column;

    /**
     * Gets the value of the className property.
     * 
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the value of the className property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassName(String value) {
        this.className = value;
    }

    /**
     * Gets the value of the javaClass property.
     */
    public boolean isJavaClass() {
        return javaClass;
    }

    /**
     * Sets the value of the javaClass property.
     */
    public void setJavaClass(boolean value) {
        this.javaClass = value;
    }

    /**
     * Gets the value of the property property.
     * 
     * @return
     *     possible object is
     *     {@link NameListType }
     *     
     */
    public NameListType getProperty() {
        return property;
    }

    /**
     * Sets the value of the property property.
     * 
     * @param value
     *     allowed object is
     *     {@link NameListType }
     *     
     */
    public void setProperty(NameListType value) {
        this.property = value;
    }

    /**
     * Gets the value of the constant property.
     * 
     * @return
     *     possible object is
     *     {@link NameListType }
     *     
     */
    public NameListType getConstant() {
        return constant;
    }

    /**
     * Sets the value of the constant property.
     * 
     * @param value
     *     allowed object is
     *     {@link NameListType }
     *     
     */
    public void setConstant(NameListType value) {
        this.constant = value;
    }

    /**
     * Gets the value of the association property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the association property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAssociation().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AssociationType }
     */
    public List<AssociationType> getAssociation() {
        // Created lazily, so a fact class with no associations gives an empty list and never null.
        if(association == null)
            association = new ArrayList<AssociationType>();
        return association;
    }

    /**
     * Gets the value of the final property.
     */
    public boolean isFinal() {
        return _final;
    }

    /**
     * Sets the value of the final property.
     */
    public void setFinal(boolean value) {
        this._final = value;
    }

    /**
     * Gets the value of the xpath property.
     */
    public boolean isXpath() {
        return xpath;
    }

    /**
     * Sets the value of the xpath property.
     */
    public void setXpath(boolean value) {
        this.xpath = value;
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
