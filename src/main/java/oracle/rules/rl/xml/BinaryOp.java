package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An operator with 2 (binary) operands.
 */
@SuppressWarnings("serial")
public class BinaryOp
    implements Serializable
{

    /**
     * Expected to hold exactly two operands, left then right. The list itself does not enforce the
     * count.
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
        // Created lazily, so the getter never returns null. Adding a third operand is not rejected
        // here.
        if(operand == null)
            operand = new ArrayList<ExprType>();
        return operand;
    }
}
