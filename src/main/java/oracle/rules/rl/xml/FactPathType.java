package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A fact path is one first step followed by zero or more further steps, kept in order.
 */
public class FactPathType
    implements Serializable
{

    /**
     * The root of the path, a variable or a class name. Every step after it hangs off this one.
     */
    protected FirstStep firstStep;
    /**
     * Steps are applied in list order, and reordering them changes which association or property
     * is followed.
     */
    protected List<NextStep> nextStep;
    protected int line;
    protected int column;

    /**
     * Gets the value of the firstStep property.
     * 
     * @return
     *     possible object is
     *     {@link FirstStep }
     *     
     */
    public FirstStep getFirstStep() {
        return firstStep;
    }

    /**
     * Sets the value of the firstStep property.
     * 
     * @param value
     *     allowed object is
     *     {@link FirstStep }
     *     
     */
    public void setFirstStep(FirstStep value) {
        this.firstStep = value;
    }

    /**
     * Gets the value of the nextStep property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the nextStep property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNextStep().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link NextStep }
     * 
     * 
     */
    public List<NextStep> getNextStep() {
        // Created lazily, so a path made only of its first step gives an empty list.
        if (nextStep == null) {
            nextStep = new ArrayList<NextStep>();
        }
        return this.nextStep;
    }

    /**
     * Gets the value of the line property.
     * 
     */
    public int getLine() {
        return line;
    }

    /**
     * Sets the value of the line property.
     * 
     */
    public void setLine(int value) {
        this.line = value;
    }

    /**
     * Gets the value of the column property.
     * 
     */
    public int getColumn() {
        return column;
    }

    /**
     * Sets the value of the column property.
     * 
     */
    public void setColumn(int value) {
        this.column = value;
    }


    /**
     * The first step of a fact path: a variable or class name,
     * plus an optional test and binding.
     */
    public static class FirstStep
        implements Serializable
    {

        protected String varOrClassName;
        protected ExprType booleanExp;
        protected String bindVar;

        /**
         * Gets the value of the varOrClassName property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getVarOrClassName() {
            return varOrClassName;
        }

        /**
         * Sets the value of the varOrClassName property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setVarOrClassName(String value) {
            this.varOrClassName = value;
        }

        /**
         * Gets the value of the booleanExp property.
         * 
         * @return
         *     possible object is
         *     {@link ExprType }
         *     
         */
        public ExprType getBooleanExp() {
            return booleanExp;
        }

        /**
         * Sets the value of the booleanExp property.
         * 
         * @param value
         *     allowed object is
         *     {@link ExprType }
         *     
         */
        public void setBooleanExp(ExprType value) {
            this.booleanExp = value;
        }

        /**
         * Gets the value of the bindVar property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getBindVar() {
            return bindVar;
        }

        /**
         * Sets the value of the bindVar property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setBindVar(String value) {
            this.bindVar = value;
        }

    }


    /**
     * A further step of a fact path: an association or property name,
     * plus an optional test and binding.
     */
    public static class NextStep
        implements Serializable
    {

        protected String assoOrPropName;
        protected ExprType booleanExp;
        protected String bindVar;

        /**
         * Gets the value of the assoOrPropName property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getAssoOrPropName() {
            return assoOrPropName;
        }

        /**
         * Sets the value of the assoOrPropName property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setAssoOrPropName(String value) {
            this.assoOrPropName = value;
        }

        /**
         * Gets the value of the booleanExp property.
         * 
         * @return
         *     possible object is
         *     {@link ExprType }
         *     
         */
        public ExprType getBooleanExp() {
            return booleanExp;
        }

        /**
         * Sets the value of the booleanExp property.
         * 
         * @param value
         *     allowed object is
         *     {@link ExprType }
         *     
         */
        public void setBooleanExp(ExprType value) {
            this.booleanExp = value;
        }

        /**
         * Gets the value of the bindVar property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getBindVar() {
            return bindVar;
        }

        /**
         * Sets the value of the bindVar property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setBindVar(String value) {
            this.bindVar = value;
        }

    }

}
