/*
 * Disjunction CE used only during canonicalization. Evaluating or reevaluating it throws, so ORs
 * must be lifted out before rules run. canonicalize canonicalizes each child and splices the terms
 * of any child that comes back as an OR into this level.
 */
package oracle.rules.rl.engine.nre;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import oracle.rules.rl.exceptions.RLException;

class OrCE extends CE {

  OrCE(NRRule rule) {
    super(rule);
  }

  List<FactTuple> evaluate(NRECtx nreCtx, List<FactTuple> input) throws RLException {
    return evaluate(nreCtx, input, false);
  }


  /**
   * The reevaluate flag is ignored; both entry points end in this RuntimeException.
   */
  List<FactTuple> evaluate(NRECtx nreCtx, List<FactTuple> input, boolean reevaluate) throws RLException {
    // OrCEs must never be evaluated
    throw new RuntimeException("Attempt to evaluate an OrCE");
  }


  List<FactTuple> reevaluate(Fact changedFact, BitSet counterDelta, NRECtx nreCtx, List<FactTuple> input, SpecialCaseTuples specialCaseTuples) throws RLException {
 
    return evaluate(nreCtx, input, true);
  }



  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }


  /**
   * Keeps no per-engine state, so nothing needs reserving after a clone.
   */
  void completeClone(NRE nre) {}


  CE canonicalize(NRE nre) throws CloneNotSupportedException, RLException {
    // 1) Canonicalize all nested CEs
    // 2) Promote nested ORs

    List oldCEs = ces;
    // Builds a new list instead of editing in place, so the loop over the old children is
    // unaffected. Example: or(A, or(B, C)) becomes or(A, B, C).
    ces = new ArrayList(oldCEs.size());

    for (int i = 0; i < oldCEs.size(); i++) {
      CE nested = (CE)oldCEs.get(i);

      // When the child comes back as an OR, its terms are copied up one level instead of the child
      // itself.
      nested = nested.canonicalize(nre);
      // Now see if the result is an OR

      if (nested instanceof OrCE) {
        // Copy the terms to our level
        Iterator it = nested.getCEs().iterator();
        while (it.hasNext()) {
          ces.add((CE)it.next());
        }
      }
      else {
        ces.add(nested);
      }
    }

    return this;
  }
}
