package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for PatternType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="PatternType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="className" type="{http://www.w3.org/2001/XMLSchema}Name"/>
 *         &lt;element name="attribute" maxOccurs="unbounded" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="var" type="{http://xmlns.oracle.com/rules/rl}VarType" minOccurs="0"/>
 *                   &lt;element name="value" type="{http://xmlns.oracle.com/rules/rl}PrimaryExprType"/>
 *                 &lt;/sequence>
 *                 &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *       &lt;attribute name="var" type="{http://www.w3.org/2001/XMLSchema}Name" />
 *       &lt;attribute name="foldCount" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class PatternType
		implements Serializable
{

	protected String className;
	/**
	 * Not declared in the schema fragment above. It is a plain Java field that defaults to false
	 * and is set only through setJavaClass.
	 */
	protected boolean javaClass;
	/**
	 * Zero or more entries in the schema. The field stays null until getAttribute is first called.
	 */
	protected List<PatternType.Attribute> attribute;
	protected String var;
	/**
	 * Optional in the schema but stored as a primitive int. An absent attribute therefore reads as
	 * 0 and cannot be told apart from an explicit 0.
	 */
	protected int foldCount;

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
	 * Gets the value of the attribute property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the attribute property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getAttribute().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link PatternType.Attribute }
	 */
	public List<PatternType.Attribute> getAttribute()
	{
		// Never returns null. A pattern with no attribute tests gives an empty, live list.
		if (attribute == null)
		{
			attribute = new ArrayList<PatternType.Attribute>();
		}
		return this.attribute;
	}

	/**
	 * Gets the value of the var property.
	 */
	public String getVar()
	{
		return var;
	}

	/**
	 * Sets the value of the var property.
	 */
	public void setVar(String value)
	{
		this.var = value;
	}

	/**
	 * Gets the value of the foldCount property.
	 */
	public int getFoldCount()
	{
		return foldCount;
	}

	/**
	 * Sets the value of the foldCount property.
	 */
	public void setFoldCount(int value)
	{
		this.foldCount = value;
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
	 *         &lt;element name="var" type="{http://xmlns.oracle.com/rules/rl}VarType" minOccurs="0"/>
	 *         &lt;element name="value" type="{http://xmlns.oracle.com/rules/rl}PrimaryExprType"/>
	 *       &lt;/sequence>
	 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	public static class Attribute
			implements Serializable
	{

		protected VarType var;
		/**
		 * Required in the schema, while var is optional. A null var means the attribute value is
		 * not bound to a variable.
		 */
		protected PrimaryExprType value;
		protected String name;

		/**
		 * Gets the value of the var property.
		 */
		public VarType getVar()
		{
			return var;
		}

		/**
		 * Sets the value of the var property.
		 */
		public void setVar(VarType value)
		{
			this.var = value;
		}

		/**
		 * Gets the value of the value property.
		 */
		public PrimaryExprType getValue()
		{
			return value;
		}

		/**
		 * Sets the value of the value property.
		 */
		public void setValue(PrimaryExprType value)
		{
			this.value = value;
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

	}

}
