package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * An else-if chain is built by nesting: elseIf points to another IfType, and _else ends the chain.
 */
public class IfType
    implements Serializable
{

    protected ExprBlockType _if;
    /**
     * This recursion allows chains of any length. Null means there are no further else-if
     * branches.
     */
    protected IfType elseIf;
    protected ActionBlockType _else;

    /**
     * Gets the value of the if property.
     * 
     * @return
     *     possible object is
     *     {@link ExprBlockType }
     *     
     */
    public ExprBlockType getIf() {
        return _if;
    }

    /**
     * Sets the value of the if property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExprBlockType }
     *     
     */
    public void setIf(ExprBlockType value) {
        this._if = value;
    }

    /**
     * Gets the value of the elseIf property.
     * 
     * @return
     *     possible object is
     *     {@link IfType }
     *     
     */
    public IfType getElseIf() {
        return elseIf;
    }

    /**
     * Sets the value of the elseIf property.
     * 
     * @param value
     *     allowed object is
     *     {@link IfType }
     *     
     */
    public void setElseIf(IfType value) {
        this.elseIf = value;
    }

    /**
     * Gets the value of the else property.
     * 
     * @return
     *     possible object is
     *     {@link ActionBlockType }
     *     
     */
    public ActionBlockType getElse() {
        return _else;
    }

    /**
     * Sets the value of the else property.
     * 
     * @param value
     *     allowed object is
     *     {@link ActionBlockType }
     *     
     */
    public void setElse(ActionBlockType value) {
        this._else = value;
    }
}
