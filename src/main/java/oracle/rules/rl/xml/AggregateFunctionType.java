package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * Names the class that implements an aggregate and the expression it is applied to.
 */
public class AggregateFunctionType
    implements Serializable
{

    protected String className;
    protected ExprType expression;
    /**
     * Defaults to false, as a primitive boolean is never null. It only marks whether className
     * names a Java class.
     */
    protected boolean javaClass;

    /**
     * Gets the value of the className property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the value of the className property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassName(String value) {
        this.className = value;
    }

    /**
     * Gets the value of the expression property.
     * 
     * @return
     *     possible object is
     *     {@link ExprType }
     *     
     */
    public ExprType getExpression() {
        return expression;
    }

    /**
     * Sets the value of the expression property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExprType }
     *     
     */
    public void setExpression(ExprType value) {
        this.expression = value;
    }

    /**
     * Gets the value of the javaClass property.
     * 
     */
    public boolean isJavaClass() {
        return javaClass;
    }

    /**
     * Sets the value of the javaClass property.
     * 
     */
    public void setJavaClass(boolean value) {
        this.javaClass = value;
    }
}
