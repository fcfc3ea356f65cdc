/*
 * Ruleset that remembers which rules asked for their cached condition-element state to be reset.
 * reset then clears either every rule or only those registered, depending on whether activations
 * exist.
 */
package oracle.rules.rl.engine.nre;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.rules.rl.engine.Engine;
import oracle.rules.rl.engine.RLRule;
import oracle.rules.rl.engine.RLRuleset;

class NRRuleset extends RLRuleset {

  /**
   * Created on the first registration, so null means no rule has registered. Registering the same
   * rule twice makes it reset twice.
   */
  private List<NRRule> rulesRequiringReset;

  NRRuleset(String name, Engine engine) {
    super(name, engine);
  }

  void addRuleRequiringReset(NRRule rule) {
    if (rulesRequiringReset == null) {
      rulesRequiringReset = new ArrayList<NRRule>();
    }
    rulesRequiringReset.add(rule);
  }

  void reset(NRE nre) {
    // While activations exist, every rule is reset, whether or not it registered.
    if (nre.activationsExist()) {
      // There are activations: reset every rule's cached CE state

      Iterator<RLRule> rit = rules.values().iterator();
      while (rit.hasNext()) {
        ((NRRule) rit.next()).reset(nre);
      }
    }
    else {

      // No activations: only reset the rules that registered for a reset

      if (rulesRequiringReset != null) {
        int size = rulesRequiringReset.size();
        for (int i = 0; i < size; i++) {
          rulesRequiringReset.get(i).reset(nre);
        }
      }
    }
  }

  Iterator<RLRule> getRulesIterator() {
    return rules.values().iterator();
  }
}
