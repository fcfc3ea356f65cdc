package oracle.rules.rl.trace;

/**
 * What happened to the fact of a {@link FactTrace}.
 */
public enum FactOperation {

    /**
     * Declaration order fixes the ordinals: ASSERT 0, MODIFY 1, RETRACT 2.
     */
    ASSERT,
    MODIFY,
    RETRACT

}
