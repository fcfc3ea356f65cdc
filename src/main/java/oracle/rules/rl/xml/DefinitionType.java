package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * <p>
 * Java class for DefinitionType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="DefinitionType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://xmlns.oracle.com/rules/rl}DocumentableType">
 *       &lt;attribute name="qname" type="{http://xmlns.oracle.com/rules/rl}GlobalNameType" />
 *       &lt;attribute name="line" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="column" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class DefinitionType
		extends DocumentableType
		implements Serializable
{

	/**
	 * The name as written, or its qualified form once the analyzer has resolved it. Null for a
	 * ruleset that takes its name from the context it is run in.
	 */
	protected String qname;
	/**
	 * Optional ints stored as primitives, so a missing source position reads as 0.
	 */
	protected int line;
	protected int column;

	/**
	 * Gets the value of the qname property.
	 */
	public String getQname()
	{
		// May return null, for example for a ruleset named by the context it is run in, so callers
		// must handle that.
		return qname;
	}

	/**
	 * Sets the value of the qname property.
	 */
	public void setQname(String value)
	{
		// Overwrites the name as written. Once the analyzer resolves the name, it stores the
		// qualified form here.
		this.qname = value;
	}

	/**
	 * Gets the value of the line property.
	 */
	public int getLine()
	{
		// A real position and a missing one both can read as 0, so 0 alone does not prove a
		// position was set.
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
