package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the actual argument expressions of a call, plus an optional Java signature for resolving
 * it.
 */
public class Arguments
    implements Serializable
{

    protected List<ExprType> arg;
    /**
     * Stays null unless set, so callers must check it before reading the signature.
     */
    protected Arguments.JavaMethod javaMethod;

    /**
     * Gets the value of the arg property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the arg property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArg().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ExprType }
     * 
     * 
     */
    public List<ExprType> getArg() {
        // Created lazily, so a call with no arguments yields an empty list, not null.
        if (arg == null) {
            arg = new ArrayList<ExprType>();
        }
        return this.arg;
    }

    /**
     * Gets the value of the javaMethod property.
     * 
     * @return
     *     possible object is
     *     {@link Arguments.JavaMethod }
     *     
     */
    public Arguments.JavaMethod getJavaMethod() {
        return javaMethod;
    }

    /**
     * Sets the value of the javaMethod property.
     * 
     * @param value
     *     allowed object is
     *     {@link Arguments.JavaMethod }
     *     
     */
    public void setJavaMethod(Arguments.JavaMethod value) {
        this.javaMethod = value;
    }


    /**
     * Java signature.
     */
    public static class JavaMethod
        implements Serializable
    {

        /**
         * The declaring class of the Java method. It is kept as a name string and not resolved
         * here.
         */
        protected String className;
        /**
         * Formal parameter types in declaration order. Their positions are meant to line up with
         * the entries of arg.
         */
        protected List<TypeType> formalTypes;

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
         * Gets the value of the formalTypes property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside this object.
         * This is why there is not a <CODE>set</CODE> method for the formalTypes property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getFormalTypes().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link TypeType }
         * 
         * 
         */
        public List<TypeType> getFormalTypes() {
            // Created lazily, so a method with no parameters yields an empty list and never null.
            if (formalTypes == null) {
                formalTypes = new ArrayList<TypeType>();
            }
            return this.formalTypes;
        }

    }

}
