/*
 * Holds a named ruleset's rules and rulegroups in insertion order and points back to its engine.
 * Reading, checking, adding and removing rules is synchronized on the ruleset, and adding or
 * removing a rule also updates the mutex links in its rulegroup. The engine field is transient, so
 * after deserialization it is null until setEngine is called.
 */
package oracle.rules.rl.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.rules.rl.Rule;
import oracle.rules.rl.Ruleset;

/**
 * Ruleset
 */
public class RLRuleset implements Ruleset {

  private transient Engine engine;
  private String name;
  protected LinkedHashMap<String, RLRule> rules;
  private LinkedHashMap<String, RLRulegroup> groups;

  public RLRuleset(String name, Engine engine) {
    this.engine = engine;
    this.name = name;
    this.rules = new LinkedHashMap<String, RLRule>();
    this.groups = new LinkedHashMap<String, RLRulegroup>();
  }

  public String getName() {
      return name;
  }

  public synchronized Map<String, Rule> getRules() {
    // Returns a shallow copy, so callers can iterate over it without holding the lock while still
    // sharing the rule objects themselves.
    return (LinkedHashMap<String, Rule>) rules.clone();
  }

  /**
   * Get the rule by name.
   */
  public synchronized Rule getRule(String ruleName) {
    return (Rule) rules.get(ruleName);
  }

	synchronized boolean ruleExists(String name) {
		return rules.containsKey(name);
	}

	public synchronized void addRule(RLRule rule, RLRulegroup group) {
  	rules.put(rule.getName(), rule);
  	if ( group != null )
  		group.addRule(rule);
  }

  /**
	 * Removes rule of given name from Ruleset
	 */
	public synchronized void removeRule(String name) {
		// The group comes from the removed rule itself, so no lookup in groups is needed. An
		// unknown name does nothing.
		RLRule rule = rules.remove(name);
		if ( rule != null ) {
			RLRulegroup group = rule.getRulegroup();
			if ( group != null )
				group.removeRule(rule);
		}
	}

  void addRulegroup( RLRulegroup rulegroup ) {
  	groups.put(rulegroup.getName(), rulegroup);

  }

  public Engine getEngine () {
      return engine;
  }

  void setEngine(Engine engine) {
      this.engine = engine;
  }

}
