package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for PrimaryExprType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="PrimaryExprType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;choice>
 *           &lt;element name="qname" type="{http://xmlns.oracle.com/rules/rl}GlobalNameType"/>
 *           &lt;element name="new">
 *             &lt;complexType>
 *               &lt;complexContent>
 *                 &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                   &lt;choice>
 *                     &lt;sequence>
 *                       &lt;element name="type" type="{http://xmlns.oracle.com/rules/rl}TypeType"/>
 *                       &lt;element name="args" type="{http://xmlns.oracle.com/rules/rl}Arguments"/>
 *                       &lt;element name="attributes" minOccurs="0">
 *                         &lt;complexType>
 *                           &lt;complexContent>
 *                             &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                               &lt;sequence>
 *                                 &lt;element name="attributeValue" maxOccurs="unbounded">
 *                                   &lt;complexType>
 *                                     &lt;complexContent>
 *                                       &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                                         &lt;sequence>
 *                                           &lt;element name="expr" type="{http://xmlns.oracle.com/rules/rl}ExprType"/>
 *                                         &lt;/sequence>
 *                                         &lt;attribute name="attribute" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
 *                                       &lt;/restriction>
 *                                     &lt;/complexContent>
 *                                   &lt;/complexType>
 *                                 &lt;/element>
 *                               &lt;/sequence>
 *                             &lt;/restriction>
 *                           &lt;/complexContent>
 *                         &lt;/complexType>
 *                       &lt;/element>
 *                     &lt;/sequence>
 *                     &lt;sequence>
 *                       &lt;element name="type" type="{http://xmlns.oracle.com/rules/rl}TypeType"/>
 *                       &lt;element name="array">
 *                         &lt;complexType>
 *                           &lt;complexContent>
 *                             &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                               &lt;sequence>
 *                                 &lt;element name="element" type="{http://xmlns.oracle.com/rules/rl}ExprType" maxOccurs="unbounded" minOccurs="0"/>
 *                                 &lt;element name="length" type="{http://xmlns.oracle.com/rules/rl}ExprType" minOccurs="0"/>
 *                               &lt;/sequence>
 *                             &lt;/restriction>
 *                           &lt;/complexContent>
 *                         &lt;/complexType>
 *                       &lt;/element>
 *                     &lt;/sequence>
 *                   &lt;/choice>
 *                 &lt;/restriction>
 *               &lt;/complexContent>
 *             &lt;/complexType>
 *           &lt;/element>
 *           &lt;element name="expr" type="{http://xmlns.oracle.com/rules/rl}ExprType"/>
 *           &lt;element name="literal" type="{http://xmlns.oracle.com/rules/rl}LiteralType"/>
 *         &lt;/choice>
 *         &lt;element name="suffix" maxOccurs="unbounded" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;choice>
 *                   &lt;element name="subscript">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element name="index" type="{http://xmlns.oracle.com/rules/rl}ExprType"/>
 *                             &lt;element name="prefixType" type="{http://xmlns.oracle.com/rules/rl}TypeType" minOccurs="0"/>
 *                           &lt;/sequence>
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                   &lt;sequence>
 *                     &lt;element name="member">
 *                       &lt;complexType>
 *                         &lt;complexContent>
 *                           &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                             &lt;sequence>
 *                               &lt;element name="prefixType" type="{http://xmlns.oracle.com/rules/rl}TypeType" minOccurs="0"/>
 *                             &lt;/sequence>
 *                             &lt;attribute name="javaMember" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *                             &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
 *                           &lt;/restriction>
 *                         &lt;/complexContent>
 *                       &lt;/complexType>
 *                     &lt;/element>
 *                     &lt;element name="args" type="{http://xmlns.oracle.com/rules/rl}Arguments" minOccurs="0"/>
 *                   &lt;/sequence>
 *                 &lt;/choice>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *       &lt;attribute name="type" type="{http://xmlns.oracle.com/rules/rl}TypeType" />
 *       &lt;attribute name="fact" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="readonly" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="line" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="column" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class PrimaryExprType
		implements Serializable
{

	/**
	 * qname, _new, expr and literal are alternatives of one schema choice, so at most one should
	 * be set. Nothing here stops several from being set at once, so readers must settle on a
	 * precedence.
	 */
	protected String qname;
	/**
	 * The leading underscore avoids the Java keyword new. The property is still exposed as getNew
	 * and setNew.
	 */
	protected NewType _new;
	protected ExprType expr;
	protected LiteralType literal;
	/**
	 * Suffixes apply in list order to the head chosen above. Reordering the list changes the
	 * meaning, for example a member access followed by a subscript versus the reverse.
	 */
	protected List<PrimaryExprType.Suffix> suffix;
	protected TypeType type;
	/**
	 * Required booleans default to false on a fresh instance until they are set.
	 */
	protected boolean fact;
	protected boolean readonly;
	/**
	 * Optional ints stored as primitives, so a missing source position reads as 0 rather than
	 * null.
	 */
	protected int line;
	protected int column;

	/**
	 * Gets the value of the qname property.
	 */
	public String getQname()
	{
		return qname;
	}

	/**
	 * Sets the value of the qname property.
	 */
	public void setQname(String value)
	{
		this.qname = value;
	}

	/**
	 * Gets the value of the new property.
	 */
	public NewType getNew()
	{
		return _new;
	}

	/**
	 * Sets the value of the new property.
	 */
	public void setNew(NewType value)
	{
		this._new = value;
	}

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
	 * Gets the value of the literal property.
	 */
	public LiteralType getLiteral()
	{
		return literal;
	}

	/**
	 * Sets the value of the literal property.
	 */
	public void setLiteral(LiteralType value)
	{
		this.literal = value;
	}

	/**
	 * Gets the value of the suffix property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the suffix property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getSuffix().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link PrimaryExprType.Suffix }
	 */
	public List<PrimaryExprType.Suffix> getSuffix()
	{
		// Never returns null. An expression with no suffixes yields an empty list that is created
		// on first access and kept.
		if (suffix == null)
		{
			suffix = new ArrayList<PrimaryExprType.Suffix>();
		}
		return this.suffix;
	}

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
	 * Gets the value of the fact property.
	 */
	public boolean isFact()
	{
		return fact;
	}

	/**
	 * Sets the value of the fact property.
	 */
	public void setFact(boolean value)
	{
		this.fact = value;
	}

	/**
	 * Gets the value of the readonly property.
	 */
	public boolean isReadonly()
	{
		return readonly;
	}

	/**
	 * Sets the value of the readonly property.
	 */
	public void setReadonly(boolean value)
	{
		this.readonly = value;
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
	 *       &lt;choice>
	 *         &lt;element name="subscript">
	 *           &lt;complexType>
	 *             &lt;complexContent>
	 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *                 &lt;sequence>
	 *                   &lt;element name="index" type="{http://xmlns.oracle.com/rules/rl}ExprType"/>
	 *                   &lt;element name="prefixType" type="{http://xmlns.oracle.com/rules/rl}TypeType" minOccurs="0"/>
	 *                 &lt;/sequence>
	 *               &lt;/restriction>
	 *             &lt;/complexContent>
	 *           &lt;/complexType>
	 *         &lt;/element>
	 *         &lt;sequence>
	 *           &lt;element name="member">
	 *             &lt;complexType>
	 *               &lt;complexContent>
	 *                 &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *                   &lt;sequence>
	 *                     &lt;element name="prefixType" type="{http://xmlns.oracle.com/rules/rl}TypeType" minOccurs="0"/>
	 *                   &lt;/sequence>
	 *                   &lt;attribute name="javaMember" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
	 *                   &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
	 *                 &lt;/restriction>
	 *               &lt;/complexContent>
	 *             &lt;/complexType>
	 *           &lt;/element>
	 *           &lt;element name="args" type="{http://xmlns.oracle.com/rules/rl}Arguments" minOccurs="0"/>
	 *         &lt;/sequence>
	 *       &lt;/choice>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	public static class Suffix
			implements Serializable
	{

		/**
		 * In the schema, a suffix is either a subscript or a member with optional args. Subscript
		 * and member should not both be set, and args belongs only with member.
		 */
		protected PrimaryExprType.Suffix.Subscript subscript;
		protected PrimaryExprType.Suffix.Member member;
		/**
		 * When non-null alongside member, the suffix is a call. A member without args is a plain
		 * member access.
		 */
		protected Arguments args;

		/**
		 * Gets the value of the subscript property.
		 */
		public PrimaryExprType.Suffix.Subscript getSubscript()
		{
			return subscript;
		}

		/**
		 * Sets the value of the subscript property.
		 */
		public void setSubscript(PrimaryExprType.Suffix.Subscript value)
		{
			this.subscript = value;
		}

		/**
		 * Gets the value of the member property.
		 */
		public PrimaryExprType.Suffix.Member getMember()
		{
			return member;
		}

		/**
		 * Sets the value of the member property.
		 */
		public void setMember(PrimaryExprType.Suffix.Member value)
		{
			this.member = value;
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
		 *         &lt;element name="prefixType" type="{http://xmlns.oracle.com/rules/rl}TypeType" minOccurs="0"/>
		 *       &lt;/sequence>
		 *       &lt;attribute name="javaMember" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
		 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}Name" />
		 *     &lt;/restriction>
		 *   &lt;/complexContent>
		 * &lt;/complexType>
		 * </pre>
		 */
		public static class Member
				implements Serializable
		{

			/**
			 * Optional. Null means no prefix type was recorded for the member.
			 */
			protected TypeType prefixType;
			/**
			 * Required in the schema. It defaults to false when unset, and false is
			 * indistinguishable from an explicit false.
			 */
			protected boolean javaMember;
			protected String name;

			/**
			 * Gets the value of the prefixType property.
			 */
			public TypeType getPrefixType()
			{
				return prefixType;
			}

			/**
			 * Sets the value of the prefixType property.
			 */
			public void setPrefixType(TypeType value)
			{
				this.prefixType = value;
			}

			/**
			 * Gets the value of the javaMember property.
			 */
			public boolean isJavaMember()
			{
				return javaMember;
			}

			/**
			 * Sets the value of the javaMember property.
			 */
			public void setJavaMember(boolean value)
			{
				this.javaMember = value;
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
		 *         &lt;element name="index" type="{http://xmlns.oracle.com/rules/rl}ExprType"/>
		 *         &lt;element name="prefixType" type="{http://xmlns.oracle.com/rules/rl}TypeType" minOccurs="0"/>
		 *       &lt;/sequence>
		 *     &lt;/restriction>
		 *   &lt;/complexContent>
		 * &lt;/complexType>
		 * </pre>
		 */
		public static class Subscript
				implements Serializable
		{

			/**
			 * Required in the schema. The index expression is null only until it is set.
			 */
			protected ExprType index;
			protected TypeType prefixType;

			/**
			 * Gets the value of the index property.
			 */
			public ExprType getIndex()
			{
				return index;
			}

			/**
			 * Sets the value of the index property.
			 */
			public void setIndex(ExprType value)
			{
				this.index = value;
			}

			/**
			 * Gets the value of the prefixType property.
			 */
			public TypeType getPrefixType()
			{
				return prefixType;
			}

			/**
			 * Sets the value of the prefixType property.
			 */
			public void setPrefixType(TypeType value)
			{
				this.prefixType = value;
			}

		}

	}

}
