package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for NewType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="NewType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice>
 *         &lt;sequence>
 *           &lt;element name="type" type="{http://xmlns.oracle.com/rules/rl}TypeType"/>
 *           &lt;element name="args" type="{http://xmlns.oracle.com/rules/rl}Arguments"/>
 *           &lt;element name="attributes" minOccurs="0">
 *             &lt;complexType>
 *               &lt;complexContent>
 *                 &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                   &lt;sequence>
 *                     &lt;element name="attributeValue" maxOccurs="unbounded">
 *                       &lt;complexType>
 *                         &lt;complexContent>
 *                           &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                             &lt;sequence>
 *                               &lt;element name="expr" type="{http://xmlns.oracle.com/rules/rl}ExprType"/>
 *                             &lt;/sequence>
 *                             &lt;attribute name="attribute" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
 *                           &lt;/restriction>
 *                         &lt;/complexContent>
 *                       &lt;/complexType>
 *                     &lt;/element>
 *                   &lt;/sequence>
 *                 &lt;/restriction>
 *               &lt;/complexContent>
 *             &lt;/complexType>
 *           &lt;/element>
 *         &lt;/sequence>
 *         &lt;sequence>
 *           &lt;element name="type" type="{http://xmlns.oracle.com/rules/rl}TypeType"/>
 *           &lt;element name="array">
 *             &lt;complexType>
 *               &lt;complexContent>
 *                 &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                   &lt;sequence>
 *                     &lt;element name="element" type="{http://xmlns.oracle.com/rules/rl}ExprType" maxOccurs="unbounded" minOccurs="0"/>
 *                     &lt;element name="length" type="{http://xmlns.oracle.com/rules/rl}ExprType" minOccurs="0"/>
 *                   &lt;/sequence>
 *                 &lt;/restriction>
 *               &lt;/complexContent>
 *             &lt;/complexType>
 *           &lt;/element>
 *         &lt;/sequence>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class NewType
		implements Serializable
{

	/**
	 * The schema allows two shapes. Type with args and optional attributes is a constructor call,
	 * and type with array is an array creation. Nothing here enforces which one applies, so a
	 * consumer must decide from which of args or array is non-null.
	 */
	protected TypeType type;
	/**
	 * Non-null only in the constructor-call shape. It is left null when array is used.
	 */
	protected Arguments args;
	/**
	 * Applies only to the constructor-call shape. Null also means the call sets no attributes.
	 */
	protected NewType.Attributes attributes;
	/**
	 * Non-null only in the array-creation shape. If both args and array are set, the object does
	 * not match either schema branch.
	 */
	protected NewType.Array array;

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
		this.type = value;
	}

	/**
	 * Gets the value of the args property.
	 */
	public Arguments getArgs()
	{
		return args;
	}

	/**
	 * Sets the value of the args property.
	 */
	public void setArgs(Arguments value)
	{
		this.args = value;
	}

	/**
	 * Gets the value of the attributes property.
	 */
	public NewType.Attributes getAttributes()
	{
		return attributes;
	}

	/**
	 * Sets the value of the attributes property.
	 */
	public void setAttributes(NewType.Attributes value)
	{
		this.attributes = value;
	}

	/**
	 * Gets the value of the array property.
	 */
	public NewType.Array getArray()
	{
		return array;
	}

	/**
	 * Sets the value of the array property.
	 */
	public void setArray(NewType.Array value)
	{
		this.array = value;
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
	 *         &lt;element name="element" type="{http://xmlns.oracle.com/rules/rl}ExprType" maxOccurs="unbounded" minOccurs="0"/>
	 *         &lt;element name="length" type="{http://xmlns.oracle.com/rules/rl}ExprType" minOccurs="0"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	public static class Array
			implements Serializable
	{

		/**
		 * In the schema both element and length are optional. An Array with an empty element list
		 * and a null length is therefore allowed, for example for a bare array type with no
		 * initialiser.
		 */
		protected List<ExprType> element;
		/**
		 * Optional, so null means no explicit length was given. It may coexist with initialiser
		 * elements, because the schema sequence permits both.
		 */
		protected ExprType length;

		/**
		 * Gets the value of the element property.
		 * <p>
		 * <p>
		 * This accessor method returns a reference to the live list, not a
		 * snapshot. Therefore any modification you make to the returned list
		 * will be present inside the JAXB object. This is why there is not a
		 * <CODE>set</CODE> method for the element property.
		 * <p>
		 * <p>
		 * For example, to add a new item, do as follows:
		 * <pre>
		 *    getElement().add(newItem);
		 * </pre>
		 * <p>
		 * <p>
		 * <p>
		 * Objects of the following type(s) are allowed in the list {@link ExprType }
		 */
		public List<ExprType> getElement()
		{
			// Never returns null. The first call creates and keeps an empty list, and later calls
			// return that same list.
			if (element == null)
			{
				element = new ArrayList<ExprType>();
			}
			return this.element;
		}

		/**
		 * Gets the value of the length property.
		 */
		public ExprType getLength()
		{
			return length;
		}

		/**
		 * Sets the value of the length property.
		 */
		public void setLength(ExprType value)
		{
			this.length = value;
		}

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
		 * Kept separate from ModifyType.Attributes even though the shape is the same. Instances
		 * cannot be shared between the two parents, because the types are unrelated.
		 */
		protected List<NewType.Attributes.AttributeValue> attributeValue;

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
		 * Objects of the following type(s) are allowed in the list {@link NewType.Attributes.AttributeValue }
		 */
		public List<NewType.Attributes.AttributeValue> getAttributeValue()
		{
			// The lazy creation follows the same contract as the other list getters. The result is
			// live and never null.
			if (attributeValue == null)
			{
				attributeValue = new ArrayList<NewType.Attributes.AttributeValue>();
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
			 * Holds an XML Schema Name, the name of the attribute being assigned. It is stored
			 * exactly as given, with no validation.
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
