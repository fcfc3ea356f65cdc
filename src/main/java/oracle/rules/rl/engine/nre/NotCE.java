/*
 * Negated condition element: for each incoming partial tuple it matches its own signature patterns
 * and nested CEs against a copy, and passes the tuple on only when nothing matches. Its per-engine
 * state is a map from tuple to whether that tuple passed last time, kept in an NRE node-data slot
 * reserved by index. The map decides which re-passing tuples go on the no-reactivate list during
 * reevaluate; cleanCachedResultsFor trims it and reset clears it. canonicalize pushes the not
 * through an OR body, producing an AND of nots.
 */
package oracle.rules.rl.engine.nre;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rules.rl.exceptions.RLException;

class NotCE extends CE {

  /**
   * Lives in NRE node data rather than on the CE, so each engine keeps its own copy. TRUE means
   * the key tuple passed last time; FALSE means it was blocked.
   */
  static class NotData implements Serializable {
    private Map<FactTuple, Boolean> previous;
  }

  /**
   * Index of this CE's slot in the NRE node data, reserved in the constructor and again in
   * completeClone.
   */
  private int dataIndex;


  NotCE(NRRule rule, NRE nre) {
    super(rule);

    // Flags the rule for CE reset, because this CE keeps per-engine state that reset clears.
    rule.setMustResetCEs();
    dataIndex = nre.reserveNodeData();
    // Creates the NotData up front so it already exists when reset runs.
    getNotData(nre);
  }



  List<FactTuple> evaluate(NRECtx nreCtx, List<FactTuple> input) throws RLException {
    return evaluate(nreCtx, input, null);
  }


  /**
   * specialCaseTuples is null on plain evaluation. Only reevaluate passes one, so the
   * no-reactivate and removed lists fill only during reevaluation.
   */
  private List<FactTuple> evaluate(NRECtx nreCtx, List<FactTuple> input, SpecialCaseTuples specialCaseTuples) 
                                  throws RLException {

    List<FactTuple> output = new ArrayList<FactTuple>();

    NRE nre = (NRE)nreCtx.getRT();

    int inputCount = input.size();

    for (int i = 0; i < inputCount; i++) {
      FactTuple tuple = input.get(i);
      // The later CEs of the rule fill the tuple's other slots in place, so the map and the
      // no-reactivate list keep a copy.
      FactTuple key = (FactTuple)tuple.clone();

      // The nested evaluation writes facts into the tuple, so it works on a copy and the original
      // stays usable as an output.
      FactTuple copy = (FactTuple)tuple.clone();
      List<FactTuple> result = evaluateNotCE(nreCtx, copy);

      Map<FactTuple, Boolean> previous = getPrevious((NRE)nreCtx.getRT());

      if (result.isEmpty()) {
        Boolean previousMatched = previous.get(key);
        // Example: a tuple that passed before (TRUE) and passes again outside a modify goes on the
        // no-reactivate list, and its entry stays TRUE. On a modify, or when the tuple is new or
        // was blocked before, the entry becomes TRUE. In every case the tuple is output.
        if (previousMatched != null && previousMatched.booleanValue() && !nreCtx.isModify()) {
          if (specialCaseTuples != null) {
            specialCaseTuples.addToNoReactivateList(key);
          }
        }
        else {
          previous.put(key, Boolean.TRUE);
        }

        // Nothing matched the negated CEs, so the tuple passes
        output.add(tuple);
      }
      else {
        // Any match blocks the tuple: it is marked FALSE, and activations built from this partial
        // tuple are removed.
        previous.put(key, Boolean.FALSE);
        rule.removeActivationsForPartialTuple(tuple, nre);
        if (specialCaseTuples != null) {
          specialCaseTuples.addToRemovedList(tuple);
        }
      }

    }
        
    return output;
  }



  /**
   * Returns the matches of the negated part. Fact combinations for the signature range
   * sigStart..sigEnd are enumerated first, then the list runs through each nested CE in order. A
   * non-empty result means the not fails.
   */
  List<FactTuple> evaluateNotCE(NRECtx nreCtx, FactTuple factTuple) throws RLException {

    List<FactTuple> output = new ArrayList<FactTuple>();

    // Runs the signature step when the range is non-empty or when there are no nested CEs.
    // Example: with sigStart 2, sigEnd 1 and no CEs, evaluateTuples hits its base case at once and
    // only runs the tests on the incoming tuple.
    if (sigStart <= sigEnd || ces.size() == 0) {
      nreCtx.setFactTuple(factTuple);
      evaluateTuples(nreCtx, factTuple, rule.getSignature(), sigStart, sigEnd, output);
      // Cleared so later work does not see this tuple through the context.
      nreCtx.setFactTuple(null);
    }

    if (ces.size() > 0) {
      if (output.isEmpty()) {
        // Include one facttuple to enable binds to extract something out of the signature
        // in the nested CEs
        output.add(factTuple);
      }

      int cesCount = ces.size();
      for (int i = 0; i < cesCount; i++) {
        output = ces.get(i).evaluate(nreCtx, output);
      }
    }

    return output;
  }



