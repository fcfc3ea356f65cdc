package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for RulesetType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType name="RulesetType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://xmlns.oracle.com/rules/rl}DefinitionType">
 *       &lt;choice maxOccurs="unbounded" minOccurs="0">
 *         &lt;element name="rule" type="{http://xmlns.oracle.com/rules/rl}RuleType"/>
 *         &lt;element name="classDef" type="{http://xmlns.oracle.com/rules/rl}ClassDefType"/>
 *         &lt;element name="function" type="{http://xmlns.oracle.com/rules/rl}FunctionType"/>
 *         &lt;element name="variable" type="{http://xmlns.oracle.com/rules/rl}GlobalDclType"/>
 *         &lt;element name="import" type="{http://xmlns.oracle.com/rules/rl}ImportType"/>
 *         &lt;element name="include" type="{http://xmlns.oracle.com/rules/rl}IncludeType"/>
 *       &lt;/choice>
 *       &lt;attribute name="source" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class RulesetType
		extends DefinitionType
		implements Serializable
{

	/**
	 * Typed only as Serializable, so the compiler accepts any serializable object. Readers must
	 * check each entry's actual class against the six schema alternatives.
	 */
	protected List<Serializable> ruleOrClassDefOrFunction;
	protected String source;

	/**
	 * Gets the value of the ruleOrClassDefOrFunction property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the ruleOrClassDefOrFunction property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getRuleOrClassDefOrFunction().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Serializable }{@link ClassDefType }{@link GlobalDclType }{@link ImportType }{@link IncludeType }{@link FunctionType }{@link RuleType }
	 */
	public List<Serializable> getRuleOrClassDefOrFunction()
	{
		// Never returns null. The list preserves declaration order, which can matter when imports
		// precede their uses.
		if (ruleOrClassDefOrFunction == null)
		{
			ruleOrClassDefOrFunction = new ArrayList<Serializable>();
		}
		return this.ruleOrClassDefOrFunction;
	}

	/**
	 * Gets the value of the source property.
	 */
	public String getSource()
	{
		return source;
	}

	/**
	 * Sets the value of the source property.
	 */
	public void setSource(String value)
	{
		this.source = value;
	}

}
