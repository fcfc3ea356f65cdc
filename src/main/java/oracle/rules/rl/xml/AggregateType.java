package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An aggregate pairs one pattern with any number of function and result-variable specs.
 */
public class AggregateType
    implements Serializable
{

    protected ExprType pattern;
    protected List<AggregateSpecType> specs;
    /**
     * Defaults to 0 when never set. It is stored and returned as given, with no range check.
     */
    protected int foldCount;

    /**
     * Gets the value of the pattern property.
     * 
     * @return
     *     possible object is
     *     {@link ExprType }
     *     
     */
    public ExprType getPattern() {
        return pattern;
    }

    /**
     * Sets the value of the pattern property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExprType }
     *     
     */
    public void setPattern(ExprType value) {
        this.pattern = value;
    }

    /**
     * Gets the value of the specs property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the specs property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSpecs().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AggregateSpecType }
     * 
     * 
     */
    public List<AggregateSpecType> getSpecs() {
        // Created lazily so an aggregate with no specs reads as an empty list, never null.
        if (specs == null) {
            specs = new ArrayList<AggregateSpecType>();
        }
        return this.specs;
    }

    /**
     * Gets the value of the foldCount property.
     * 
     */
    public int getFoldCount() {
        return foldCount;
    }

    /**
     * Sets the value of the foldCount property.
     * 
     */
    public void setFoldCount(int value) {
        this.foldCount = value;
    }
}
