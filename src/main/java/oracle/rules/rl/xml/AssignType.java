package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * An assignment stores its value from source into target, combined through op when op is a
 * compound operator.
 */
public class AssignType
    implements Serializable
{

    protected ExprType source;
    /**
     * The target is restricted to a PrimaryExprType, so arbitrary expressions cannot be assignment
     * targets.
     */
    protected PrimaryExprType target;
    /**
     * May be null if never set. Readers should treat a null value with care rather than assume
     * NONE.
     */
    protected AssignOp op;

    /**
     * Gets the value of the source property.
     * 
     * @return
     *     possible object is
     *     {@link ExprType }
     *     
     */
    public ExprType getSource() {
        return source;
    }

    /**
     * Sets the value of the source property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExprType }
     *     
     */
    public void setSource(ExprType value) {
        this.source = value;
    }

    /**
     * Gets the value of the target property.
     * 
     * @return
     *     possible object is
     *     {@link PrimaryExprType }
     *     
     */
    public PrimaryExprType getTarget() {
        return target;
    }

    /**
     * Sets the value of the target property.
     * 
     * @param value
     *     allowed object is
     *     {@link PrimaryExprType }
     *     
     */
    public void setTarget(PrimaryExprType value) {
        this.target = value;
    }

    /**
     * Gets the value of the op property.
     * 
     * @return
     *     possible object is
     *     {@link AssignOp }
     *     
     */
    public AssignOp getOp() {
        return op;
    }

    /**
     * Sets the value of the op property.
     * 
     * @param value
     *     allowed object is
     *     {@link AssignOp }
     *     
     */
    public void setOp(AssignOp value) {
        this.op = value;
    }
}
