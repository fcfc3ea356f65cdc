package oracle.rules.rl.trace;

/**
 * Whether a {@link RulesetStackTrace} records a ruleset being pushed onto or popped off the
 * ruleset stack.
 */
public enum RulesetStackOperation {

    /**
     * Declaration order fixes the ordinals: PUSH is 0 and POP is 1.
     */
    PUSH,
    POP

}
