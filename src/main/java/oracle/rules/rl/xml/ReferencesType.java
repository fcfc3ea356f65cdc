package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * <p>
 * Java class for ReferencesType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="ReferencesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="className" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
 *       &lt;attribute name="javaClass" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="propertyName" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
 *       &lt;attribute name="using" type="{http://www.w3.org/2001/XMLSchema}Name" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class ReferencesType
		implements Serializable
{

	protected String className;
	/**
	 * Required in the schema. Stored as a primitive, so an unset value reads as false.
	 */
	protected boolean javaClass;
	protected String propertyName;
	/**
	 * Optional. Null means the attribute is absent.
	 */
	protected String using;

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
	 * Gets the value of the propertyName property.
	 */
	public String getPropertyName()
	{
		return propertyName;
	}

	/**
	 * Sets the value of the propertyName property.
	 */
	public void setPropertyName(String value)
	{
		this.propertyName = value;
	}

	/**
	 * Gets the value of the using property.
	 */
	public String getUsing()
	{
		return using;
	}

	/**
	 * Sets the value of the using property.
	 */
	public void setUsing(String value)
	{
		this.using = value;
	}

}
