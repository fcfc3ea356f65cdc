package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * Pairs an aggregate function with the variable that receives its result.
 */
public class AggregateSpecType
    implements Serializable
{

    protected AggregateFunctionType function;
    protected VarType var;

    /**
     * Gets the value of the function property.
     * 
     * @return
     *     possible object is
     *     {@link AggregateFunctionType }
     *     
     */
    public AggregateFunctionType getFunction() {
        return function;
    }

    /**
     * Sets the value of the function property.
     * 
     * @param value
     *     allowed object is
     *     {@link AggregateFunctionType }
     *     
     */
    public void setFunction(AggregateFunctionType value) {
        this.function = value;
    }

    /**
     * Gets the value of the var property.
     * 
     * @return
     *     possible object is
     *     {@link VarType }
     *     
     */
    public VarType getVar() {
        return var;
    }

    /**
     * Sets the value of the var property.
     * 
     * @param value
     *     allowed object is
     *     {@link VarType }
     *     
     */
    public void setVar(VarType value) {
        this.var = value;
    }
}
