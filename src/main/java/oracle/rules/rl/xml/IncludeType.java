package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * <p>
 * Java class for IncludeType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="IncludeType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="source" use="required" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *       &lt;attribute name="line" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="column" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class IncludeType
		implements Serializable
{

	/**
	 * The URL of the included rule-language text, kept as written. The analyzer opens it and
	 * replaces the include by the ruleset parsed from it.
	 */
	protected String source;
	/**
	 * Optional ints stored as primitives, so a missing source position reads as 0.
	 */
	protected int line;
	protected int column;

	/**
	 * Gets the value of the source property.
	 */
	public String getSource()
	{
		// Returned exactly as written. A relative URL is not made absolute here.
		return source;
	}

	/**
	 * Sets the value of the source property.
	 */
	public void setSource(String value)
	{
		// Stored without checking that it is a well-formed URL. Although the schema requires the
		// attribute, this field is null until set.
		this.source = value;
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
