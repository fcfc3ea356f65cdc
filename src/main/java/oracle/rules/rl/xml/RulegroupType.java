package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for RulegroupType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="RulegroupType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://xmlns.oracle.com/rules/rl}DefinitionType">
 *       &lt;choice maxOccurs="unbounded" minOccurs="0">
 *         &lt;element name="rule" type="{http://xmlns.oracle.com/rules/rl}RuleType"/>
 *         &lt;element name="rulegroup" type="{http://xmlns.oracle.com/rules/rl}RulegroupType"/>
 *       &lt;/choice>
 *       &lt;attribute name="mutex" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class RulegroupType
		extends DefinitionType
		implements Serializable
{

	/**
	 * Typed as the common base DefinitionType, so entries can be RuleType or nested RulegroupType.
	 * The list keeps the original mixed order.
	 */
	protected List<DefinitionType> ruleOrRulegroup;
	/**
	 * A boxed Boolean because the attribute is optional. Null means absent, which is distinct from
	 * false.
	 */
	protected Boolean mutex;

	/**
	 * Gets the value of the ruleOrRulegroup property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the ruleOrRulegroup property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getRuleOrRulegroup().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link RuleType } {@link RulegroupType }
	 */
	public List<DefinitionType> getRuleOrRulegroup()
	{
		// Never returns null. An empty list means the group has no members.
		if (ruleOrRulegroup == null)
		{
			ruleOrRulegroup = new ArrayList<DefinitionType>();
		}
		return this.ruleOrRulegroup;
	}

	/**
	 * Gets the value of the mutex property.
	 */
	public Boolean isMutex()
	{
		// May return null. Unboxing it directly, as in if (isMutex()), throws NullPointerException
		// when the attribute was absent.
		return mutex;
	}

	/**
	 * Sets the value of the mutex property.
	 */
	public void setMutex(Boolean value)
	{
		this.mutex = value;
	}

}
