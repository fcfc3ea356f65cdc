package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * A statement form limited to increment/decrement, assignment or a primary expression. ActionType
 * extends it to add control flow.
 */
public class ForUpdateType
    implements Serializable
{

    protected IncrDecrType incrDecr;
    protected AssignType assign;
    protected PrimaryExprType primary;
    /**
     * Line and column are 0 unless they were set.
     */
    protected int line;
    protected int column;

    /**
     * Gets the value of the incrDecr property.
     * 
     * @return
     *     possible object is
     *     {@link IncrDecrType }
     *     
     */
    public IncrDecrType getIncrDecr() {
        return incrDecr;
    }

    /**
     * Sets the value of the incrDecr property.
     * 
     * @param value
     *     allowed object is
     *     {@link IncrDecrType }
     *     
     */
    public void setIncrDecr(IncrDecrType value) {
        this.incrDecr = value;
    }

    /**
     * Gets the value of the assign property.
     * 
     * @return
     *     possible object is
     *     {@link AssignType }
     *     
     */
    public AssignType getAssign() {
        return assign;
    }

    /**
     * Sets the value of the assign property.
     * 
     * @param value
     *     allowed object is
     *     {@link AssignType }
     *     
     */
    public void setAssign(AssignType value) {
        this.assign = value;
    }

    /**
     * Gets the value of the primary property.
     * 
     * @return
     *     possible object is
     *     {@link PrimaryExprType }
     *     
     */
    public PrimaryExprType getPrimary() {
        return primary;
    }

    /**
     * Sets the value of the primary property.
     * 
     * @param value
     *     allowed object is
     *     {@link PrimaryExprType }
     *     
     */
    public void setPrimary(PrimaryExprType value) {
        this.primary = value;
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
