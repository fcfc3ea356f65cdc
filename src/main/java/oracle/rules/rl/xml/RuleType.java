package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for RuleType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="RuleType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://xmlns.oracle.com/rules/rl}DefinitionType">
 *       &lt;sequence>
 *         &lt;element name="ruleProperties" type="{http://xmlns.oracle.com/rules/rl}RulePropertyType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="if" type="{http://xmlns.oracle.com/rules/rl}ExprType"/>
 *         &lt;element name="then" type="{http://xmlns.oracle.com/rules/rl}ActionBlockType"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class RuleType
		extends DefinitionType
		implements Serializable
{

	/**
	 * Zero or more in the schema. It is created lazily by getRuleProperties, so it can be null
	 * internally even though the getter never returns null.
	 */
	protected List<RulePropertyType> ruleProperties;
	/**
	 * Named _if because if is a Java keyword. The property is exposed as getIf and setIf.
	 */
	protected ExprType _if;
	protected ActionBlockType then;

	/**
	 * Gets the value of the ruleProperties property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the ruleProperties property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getRuleProperties().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link RulePropertyType }
	 */
	public List<RulePropertyType> getRuleProperties()
	{
		// Never returns null. The first call creates and keeps an empty list.
		if (ruleProperties == null)
		{
			ruleProperties = new ArrayList<RulePropertyType>();
		}
		return this.ruleProperties;
	}

	/**
	 * Gets the value of the if property.
	 */
	public ExprType getIf()
	{
		return _if;
	}

	/**
	 * Sets the value of the if property.
	 */
	public void setIf(ExprType value)
	{
		this._if = value;
	}

	/**
	 * Gets the value of the then property.
	 */
	public ActionBlockType getThen()
	{
		return then;
	}

	/**
	 * Sets the value of the then property.
	 */
	public void setThen(ActionBlockType value)
	{
		this.then = value;
	}

}
