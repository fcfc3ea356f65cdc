package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * <p>
 * Java class for ReversesType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="ReversesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="className" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
 *       &lt;attribute name="javaClass" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="associationName" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class ReversesType
		implements Serializable
{

	protected String className;
	/**
	 * Required in the schema. It defaults to false on a new instance.
	 */
	protected boolean javaClass;
	protected String associationName;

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
	 * Gets the value of the associationName property.
	 */
	public String getAssociationName()
	{
		return associationName;
	}

	/**
	 * Sets the value of the associationName property.
	 */
	public void setAssociationName(String value)
	{
		this.associationName = value;
	}

}
