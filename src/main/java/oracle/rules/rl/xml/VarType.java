package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * <p>
 * Java class for VarType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="VarType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="type" type="{http://xmlns.oracle.com/rules/rl}TypeType" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
 *       &lt;attribute name="line" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="column" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class VarType
		implements Serializable
{

	/**
	 * Null until the analyzer sets it: the type of a pattern or aggregate variable follows from
	 * what it is bound to, not from the source text.
	 */
	protected TypeType type;
	/**
	 * Required by the schema as an XML Name, but the setter stores any string, null included,
	 * without checking it.
	 */
	protected String name;
	/**
	 * Optional ints stored as primitives, so a missing source position reads as 0.
	 */
	protected int line;
	/**
	 * Like line, 0 when the source gives no column, which cannot be told apart from a real column
	 * 0.
	 */
	protected int column;

	/**
	 * Gets the value of the type property.
	 */
	public TypeType getType()
	{
		return type;
	}

	/**
	 * Sets the value of the type property.
	 */
	public void setType(TypeType value)
	{
		// The type element may be absent under the schema, so null is a valid value here.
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
