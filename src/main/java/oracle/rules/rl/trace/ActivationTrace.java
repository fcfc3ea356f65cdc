package oracle.rules.rl.trace;

/**
 * An activation being added to or removed from the agenda.
 */
@SuppressWarnings("serial")
public class ActivationTrace
    extends ActivationData
{

    /**
     * Null until setOperation is called, because the field has no default.
     */
    protected ActivationOperation operation;

    /**
     * Gets the value of the operation property.
     */
    public ActivationOperation getOperation() {
        return operation;
    }

    /**
     * Sets the value of the operation property.
     */
    public void setOperation(ActivationOperation value) {
        this.operation = value;
    }

}
