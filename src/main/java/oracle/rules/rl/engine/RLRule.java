/*
 * An abstract rule that stores only its name, ruleset, group and mutex peers. Priority,
 * activation, auto-focus, loop and effective-date settings are read and written through the
 * ruleset's engine, with this rule as the key. Each of these calls first checks that the ruleset
 * still holds a rule under this name, so calls on a removed rule throw. The rulegroup tree keeps
 * mutex peers in step on both sides, and subclasses act on them in mutuallyExclude.
 */
package oracle.rules.rl.engine;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import oracle.rules.rl.Rule;
import oracle.rules.rl.Ruleset;
import oracle.rules.rl.engine.shrt.Activation;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.exceptions.RLException;

public abstract class RLRule implements Rule {
  private String name;
  private RLRuleset ruleset;
  private RLRulegroup group;
/**
 * The rules this one excludes. It stays null until the first peer is added, and excludesOtherRules
 * reports exactly that non-null state.
 */
protected Set<RLRule> mutexRules;
  

  protected RLRule(String name, RLRuleset ruleset, RLRulegroup group) {
    this.name = name;
    this.ruleset = ruleset;
    this.group = group;
  }

  public String getName() {
    return name;
  }

  public Ruleset getRuleset() {
      return ruleset;
  }

  /**
   * Every engine-backed accessor follows this pattern: the existence check, then a single engine
   * call that passes this rule.
   */
  public int getPriority() throws RLException {
    checkRuleExistence();
    return ruleset.getEngine().getPriority(this);
  }

  public boolean isAutoFocus() throws RLException {
    checkRuleExistence();
    return ruleset.getEngine().isAutoFocus(this);
  }

  public boolean isLoop() throws RLException {
    checkRuleExistence();
    return ruleset.getEngine().isLoop(this);
  }

  // Boolean value indicating whether it is currently enabled or disabled.
  public boolean isActive() throws RLException {
    checkRuleExistence();
    return ruleset.getEngine().isActive(this);
  }

  public void setActive(boolean activeValue) throws RLException {
    checkRuleExistence();
    ruleset.getEngine().setActive(this, activeValue);
  }

  public Calendar getEffectiveStartDate() throws RLException {
    checkRuleExistence();
    return ruleset.getEngine().getEffectiveStartDate(this);
  }
  
  public void setEffectiveStartDate( Calendar startDate ) throws RLException {
    checkRuleExistence();
    ruleset.getEngine().setEffectiveStartDate(this, startDate);
  }

  public Calendar getEffectiveEndDate() throws RLException {
    checkRuleExistence();
    return ruleset.getEngine().getEffectiveEndDate(this);
  }
  
  public void setEffectiveEndDate( Calendar endDate ) throws RLException {
    checkRuleExistence();
    ruleset.getEngine().setEffectiveEndDate(this, endDate);
  }

  public int getEffectiveDateForm() throws RLException {
    checkRuleExistence();
    return ruleset.getEngine().getEffectiveDateForm(this);
  }

  public void setEffectiveDateForm(int effectiveDateForm) throws RLException {
    checkRuleExistence();
    ruleset.getEngine().setEffectiveDateForm(this, effectiveDateForm);
  }

  public abstract void mutuallyExclude(Activation rule, RT rt) throws RLException ;

  public RLRulegroup getRulegroup() {
		return group;
	}
  
	/**
	 * The lookup is by name only, so a different rule registered under the same name also passes.
	 * When the name is absent, the engine's exception factory supplies the exception that is
	 * thrown.
	 */
	private void checkRuleExistence() throws RLException {
		if ( ruleset.ruleExists(name) )
			return;
		throw ruleset.getEngine().getExceptionFactory().createNullPointerException();
	}

	/**
	 * Does nothing unless mutex is true. Otherwise it links or unlinks both sides: adding R where
	 * A is a member puts R in A's set and A in R's set.
	 */
	void updateMutexMembership(RLRule rule, boolean mutex, boolean addition) {
		if ( mutex ) {
			if ( addition ) {
				addMutexRule(rule);
				rule.addMutexRule(this);
			}
			else {
				removeMutexRule(rule);
				rule.removeMutexRule(this);
			}
		}
	}

	protected void addMutexRule( RLRule rule ) {
		if ( mutexRules == null )
			mutexRules = new HashSet<RLRule>();
		mutexRules.add(rule);
	}
	
	
	/**
	 * Removing the last peer leaves an empty set rather than null, so excludesOtherRules still
	 * returns true afterwards.
	 */
	protected void removeMutexRule( RLRule rule ) {
		mutexRules.remove(rule);
	}
	
	public boolean excludesOtherRules() {
		return mutexRules != null;
	}
}
