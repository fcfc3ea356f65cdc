package oracle.rules.rl;

/**
 * An aggregate function of the rule language, such as count or sum, computed incrementally over
 * the facts that match the aggregated pattern.
 * <p>
 * Besides these methods an implementation is a public class with a public no-argument
 * constructor and one public method <code>add</code> and one public method <code>remove</code>,
 * each with a single parameter: the engine calls <code>add</code> with the value of the
 * aggregated expression for each fact that enters the set and <code>remove</code> with the same
 * value when the fact leaves it. The parameter type of <code>add</code> is the type the engine
 * converts the value to (Object takes any value).
 */
public interface IncrementalAggregate {

    /**
     * Resets the aggregate to the empty set.
     */
    void initialize();

    /**
     * Returns the aggregate of the values added and not removed since the last initialize.
     */
    Object getResult();

    /**
     * Tells whether the aggregate has a result; the aggregate condition does not match when it
     * has none, e.g. the average of an empty set.
     */
    boolean isValid();
}
