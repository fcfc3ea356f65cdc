package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This definition represents a class definition, that is, a user-defined class 
 * which can be instantiated.
 */
@SuppressWarnings("serial")
public class ClassDefType
    extends DefinitionType
    implements Serializable
{

    /**
     * Holds the superclass name as a plain string, and is null when no superclass is given.
     */
    protected String _extends;
    /**
     * Attributes are kept in declaration order. The list is created lazily on first access.
     */
    protected List<Attribute> attribute;
    protected List<AssociationType> association;
    /**
     * Primitive flags default to false when they are never set.
     */
    protected boolean _public;
    protected boolean _final;
    /**
     * A flag stored for consumers of this model, with no behavior attached here.
     */
    protected boolean xpath;

    /**
     * Gets the value of the extends property.
     */
    public String getExtends() {
        return _extends;
    }

    /**
     * Sets the value of the extends property.
     */
    public void setExtends(String s) {
        _extends = s;
    }

    /**
     * Gets the value of the attribute property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the attribute property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAttribute().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Attribute }
     */
    public List<Attribute> getAttribute() {
        // Always returns the same live list, so changes made through it change this definition.
        if(attribute == null)
            attribute = new ArrayList<Attribute>();
        return attribute;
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
        // Created lazily, so a class with no associations reads as an empty list.
        if(association == null)
            association = new ArrayList<AssociationType>();
        return association;
    }

    /**
     * Gets the value of the public property.
     */
    public boolean isPublic() {
        return _public;
    }

    /**
     * Sets the value of the public property.
     */
    public void setPublic(boolean value) {
        this._public = value;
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
     * An attribute of a class instance: a type, a name and possibly
     * an initial value.
     */

    public static class Attribute
        implements Serializable
    {

        protected TypeType type;
        protected ExprType init;
        /**
         * Defaults to false, as with every primitive flag in this class.
         */
        protected boolean _final;
        protected boolean _public;
        protected String name;
        /**
         * Stays null unless set. It is kept exactly as given.
         */
        protected ShadowType shadow;

        /**
         * Gets the value of the type property.
         * 
         * @return
         *     possible object is
         *     {@link TypeType }
         *     
         */
        public TypeType getType() {
            return type;
        }

        /**
         * Sets the value of the type property.
         * 
         * @param value
         *     allowed object is
         *     {@link TypeType }
         *     
         */
        public void setType(TypeType value) {
            this.type = value;
        }

        /**
         * Gets the value of the init property.
         * 
         * @return
         *     possible object is
         *     {@link ExprType }
         *     
         */
        public ExprType getInit() {
            return init;
        }

        /**
         * Sets the value of the init property.
         * 
         * @param value
         *     allowed object is
         *     {@link ExprType }
         *     
         */
        public void setInit(ExprType value) {
            this.init = value;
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
         * Gets the value of the public property.
         */
        public boolean isPublic() {
            return _public;
        }

        /**
         * Sets the value of the public property.
         */
        public void setPublic(boolean value) {
            this._public = value;
        }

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
         * Gets the value of the shadow property.
         * 
         * @return
         *     possible object is
         *     {@link ShadowType }
         *     
         */
        public ShadowType getShadow() {
            return shadow;
        }

        /**
         * Sets the value of the shadow property.
         * 
         * @param value
         *     allowed object is
         *     {@link ShadowType }
         *     
         */
        public void setShadow(ShadowType value) {
            this.shadow = value;
        }
    }

}
