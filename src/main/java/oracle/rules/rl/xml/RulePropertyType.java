package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * <p>
 * Java class for RulePropertyType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="RulePropertyType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="expr" type="{http://xmlns.oracle.com/rules/rl}ExprType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class RulePropertyType
		implements Serializable
{

	/**
	 * Typed as xs:string, not xs:Name, so it may hold any text, including spaces.
	 */
	protected String name;
	/**
	 * Required in the schema. It stays null until it is set.
	 */
	protected ExprType expr;

	/**
	 * Gets the value of the name property.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the value of the name property.
	 */
	public void setName(String value)
	{
		this.name = value;
	}

	/**
	 * Gets the value of the expr property.
	 */
	public ExprType getExpr()
	{
		return expr;
	}

	/**
	 * Sets the value of the expr property.
	 */
	public void setExpr(ExprType value)
	{
		this.expr = value;
	}

}
