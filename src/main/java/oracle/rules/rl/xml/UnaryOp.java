package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * <p>
 * Java class for UnaryOp complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="UnaryOp">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="operand" type="{http://xmlns.oracle.com/rules/rl}ExprType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class UnaryOp
		implements Serializable
{

	/**
	 * Required in the schema. It stays null until it is set.
	 */
	protected ExprType operand;

	/**
	 * Gets the value of the operand property.
	 */
	public ExprType getOperand()
	{
		return operand;
	}

	/**
	 * Sets the value of the operand property.
	 */
	public void setOperand(ExprType value)
	{
		this.operand = value;
	}

}
