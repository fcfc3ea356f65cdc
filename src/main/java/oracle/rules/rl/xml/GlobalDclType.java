package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * This definition represents a variable of global scope.
 */
@SuppressWarnings("serial")
public class GlobalDclType
    extends DefinitionType
    implements Serializable
{

    protected TypeType type;
    /**
     * Null means the global is declared without an initial value.
     */
    protected ExprType init;
    protected boolean _final;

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

}
