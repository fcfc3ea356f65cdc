package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * <p>
 * Java class for TypeType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="TypeType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice>
 *         &lt;sequence>
 *           &lt;element name="primitive" type="{http://xmlns.oracle.com/rules/rl}Primitive"/>
 *         &lt;/sequence>
 *         &lt;sequence>
 *           &lt;element name="className" type="{http://www.w3.org/2001/XMLSchema}Name"/>
 *           &lt;element name="javaClass" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;/sequence>
 *       &lt;/choice>
 *       &lt;attribute name="array" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class TypeType
		implements Serializable
{

	/**
	 * The schema offers a choice between primitive, and className with javaClass. Normally only
	 * one side is set, but this class does not enforce that.
	 */
	protected Primitive primitive;
	protected String className;
	/**
	 * Meaningful only alongside className. It defaults to false.
	 */
	protected boolean javaClass;
	/**
	 * Required in the schema. When true, the described type is an array of the primitive or class
	 * given above.
	 */
	protected boolean array;

	/**
	 * Gets the value of the primitive property.
	 */
	public Primitive getPrimitive()
	{
		return primitive;
	}

	/**
	 * Sets the value of the primitive property.
	 */
	public void setPrimitive(Primitive value)
	{
		this.primitive = value;
	}

	/**
	 * Gets the value of the className property.
	 */
	public String getClassName()
	{
		return className;
	}

	/**
	 * Sets the value of the className property.
	 */
	public void setClassName(String value)
	{
		this.className = value;
	}

	/**
	 * Gets the value of the javaClass property.
	 */
	public boolean isJavaClass()
	{
		return javaClass;
	}

	/**
	 * Sets the value of the javaClass property.
	 */
	public void setJavaClass(boolean value)
	{
		this.javaClass = value;
	}

	/**
	 * Gets the value of the array property.
	 */
	public boolean isArray()
	{
		return array;
	}

	/**
	 * Sets the value of the array property.
	 */
	public void setArray(boolean value)
	{
		this.array = value;
	}

}
