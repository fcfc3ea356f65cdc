package oracle.rules.rl.engine.rete;

import oracle.rules.rl.engine.LocalVariable;
import oracle.rules.rl.xml.TypeType;

/**
 * Derived class for variables declared within the combination of
 * a pattern and slot explicitly through the when declaration.
 */
class PatternVariable
extends LocalVariable {

    private RLPattern pattern;

    /**
     * Constructor for when variables
     *
     * @param theName variable name
     * @param theRLTypeName class type name
     */
    public PatternVariable(
        String theName,
        TypeType theRLTypeName) {

        super(theName, theRLTypeName);
    }

    /**
     * When book keeping for matching patterns
     *
     * @param p when pattern
     */
    void setPattern(RLPattern p) {
        // Links a when variable to the pattern that declared it so that matching can find its
        // bindings.
        pattern = p;
    }

    /**
     * Get the pattern for the when variable
     *
     * @return RLPattern
     */
    RLPattern getPattern() { return pattern; }
}
