package oracle.rules.rl.trace;

/**
 * A rule firing. Firings are numbered from 1 within a trace.
 */
@SuppressWarnings("serial")
public class RuleTrace
    extends ActivationData
{

    /**
     * A primitive int, so 0 means unset, because real firings start at 1.
     */
    protected int sequenceNumber;

    /**
     * Gets the value of the sequenceNumber property.
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Sets the value of the sequenceNumber property.
     */
    public void setSequenceNumber(int value) {
        this.sequenceNumber = value;
    }

}
