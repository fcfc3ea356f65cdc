package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * Models a for loop. variable or init starts it, _while tests it, update advances it and block is
 * the body.
 */
public class ForType
    implements Serializable
{

    /**
     * A declaration at loop start, used where init would otherwise hold a plain update.
     */
    protected VariableDclType variable;
    protected ForUpdateType init;
    /**
     * The loop condition. It may be null when none is given.
     */
    protected ExprType _while;
    protected ForUpdateType update;
    protected ActionBlockType block;

    /**
     * Gets the value of the variable property.
     * 
     * @return
     *     possible object is
     *     {@link VariableDclType }
     *     
     */
    public VariableDclType getVariable() {
        return variable;
    }

    /**
     * Sets the value of the variable property.
     * 
     * @param value
     *     allowed object is
     *     {@link VariableDclType }
     *     
     */
    public void setVariable(VariableDclType value) {
        this.variable = value;
    }

    /**
     * Gets the value of the init property.
     * 
     * @return
     *     possible object is
     *     {@link ForUpdateType }
     *     
     */
    public ForUpdateType getInit() {
        return init;
    }

    /**
     * Sets the value of the init property.
     * 
     * @param value
     *     allowed object is
     *     {@link ForUpdateType }
     *     
     */
    public void setInit(ForUpdateType value) {
        this.init = value;
    }

    /**
     * Gets the value of the while property.
     * 
     * @return
     *     possible object is
     *     {@link ExprType }
     *     
     */
    public ExprType getWhile() {
        return _while;
    }

    /**
     * Sets the value of the while property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExprType }
     *     
     */
    public void setWhile(ExprType value) {
        this._while = value;
    }

    /**
     * Gets the value of the update property.
     * 
     * @return
     *     possible object is
     *     {@link ForUpdateType }
     *     
     */
    public ForUpdateType getUpdate() {
        return update;
    }

    /**
     * Sets the value of the update property.
     * 
     * @param value
     *     allowed object is
     *     {@link ForUpdateType }
     *     
     */
    public void setUpdate(ForUpdateType value) {
        this.update = value;
    }

    /**
     * Gets the value of the block property.
     * 
     * @return
     *     possible object is
     *     {@link ActionBlockType }
     *     
     */
    public ActionBlockType getBlock() {
        return block;
    }

    /**
     * Sets the value of the block property.
     * 
     * @param value
     *     allowed object is
     *     {@link ActionBlockType }
     *     
     */
    public void setBlock(ActionBlockType value) {
        this.block = value;
    }
}
