package oracle.rules.rl;

import java.io.Serializable;
import java.util.Map;

/**
 * A ruleset of a rule session, as returned by {@link RuleSession#getRuleset(String)} and
 * {@link RuleSession#getRulesets()}. Rulesets are serialized with their session.
 */
public interface Ruleset extends Serializable {

    /**
     * Returns the name of the ruleset.
     */
    String getName();

    /**
     * Returns a copy of the map of the rules of the ruleset, by rule name.
     */
    Map<String, Rule> getRules();

    /**
     * Returns the rule of the given name, or null if the ruleset has none.
     */
    Rule getRule(String ruleName);
}
