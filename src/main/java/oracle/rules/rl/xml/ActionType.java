package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * Each control-flow field holds one kind of statement. The shown code does not stop more than one
 * being set, so a reader should expect at most one to be filled.
 */
public class ActionType
    extends ForUpdateType
    implements Serializable
{

    /**
     * Fields whose names clash with Java keywords carry a leading underscore, while the getters
     * and setters use the plain property name.
     */
    protected IfType _if;
    protected ExprBlockType _while;
    protected ForType _for;
    /**
     * A return statement is held as an OptValue, so a return with no value can still be
     * represented.
     */
    protected OptValue _return;
    protected ExprType _throw;
    /**
     * A synchronized statement reuses ExprBlockType: the expression is the lock and the block is
     * the body.
     */
    protected ExprBlockType _synchronized;
    protected TryType _try;
    /**
     * The modify field has no underscore because its name is not a Java keyword.
     */
    protected ModifyType modify;

    /**
     * Gets the value of the if property.
     * 
     * @return
     *     possible object is
     *     {@link IfType }
     *     
     */
    public IfType getIf() {
        return _if;
    }

    /**
     * Sets the value of the if property.
     * 
     * @param value
     *     allowed object is
     *     {@link IfType }
     *     
     */
    public void setIf(IfType value) {
        this._if = value;
    }

    /**
     * Gets the value of the while property.
     * 
     * @return
     *     possible object is
     *     {@link ExprBlockType }
     *     
     */
    public ExprBlockType getWhile() {
        return _while;
    }

    /**
     * Sets the value of the while property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExprBlockType }
     *     
     */
    public void setWhile(ExprBlockType value) {
        this._while = value;
    }

    /**
     * Gets the value of the for property.
     * 
     * @return
     *     possible object is
     *     {@link ForType }
     *     
     */
    public ForType getFor() {
        return _for;
    }

    /**
     * Sets the value of the for property.
     * 
     * @param value
     *     allowed object is
     *     {@link ForType }
     *     
     */
    public void setFor(ForType value) {
        this._for = value;
    }

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link OptValue }
     *     
     */
    public OptValue getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link OptValue }
     *     
     */
    public void setReturn(OptValue value) {
        this._return = value;
    }

    /**
     * Gets the value of the throw property.
     * 
     * @return
     *     possible object is
     *     {@link ExprType }
     *     
     */
    public ExprType getThrow() {
        return _throw;
    }

    /**
     * Sets the value of the throw property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExprType }
     *     
     */
    public void setThrow(ExprType value) {
        this._throw = value;
    }

    /**
     * Gets the value of the synchronized property.
     * 
     * @return
     *     possible object is
     *     {@link ExprBlockType }
     *     
     */
    public ExprBlockType getSynchronized() {
        return _synchronized;
    }

    /**
     * Sets the value of the synchronized property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExprBlockType }
     *     
     */
    public void setSynchronized(ExprBlockType value) {
        this._synchronized = value;
    }

    /**
     * Gets the value of the try property.
     * 
     * @return
     *     possible object is
     *     {@link TryType }
     *     
     */
    public TryType getTry() {
        return _try;
    }

    /**
     * Sets the value of the try property.
     * 
     * @param value
     *     allowed object is
     *     {@link TryType }
     *     
     */
    public void setTry(TryType value) {
        this._try = value;
    }

    /**
     * Gets the value of the modify property.
     * 
     * @return
     *     possible object is
     *     {@link ModifyType }
     *     
     */
    public ModifyType getModify() {
        return modify;
    }

    /**
     * Sets the value of the modify property.
     * 
     * @param value
     *     allowed object is
     *     {@link ModifyType }
     *     
     */
    public void setModify(ModifyType value) {
        this.modify = value;
    }
}
