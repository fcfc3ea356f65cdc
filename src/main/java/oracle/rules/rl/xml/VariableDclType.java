package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * The declaration of a local variable in an action block or at the start of
 * a for loop: a type, a name and an initial value.
 */
@SuppressWarnings("serial")
public class VariableDclType
    implements Serializable
{

    /**
     * The declared type; nothing in this class checks it against the type of init.
     */
    protected TypeType type;
    protected String name;
    /**
     * The engine binds the variable to this value, so the parser always sets it.
     */
    protected ExprType init;
    /**
     * Line and column are 0 unless a source position was set.
     */
    protected int line;
    /**
     * Shares the rule above: 0 stands both for no position and for a real column 0.
     */
    protected int column;

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link TypeType }
     *     
     */
    public TypeType getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link TypeType }
     *     
     */
    public void setType(TypeType value) {
        this.type = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        // Stored as given; nothing here checks that it is a legal identifier or unique in its
        // block.
        this.name = value;
    }

    /**
     * Gets the value of the init property.
     * 
     * @return
     *     possible object is
     *     {@link ExprType }
     *     
     */
    public ExprType getInit() {
        return init;
    }

    /**
     * Sets the value of the init property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExprType }
     *     
     */
    public void setInit(ExprType value) {
        // Stored as given; a null here leaves the declaration with no value for the variable to be
        // bound to.
        this.init = value;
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

}
