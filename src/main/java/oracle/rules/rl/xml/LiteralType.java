package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * <p>
 * Java class for LiteralType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="LiteralType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice minOccurs="0">
 *         &lt;element name="boolean">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;attribute name="value" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="int">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;attribute name="value" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="long">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;attribute name="value" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="double">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;attribute name="value" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="string" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class LiteralType
		implements Serializable
{

	/**
	 * The five fields are alternatives of one schema choice: one of them is set per literal. A
	 * literal with none set is the null literal. A char literal is held as an int, a float literal
	 * as a double; the type of the enclosing PrimaryExprType tells them apart.
	 */
	protected LiteralType.Boolean _boolean;
	/**
	 * The leading underscores are needed because boolean, int, long and double are Java keywords.
	 * The fields are wrapper objects, so null marks an absent alternative, while a literal 0 is a
	 * non-null Int holding 0.
	 */
	protected LiteralType.Int _int;
	protected LiteralType.Long _long;
	protected LiteralType.Double _double;
	/**
	 * The string alternative needs no wrapper, because a String can already be null.
	 */
	protected String string;

	/**
	 * Gets the value of the boolean property.
	 */
	public LiteralType.Boolean getBoolean()
	{
		// Null unless this literal is a boolean. Test each getter for null to find the one
		// alternative that is set.
		return _boolean;
	}

	/**
	 * Sets the value of the boolean property.
	 */
	public void setBoolean(LiteralType.Boolean value)
	{
		// This does not clear the other four fields. A caller switching alternatives must null
		// them itself, or the literal holds two values.
		this._boolean = value;
	}

	/**
	 * Gets the value of the int property.
	 */
	public LiteralType.Int getInt()
	{
		// Also set for char literals, so the value may be a character code. Read the type of the
		// enclosing PrimaryExprType before printing it.
		return _int;
	}

	/**
	 * Sets the value of the int property.
	 */
	public void setInt(LiteralType.Int value)
	{
		this._int = value;
	}

	/**
	 * Gets the value of the long property.
	 */
	public LiteralType.Long getLong()
	{
		// Kept apart from Int, so a long literal such as 5L keeps its kind even when its value
		// fits in an int.
		return _long;
	}

	/**
	 * Sets the value of the long property.
	 */
	public void setLong(LiteralType.Long value)
	{
		this._long = value;
	}

	/**
	 * Gets the value of the double property.
	 */
	public LiteralType.Double getDouble()
	{
		// Also set for float literals. Widening a float to double is exact, so 0.1f is stored as
		// 0.10000000149011612 and narrows back to 0.1f unchanged.
		return _double;
	}

	/**
	 * Sets the value of the double property.
	 */
	public void setDouble(LiteralType.Double value)
	{
		this._double = value;
	}

	/**
	 * Gets the value of the string property.
	 */
	public String getString()
	{
		// Null both when the literal is not a string and when it is the null literal, so check the
		// other four fields first.
		return string;
	}

	/**
	 * Sets the value of the string property.
	 */
	public void setString(String value)
	{
		this.string = value;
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
	 *       &lt;attribute name="value" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	public static class Boolean
			implements Serializable
	{

		/**
		 * Inside LiteralType, the names Boolean, Long and Double mean these nested classes, not
		 * java.lang. Write java.lang.Boolean when the wrapper is meant. This is a primitive, so an
		 * unset value holds false.
		 */
		protected boolean value;

		/**
		 * Gets the value of the value property.
		 */
		public boolean isValue()
		{
			return value;
		}

		/**
		 * Sets the value of the value property.
		 */
		public void setValue(boolean value)
		{
			this.value = value;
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
	 *       &lt;attribute name="value" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	public static class Int
			implements Serializable
	{

		/**
		 * A primitive, so an unset value reads as 0. A char literal 'A' is stored here as 65.
		 */
		protected int value;

		/**
		 * Gets the value of the value property.
		 */
		public int getValue()
		{
			return value;
		}

		/**
		 * Sets the value of the value property.
		 */
		public void setValue(int value)
		{
			this.value = value;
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
	 *       &lt;attribute name="value" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	public static class Long
			implements Serializable
	{

		/**
		 * Covers the full 64-bit range. A value such as 3000000000 fits here but not in Int.
		 */
		protected long value;

		/**
		 * Gets the value of the value property.
		 */
		public long getValue()
		{
			return value;
		}

		/**
		 * Sets the value of the value property.
		 */
		public void setValue(long value)
		{
			this.value = value;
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
	 *       &lt;attribute name="value" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	public static class Double
			implements Serializable
	{

		/**
		 * Any double can be held, including NaN and the infinities. An unset value reads as 0.0.
		 */
		protected double value;

		/**
		 * Gets the value of the value property.
		 */
		public double getValue()
		{
			return value;
		}

		/**
		 * Sets the value of the value property.
		 */
		public void setValue(double value)
		{
			this.value = value;
		}

	}

}
