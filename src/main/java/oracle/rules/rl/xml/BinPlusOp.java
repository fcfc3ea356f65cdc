package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An operator that takes a list of operands.
 */
@SuppressWarnings("serial")
public class BinPlusOp
    implements Serializable
{

    /**
     * Holds two or more operands in order. Order matters for operators that are not commutative.
     */
    protected List<ExprType> operand;

    /**
     * Gets the value of the operand property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the operand property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOperand().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ExprType }
     */
    public List<ExprType> getOperand() {
        // Created lazily, so the getter never returns null even before any operand is added.
        if(operand == null)
            operand = new ArrayList<ExprType>();
        return operand;
    }
}
