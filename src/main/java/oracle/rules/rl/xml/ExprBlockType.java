package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * Pairs a controlling expression with a body. It is shared by while, synchronized and the branches
 * of an if.
 */
public class ExprBlockType
    implements Serializable
{

    /**
     * This is the condition for while and if, and the lock for synchronized.
     */
    protected ExprType expr;
    protected ActionBlockType block;

    /**
     * Gets the value of the expr property.
     * 
     * @return
     *     possible object is
     *     {@link ExprType }
     *     
     */
    public ExprType getExpr() {
        return expr;
    }

    /**
     * Sets the value of the expr property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExprType }
     *     
     */
    public void setExpr(ExprType value) {
        this.expr = value;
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
