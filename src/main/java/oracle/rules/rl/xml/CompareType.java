package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * A comparison is a BinaryOp: its two operands are compared using op.
 */
public class CompareType
    extends BinaryOp
    implements Serializable
{

    protected CompareOp op;

    /**
     * Gets the value of the op property.
     * 
     * @return
     *     possible object is
     *     {@link CompareOp }
     *     
     */
    public CompareOp getOp() {
        return op;
    }

    /**
     * Sets the value of the op property.
     * 
     * @param value
     *     allowed object is
     *     {@link CompareOp }
     *     
     */
    public void setOp(CompareOp value) {
        this.op = value;
    }
}
