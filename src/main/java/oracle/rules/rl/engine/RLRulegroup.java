/*
 * Builds a tree of named rule groups in which each group's mutex flag decides which rules exclude
 * each other. Adding a rule links it with the rules of this group and its descendants when this
 * group is mutex. The walk then climbs through each ancestor, applying that ancestor's own flag to
 * its rules and its other subtrees. Removal follows the same path but unlinks.
 */
package oracle.rules.rl.engine;

import java.io.Serializable;
import java.util.LinkedHashMap;

import oracle.rules.rl.Rule;

/**
 * Rulegroup
 */
public class RLRulegroup implements Serializable {

  private String name;
  private boolean mutex;
  private RLRulegroup parent;
  private LinkedHashMap<String, RLRule> rules;
  private LinkedHashMap<String, RLRulegroup> childGroups;

  RLRulegroup(String name, boolean mutex, RLRulegroup parent) {
    this.name = name;
    this.mutex = mutex;
    this.parent = parent;
    this.rules = new LinkedHashMap<String, RLRule>();
    this.childGroups = new LinkedHashMap<String, RLRulegroup>();
    // A child registers itself with its parent here, so constructing it places it in the tree. A
    // later child with the same name replaces the earlier one in the parent's map.
    if ( parent != null )
      parent.childGroups.put(name, this);
  }

  /**
   * Get name of rulegroup
   */
  public String getName() {
    return this.name;
  }

  public boolean isMutex() {
 	return mutex;
 }

  /**
   * Links are made before the rule is stored, and in removeRule the rule is dropped before
   * unlinking. In both cases the rule never meets itself among this group's rules.
   */
  public void addRule(RLRule rule) {
		updateAndTraverseDown(rule, mutex, true, null);
		if ( parent != null )
			parent.traverseUp(rule, true, this);
		rules.put(rule.getName(), rule);
		
	}

  public void removeRule(RLRule rule) {
    rules.remove(rule.getName());
		updateAndTraverseDown(rule, mutex, false, null);
		if ( parent != null )
			parent.traverseUp(rule, false, this);
  }

  void updateAndTraverseDown(RLRule rule, boolean mutex, boolean addition, RLRulegroup child) {
		for ( RLRule r : rules.values() )
			r.updateMutexMembership(rule, mutex, addition);
		for ( RLRulegroup c : childGroups.values() ) {
  			// Skips the child the upward walk came from, so that subtree is not processed again
  			// with this group's flag.
  			if ( c != child )
  				c.updateAndTraverseDown(rule, mutex, addition, null);
  		}
	}


	void traverseUp(RLRule rule, boolean addition, RLRulegroup child) {
		updateAndTraverseDown(rule, mutex, addition, child);
		if ( parent != null )
			parent.traverseUp(rule, addition, this);
			
	}

 public Rule getRule(String name) {
  return (Rule)rules.get(name);
 }
}
