package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * <p>
 * Java class for OptValue complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="OptValue">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="value" type="{http://xmlns.oracle.com/rules/rl}ExprType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class OptValue
		implements Serializable
{

	/**
	 * Optional in the schema, so null means no value was given.
	 */
	protected ExprType value;

	/**
	 * Gets the value of the value property.
	 */
	public ExprType getValue()
	{
		return value;
	}

	/**
	 * Sets the value of the value property.
	 */
	public void setValue(ExprType value)
	{
		this.value = value;
	}

}
