package oracle.rules.rl.trace;

/**
 * A fact being asserted, modified or retracted: its id, its fact type and a snapshot of the object.
 */
@SuppressWarnings("serial")
public class FactTrace
    extends TraceEntry
{

    /**
     * A primitive int, so an unset fact id reads as 0. PropertyValue holds fact ids as a nullable
     * Integer instead.
     */
    protected int factId;
    /**
     * The declared fact type, which may be a superclass of the object's own class.
     */
    protected String factType;
    /**
     * A snapshot of the object's class and properties. Its objectType may differ from factType
     * when the declared type is a superclass.
     */
    protected BeanObject factObject;
    /**
     * Null until set. None of these fields is checked against the others.
     */
    protected FactOperation operation;

    /**
     * Gets the value of the factId property.
     */
    public int getFactId() {
        return factId;
    }

    /**
     * Sets the value of the factId property.
     */
    public void setFactId(int value) {
        this.factId = value;
    }

    /**
     * Gets the value of the factType property.
     */
    public String getFactType() {
        return factType;
    }

    /**
     * Sets the value of the factType property.
     */
    public void setFactType(String value) {
        this.factType = value;
    }

    /**
     * Gets the value of the factObject property.
     */
    public BeanObject getFactObject() {
        return factObject;
    }

    /**
     * Sets the value of the factObject property.
     */
    public void setFactObject(BeanObject value) {
        this.factObject = value;
    }

    /**
     * Gets the value of the operation property.
     */
    public FactOperation getOperation() {
        return operation;
    }

    /**
     * Sets the value of the operation property.
     */
    public void setOperation(FactOperation value) {
        this.operation = value;
    }

}
