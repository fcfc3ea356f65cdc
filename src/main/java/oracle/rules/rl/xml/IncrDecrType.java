package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * The operand is a PrimaryExprType because only an assignable location can be incremented or
 * decremented.
 */
public class IncrDecrType
    implements Serializable
{

    protected PrimaryExprType operand;
    protected IncrDecrOp op;

    /**
     * Gets the value of the operand property.
     * 
     * @return
     *     possible object is
     *     {@link PrimaryExprType }
     *     
     */
    public PrimaryExprType getOperand() {
        return operand;
    }

    /**
     * Sets the value of the operand property.
     * 
     * @param value
     *     allowed object is
     *     {@link PrimaryExprType }
     *     
     */
    public void setOperand(PrimaryExprType value) {
        this.operand = value;
    }

    /**
     * Gets the value of the op property.
     * 
     * @return
     *     possible object is
     *     {@link IncrDecrOp }
     *     
     */
    public IncrDecrOp getOp() {
        return op;
    }

    /**
     * Sets the value of the op property.
     * 
     * @param value
     *     allowed object is
     *     {@link IncrDecrOp }
     *     
     */
    public void setOp(IncrDecrOp value) {
        this.op = value;
    }
}
