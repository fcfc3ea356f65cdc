package oracle.rules.rl;

/**
 * Selects objects, such as the facts returned by
 * {@link RuleSession#getFactObjects(ObjectFilter)}.
 */
public interface ObjectFilter {

    /**
     * @param object an object, possibly null
     * @return true if the object is selected
     */
    boolean accept(Object object);

    /**
     * Called to drop any state kept between calls of accept.
     */
    void reset();
}
