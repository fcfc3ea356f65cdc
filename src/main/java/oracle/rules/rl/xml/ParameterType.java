package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * <p>
 * Java class for ParameterType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="ParameterType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="type" type="{http://xmlns.oracle.com/rules/rl}TypeType"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class ParameterType
		implements Serializable
{

	/**
	 * The declared type of a function parameter or of a caught exception. The analyzer may
	 * replace it by the equal, interned instance.
	 */
	protected TypeType type;
	/**
	 * Null until set, even though the schema marks the name as required.
	 */
	protected String name;

	/**
	 * Gets the value of the type property.
	 */
	public TypeType getType()
	{
		// This may be an interned instance shared by other nodes. To give this parameter a
		// different type, replace it through setType rather than changing the shared object.
		return type;
	}

	/**
	 * Sets the value of the type property.
	 */
	public void setType(TypeType value)
	{
		this.type = value;
	}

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

}
