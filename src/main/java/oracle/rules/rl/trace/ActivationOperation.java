package oracle.rules.rl.trace;

/**
 * Whether an {@link ActivationTrace} records an activation being added to or removed from the
 * agenda.
 */
public enum ActivationOperation {

    /**
     * Declaration order fixes the ordinals: ADD is 0 and REMOVE is 1.
     */
    ADD,
    REMOVE

}
