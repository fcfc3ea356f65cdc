package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * <p>
 * Java class for DocumentableType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="DocumentableType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="documentation" minOccurs="0">
 *           &lt;complexType>
 *             &lt;simpleContent>
 *               &lt;extension base="{http://www.w3.org/2001/XMLSchema}string">
 *               &lt;/extension>
 *             &lt;/simpleContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class DocumentableType
		implements Serializable
{

	/**
	 * Optional. Null means the definition carries no documentation.
	 */
	protected DocumentableType.Documentation documentation;

	/**
	 * Gets the value of the documentation property.
	 */
	public DocumentableType.Documentation getDocumentation()
	{
		return documentation;
	}

	/**
	 * Sets the value of the documentation property.
	 */
	public void setDocumentation(DocumentableType.Documentation value)
	{
		this.documentation = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * <p>
	 * <p>
	 * The following schema fragment specifies the expected content contained
	 * within this class.
	 * <p>
	 * <pre>
	 * &lt;complexType>
	 *   &lt;simpleContent>
	 *     &lt;extension base="{http://www.w3.org/2001/XMLSchema}string">
	 *     &lt;/extension>
	 *   &lt;/simpleContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	public static class Documentation
			implements Serializable
	{

		/**
		 * The documentation text, kept exactly as given.
		 */
		protected String value;

		/**
		 * Gets the value of the value property.
		 */
		public String getValue()
		{
			return value;
		}

		/**
		 * Sets the value of the value property.
		 */
		public void setValue(String value)
		{
			this.value = value;
		}

	}

}
