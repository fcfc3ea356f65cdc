package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for TernaryOp complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="TernaryOp">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="operand" type="{http://xmlns.oracle.com/rules/rl}ExprType" minOccurs="3" maxOccurs="3"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class TernaryOp
		implements Serializable
{

	/**
	 * The schema requires exactly three operands, but the list accepts any number. The position of
	 * each operand carries its meaning.
	 */
	protected List<ExprType> operand;

	/**
	 * Gets the value of the operand property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the operand property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getOperand().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ExprType }
	 */
	public List<ExprType> getOperand()
	{
		// Never returns null. A new instance starts with zero operands, not three.
		if (operand == null)
		{
			operand = new ArrayList<ExprType>();
		}
		return this.operand;
	}

}
