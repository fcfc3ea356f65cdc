package oracle.rules.rl.engine.rete;

import java.util.Iterator;

import oracle.rules.rl.engine.RLRule;
import oracle.rules.rl.engine.RLRulegroup;
import oracle.rules.rl.engine.RLRuleset;
import oracle.rules.rl.engine.rete.jess.Defrule;
import oracle.rules.rl.engine.rete.jess.Rete;
import oracle.rules.rl.engine.rete.jess.Token;
import oracle.rules.rl.engine.shrt.Activation;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.exceptions.RLException;

/**
 * Derived class that holds the defrule implementation
 */
public class ReteRLRule extends RLRule {
    private Defrule defrule;
    
    ReteRLRule(String name, RLRuleset ruleset, RLRulegroup rulegroup) {
        super(name, ruleset, rulegroup);
    }
    
    /**
     * Stores the defrule for this rule.
     *
     * @param defrule Jess Defrule
     */
    void setDefrule(Defrule defrule) {this.defrule = defrule;}
    
    /**
     * Returns the Defrule object for this rule.
     */
    public Defrule getDefrule() {return defrule;}
    
    /**
     * Apply the mutual exclusion constraint of the activation's token
     * to each mutex rule.
     */
    public void mutuallyExclude(Activation act, RT theRete) throws RLException {
        Rete rete = (Rete) theRete;
        Token t = ((oracle.rules.rl.engine.rete.jess.Activation) act).getToken();
        // Having no mutex rules does nothing. Every mutex must be a ReteRLRule whose defrule is
        // set, or this throws.
        if (mutexRules != null) {
            Iterator mutexes = mutexRules.iterator();
            while (mutexes.hasNext()) {
                RLRule mutex = (RLRule) mutexes.next();
                ((ReteRLRule) mutex).getDefrule().mutuallyExclude(t, rete);
            }
        }
    }
}
