package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for TryType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="TryType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="try" type="{http://xmlns.oracle.com/rules/rl}ActionBlockType"/>
 *         &lt;element name="catch" maxOccurs="unbounded" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="exception" type="{http://xmlns.oracle.com/rules/rl}ParameterType"/>
 *                   &lt;element name="block" type="{http://xmlns.oracle.com/rules/rl}ActionBlockType"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="finally" type="{http://xmlns.oracle.com/rules/rl}ActionBlockType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class TryType
		implements Serializable
{

	/**
	 * Underscore prefixes avoid the Java keywords try, catch and finally.
	 */
	protected ActionBlockType _try;
	/**
	 * Zero or more handlers, kept in the order given. This order can matter when several handlers
	 * match.
	 */
	protected List<TryType.Catch> _catch;
	/**
	 * Optional. Null means there is no finally block.
	 */
	protected ActionBlockType _finally;

	/**
	 * Gets the value of the try property.
	 */
	public ActionBlockType getTry()
	{
		return _try;
	}

	/**
	 * Sets the value of the try property.
	 */
	public void setTry(ActionBlockType value)
	{
		this._try = value;
	}

	/**
	 * Gets the value of the catch property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the catch property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getCatch().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link TryType.Catch }
	 */
	public List<TryType.Catch> getCatch()
	{
		// Never returns null. The first call creates and keeps an empty list.
		if (_catch == null)
		{
			_catch = new ArrayList<TryType.Catch>();
		}
		return this._catch;
	}

	/**
	 * Gets the value of the finally property.
	 */
	public ActionBlockType getFinally()
	{
		return _finally;
	}

	/**
	 * Sets the value of the finally property.
	 */
	public void setFinally(ActionBlockType value)
	{
		this._finally = value;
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
	 *         &lt;element name="exception" type="{http://xmlns.oracle.com/rules/rl}ParameterType"/>
	 *         &lt;element name="block" type="{http://xmlns.oracle.com/rules/rl}ActionBlockType"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	public static class Catch
			implements Serializable
	{

		protected ParameterType exception;
		protected ActionBlockType block;

		/**
		 * Gets the value of the exception property.
		 */
		public ParameterType getException()
		{
			return exception;
		}

		/**
		 * Sets the value of the exception property.
		 */
		public void setException(ParameterType value)
		{
			this.exception = value;
		}

		/**
		 * Gets the value of the block property.
		 */
		public ActionBlockType getBlock()
		{
			return block;
		}

		/**
		 * Sets the value of the block property.
		 */
		public void setBlock(ActionBlockType value)
		{
			this.block = value;
		}

	}

}
