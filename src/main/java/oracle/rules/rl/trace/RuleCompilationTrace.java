package oracle.rules.rl.trace;

/**
 * A rule being compiled into the engine, with the engine's description of the compilation (empty
 * where the engine gives none).
 */
@SuppressWarnings("serial")
public class RuleCompilationTrace
    extends TraceEntry
{

    /**
     * Null until set.
     */
    protected String ruleName;
    /**
     * Empty rather than null when the engine gives no description. It is null only if it was never
     * set.
     */
    protected String compilation;

    /**
     * Gets the value of the ruleName property.
     */
    public String getRuleName() {
        return ruleName;
    }

    /**
     * Sets the value of the ruleName property.
     */
    public void setRuleName(String value) {
        this.ruleName = value;
    }

    /**
     * Gets the value of the compilation property.
     */
    public String getCompilation() {
        return compilation;
    }

    /**
     * Sets the value of the compilation property.
     */
    public void setCompilation(String value) {
        this.compilation = value;
    }

}
