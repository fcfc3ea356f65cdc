package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for ModifyType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="ModifyType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="target" type="{http://xmlns.oracle.com/rules/rl}ExprType"/>
 *         &lt;element name="attributes" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="attributeValue" maxOccurs="unbounded">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element name="expr" type="{http://xmlns.oracle.com/rules/rl}ExprType"/>
 *                           &lt;/sequence>
 *                           &lt;attribute name="attribute" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class ModifyType
		implements Serializable
{

	/**
	 * Required by the schema but never checked here; a fresh instance holds null until setTarget
	 * is called or an unmarshaller fills it.
	 */
	protected ExprType target;
	/**
	 * Optional in the schema, so null means no attribute assignments at all. That is distinct from
	 * an Attributes object whose list is empty, which the schema would reject, since
	 * attributeValue needs at least one entry.
	 */
	protected ModifyType.Attributes attributes;

	/**
	 * Gets the value of the target property.
	 */
	public ExprType getTarget()
	{
		return target;
	}

	/**
	 * Sets the value of the target property.
	 */
	public void setTarget(ExprType value)
	{
		this.target = value;
	}

	/**
	 * Gets the value of the attributes property.
	 */
	public ModifyType.Attributes getAttributes()
	{
		// May return null. Callers must test for null before calling getAttributeValue on the
		// result.
		return attributes;
	}

	/**
	 * Sets the value of the attributes property.
	 */
	public void setAttributes(ModifyType.Attributes value)
	{
		this.attributes = value;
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
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;sequence>
	 *         &lt;element name="attributeValue" maxOccurs="unbounded">
	 *           &lt;complexType>
	 *             &lt;complexContent>
	 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *                 &lt;sequence>
	 *                   &lt;element name="expr" type="{http://xmlns.oracle.com/rules/rl}ExprType"/>
	 *                 &lt;/sequence>
	 *                 &lt;attribute name="attribute" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
	 *               &lt;/restriction>
	 *             &lt;/complexContent>
	 *           &lt;/complexType>
	 *         &lt;/element>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	public static class Attributes
			implements Serializable
	{

		/**
		 * Left null until first read, so an object that never touches the list carries no empty
		 * ArrayList.
		 */
		protected List<ModifyType.Attributes.AttributeValue> attributeValue;

		/**
		 * Gets the value of the attributeValue property.
		 * <p>
		 * <p>
		 * This accessor method returns a reference to the live list, not a
		 * snapshot. Therefore any modification you make to the returned list
		 * will be present inside the JAXB object. This is why there is not a
		 * <CODE>set</CODE> method for the attributeValue property.
		 * <p>
		 * <p>
		 * For example, to add a new item, do as follows:
		 * <pre>
		 *    getAttributeValue().add(newItem);
		 * </pre>
		 * <p>
		 * <p>
		 * <p>
		 * Objects of the following type(s) are allowed in the list {@link ModifyType.Attributes.AttributeValue }
		 */
		public List<ModifyType.Attributes.AttributeValue> getAttributeValue()
		{
			// Lazy creation means this getter never returns null, and calling it is enough to make
			// an empty list exist. Setting the field back to null is only possible from this
			// package or a subclass.
			if (attributeValue == null)
			{
				// The list is created once and then handed out by reference. Later calls return
				// the same instance, so edits through any earlier reference stay visible.
				attributeValue = new ArrayList<ModifyType.Attributes.AttributeValue>();
			}
			return this.attributeValue;
		}

		/**
		 * <p>
		 * Java class for anonymous complex type.
		 * <p>
		 * <p>
		 * The following schema fragment specifies the expected content
		 * contained within this class.
		 * <p>
		 * <pre>
		 * &lt;complexType>
		 *   &lt;complexContent>
		 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
		 *       &lt;sequence>
		 *         &lt;element name="expr" type="{http://xmlns.oracle.com/rules/rl}ExprType"/>
		 *       &lt;/sequence>
		 *       &lt;attribute name="attribute" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
		 *     &lt;/restriction>
		 *   &lt;/complexContent>
		 * &lt;/complexType>
		 * </pre>
		 */
		public static class AttributeValue
				implements Serializable
		{

			protected ExprType expr;
			/**
			 * Holds an XML Schema Name as plain text. No syntax check happens in this setter, so
			 * any string, or null, is accepted.
			 */
			protected String attribute;

			/**
			 * Gets the value of the expr property.
			 */
			public ExprType getExpr()
			{
				return expr;
			}

			/**
			 * Sets the value of the expr property.
			 */
			public void setExpr(ExprType value)
			{
				this.expr = value;
			}

			/**
			 * Gets the value of the attribute property.
			 */
			public String getAttribute()
			{
				return attribute;
			}

			/**
			 * Sets the value of the attribute property.
			 */
			public void setAttribute(String value)
			{
				this.attribute = value;
			}

		}

	}

}