  /**
   * Recursive cross product. Each level puts every fact from the rule's list for startIndex into
   * that position and recurses. Past endIndex the tests run, and a clone is kept because later
   * iterations overwrite the same tuple. Example: range 0..1 with 2 and 3 facts tests 6 tuples.
   */
  void evaluateTuples(NRECtx nreCtx, FactTuple factTuple, List<RLPattern> patterns, int startIndex, 
                      int endIndex, List<FactTuple> output) throws RLException {

    if (startIndex > endIndex) {
      if (evaluateTests(nreCtx)) {
        output.add((FactTuple)factTuple.clone());
      }
    }
    else {
      NRE nre = (NRE)nreCtx.getRT();
      nre.getWorkingMemory();

      RLPattern pattern = patterns.get(startIndex);

      // An empty fact list at any level yields no output from that branch.
      List<Fact> facts = rule.getFactList(startIndex, nreCtx.getRT());

      int factsCount = facts.size();
      for (int i = 0; i < factsCount; i++) {
        Fact fact = facts.get(i);

        factTuple.setFact(startIndex, fact);
        evaluateTuples(nreCtx, factTuple, patterns, startIndex + 1, endIndex, output);
      }
    }

  }



  /**
   * changedFact and counterDelta are ignored; reevaluation repeats the full evaluation, passing
   * specialCaseTuples along.
   */
  List<FactTuple> reevaluate(Fact changedFact, BitSet counterDelta, NRECtx nreCtx, List<FactTuple> input, SpecialCaseTuples specialCaseTuples) throws RLException { 
 
    return evaluate(nreCtx, input, specialCaseTuples);
  }


  void reset(NRE nre) {
    // Forget the previous results of this not

    getPrevious(nre).clear();
    resetNestedCEs(nre);
  }


  /**
   * After the base cleanup, drops every map key that starts with a deleted tuple, so results
   * cached for extensions of removed partial tuples don't linger. Keys are collected first and
   * removed afterwards, so the key set is not modified while it is being iterated.
   */
  void cleanCachedResultsFor(List<FactTuple> deleted, NRE nre) { 

    super.cleanCachedResultsFor(deleted, nre);

    Map<FactTuple, Boolean> previous = getPrevious(nre);
    List<FactTuple> toRemove = new ArrayList<FactTuple>();

    Set<FactTuple> facts = previous.keySet();
    // The cost is the number of deleted tuples times the map size.
    if (deleted.size() > 0 && facts.size() > 0) {
      Iterator<FactTuple> dit = deleted.iterator();
      while (dit.hasNext()) {
        FactTuple ft = dit.next();
        Iterator<FactTuple> fit = facts.iterator();

        while (fit.hasNext()) {
          FactTuple key = fit.next();
          if (key.startsWith(ft)) {
            toRemove.add(key);
          }
        }
      }

      int size = toRemove.size();
      for (int i = 0; i < size; i++) {
        previous.remove(toRemove.get(i));
      }
    }
  }


  /**
   * Created on first use; later calls on the same engine return the same object.
   */
  private NotData getNotData(NRE nre) {
    NotData notData = (NotData)nre.getNodeData(dataIndex);
    if (notData == null) {
      notData = new NotData();
      nre.putNodeData(dataIndex, notData);
    }

    return notData;
  }

  private Map<FactTuple, Boolean> getPrevious(NRE nre) {
    NotData notData = getNotData(nre);
    if (notData.previous == null) {
      notData.previous = new HashMap<FactTuple, Boolean>();
    }
    return notData.previous;
  }



  // Everything below is cloning and canonicalizing support


  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }



  /**
   * After super.clone the copy shares the original's dataIndex, so reserving a new index gives it
   * its own map.
   */
  void completeClone(NRE nre) {
    dataIndex = nre.reserveNodeData();

    // Initialize the cache so that on reset it is cleared
    getNotData(nre);
  }

  

  /**
   * The body is wrapped in an AND and canonicalized. If that yields an OR of T1..Tn, the result is
   * AND(not T1, ..., not Tn); otherwise the body is replaced by the single canonical CE. Example:
   * not(or(X,Y)) becomes and(not X, not Y).
   */
  CE canonicalize(NRE nre) throws CloneNotSupportedException, RLException {
    // 1 Apply a NOT node to each sub clause
    // 2 Promote nested OR nodes

    if (ces.size() == 0) {
      return this;
    }

    AndCE ceHolder = new AndCE(rule);
    ceHolder.getCEs().addAll(ces);

    CE canonical = ceHolder.canonicalize(nre);

    if (canonical instanceof OrCE) {
      OrCE orCE = (OrCE)canonical;

      // Now build up a new and with a not for each term

      AndCE andCE = new AndCE(rule);
      List<CE> terms = orCE.ces;
      Iterator tit = terms.iterator();
      while (tit.hasNext()) { 
        CE term = (CE)tit.next();
        // Each new NotCE reserves its own node-data slot and flags the rule for reset.
        NotCE notCE = new NotCE(rule, nre);
        notCE.ces.add(term);
        andCE.ces.add(notCE);
      }

      return andCE;
    }

    ces.clear();
    ces.add(canonical);

    return this;
  }
  
}
