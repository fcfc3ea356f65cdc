package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This definition, similar to a classDef, represents a function (void or not)
 * which as such can't be instantiated.
 */
@SuppressWarnings("serial")
public class FunctionType
    extends DefinitionType
    implements Serializable
{

    protected List<ParameterType> parameter;
    /**
     * A null return type may stand for a void function. The shown code does not set it either way.
     */
    protected TypeType returns;
    protected ActionBlockType block;
    protected boolean constant;
    /**
     * A state flag stored on the definition. It defaults to false.
     */
    protected boolean defStarted;

    /**
     * Gets the value of the parameter property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the parameter property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParameter().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ParameterType }
     */
    public List<ParameterType> getParameter() {
        // Created lazily, so a function with no parameters gives an empty list.
        if(parameter == null)
            parameter = new ArrayList<ParameterType>();
        return parameter;
    }

    /**
     * Gets the value of the returns property.
     * 
     * @return
     *     possible object is
     *     {@link TypeType }
     *     
     */
    public TypeType getReturns() {
        return returns;
    }

    /**
     * Sets the value of the returns property.
     * 
     * @param value
     *     allowed object is
     *     {@link TypeType }
     *     
     */
    public void setReturns(TypeType value) {
        this.returns = value;
    }

    /**
     * Gets the value of the block property.
     * 
     * @return
     *     possible object is
     *     {@link ActionBlockType }
     *     
     */
    public ActionBlockType getBlock() {
        return block;
    }

    /**
     * Sets the value of the block property.
     * 
     * @param value
     *     allowed object is
     *     {@link ActionBlockType }
     *     
     */
    public void setBlock(ActionBlockType value) {
        this.block = value;
    }

    /**
     * indicates whether the function is constant
     *        
     */
    public boolean isConstant() {
        return constant;
    }

    /**
     * Sets the value of the constant property.
     */
    public void setConstant(boolean value) {
        this.constant = value;
    }

    /**
     * indicates whether the definition has already started
     *        
     */
    public boolean isDefStarted() {
        return defStarted;
    }

    /**
     * Sets the value of the defStarted property.
     */
    public void setDefStarted(boolean value) {
        this.defStarted = value;
    }

}
