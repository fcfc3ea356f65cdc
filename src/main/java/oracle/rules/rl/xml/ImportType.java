package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * <p>
 * Java class for ImportType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="ImportType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="javaClass" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="javaPkg" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="line" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="column" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class ImportType
		implements Serializable
{

	/**
	 * javaClass and javaPkg are alternatives: a single class such as java.util.List, or a whole
	 * package such as java.util (written java.util.* in the source). Only one should be set.
	 */
	protected String javaClass;
	/**
	 * Holds the package name without the trailing .*, for example java.util.
	 */
	protected String javaPkg;
	/**
	 * Optional ints stored as primitives, so a missing source position reads as 0.
	 */
	protected int line;
	protected int column;

	/**
	 * Gets the value of the javaClass property.
	 */
	public String getJavaClass()
	{
		// Null when the import names a whole package instead.
		return javaClass;
	}

	/**
	 * Sets the value of the javaClass property.
	 */
	public void setJavaClass(String value)
	{
		// This does not clear javaPkg. Setting both leaves the import with two meanings.
		this.javaClass = value;
	}

	/**
	 * Gets the value of the javaPkg property.
	 */
	public String getJavaPkg()
	{
		return javaPkg;
	}

	/**
	 * Sets the value of the javaPkg property.
	 */
	public void setJavaPkg(String value)
	{
		// This does not clear javaClass, so set only one of the two.
		this.javaPkg = value;
	}

	/**
	 * Gets the value of the line property.
	 */
	public int getLine()
	{
		return line;
	}

	/**
	 * Sets the value of the line property.
	 */
	public void setLine(int value)
	{
		this.line = value;
	}

	/**
	 * Gets the value of the column property.
	 */
	public int getColumn()
	{
		return column;
	}

	/**
	 * Sets the value of the column property.
	 */
	public void setColumn(int value)
	{
		this.column = value;
	}

}
