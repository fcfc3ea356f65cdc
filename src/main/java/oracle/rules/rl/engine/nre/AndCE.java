/*
 * Matches a conjunction of conditions for one rule. For each incoming tuple, evaluate fills the
 * signature positions sigStart..sigEnd with every candidate fact, keeps the combinations that pass
 * evaluateTests, and then passes the surviving tuples through each child CE in order. reevaluate
 * does the same for one changed fact: positions flagged in parts take that fact, and tuples that
 * fail their tests have their activations removed. canonicalize rewrites an AND that contains OR
 * children into an OR of ANDs.
 */
package oracle.rules.rl.engine.nre;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import oracle.rules.rl.exceptions.RLException;

class AndCE extends CE {

  AndCE( NRRule rule )
  {
    super(rule);
  }

  List<FactTuple> evaluate(NRECtx ctx, List<FactTuple> prevTuples)
    throws RLException
  {
    List<FactTuple> result = null;

    // Own positions are matched when the signature range is non-empty; with no children, an empty
    // range still yields one test-checked clone per incoming tuple.
    if ( sigStart <= sigEnd || ces.size() == 0 )
    {
      result = new ArrayList<FactTuple>();

      for ( int i=0, n=prevTuples.size() ; i<n ; i++ )
      {
        FactTuple prevTuple = prevTuples.get(i);
        // The context holds the tuple being extended so that evaluateTests sees it; it is reset to
        // null once every tuple is done.
        ctx.setFactTuple(prevTuple);
        evaluateTuples(ctx, prevTuple, rule.getSignature(), sigStart, sigEnd, result);
      }

      ctx.setFactTuple(null);
    }

    if ( ces.size() > 0 )
    {
      if ( result == null )
      {
        result = prevTuples;
      }

      for ( int i=0, n=ces.size() ; i<n ; i++ )
      {
        CE ce = ces.get(i);
        // Each child receives the previous child's output, and an empty result ends the chain
        // early because later children cannot add tuples.
        result = ce.evaluate(ctx, result);
        if ( result.isEmpty() )
          break;
      }
    }

    return result;
  }

  /**
   * Recurses one position at a time, overwriting prevTuple in place. For example, with positions
   * 0..1 holding 2 and 3 candidate facts, 6 combinations reach the tests.
   */
  void evaluateTuples(
    NRECtx        ctx,
    FactTuple     prevTuple,
    List<RLPattern> pattrns,
    int           start,
    int           end,
    List<FactTuple> tuples)
    throws RLException
  {
    if ( start > end )
    {
      if ( evaluateTests(ctx) )
      {
        // prevTuple keeps being overwritten by later iterations, so each match is stored as a
        // clone.
        FactTuple t = (FactTuple) prevTuple.clone();
        tuples.add(t);
      }
    }
    else
    {
      NRE nre = (NRE) ctx.getRT();
      nre.getWorkingMemory();
      RLPattern p = pattrns.get(start);
      List<Fact> facts = rule.getFactList(start, ctx.getRT());
      for ( int i=0, n=facts.size() ; i<n ; i++ )
      {
        Fact f = facts.get(i);
        prevTuple.setFact(start, f);
        evaluateTuples(ctx, prevTuple, pattrns, start+1, end, tuples);
      }
    }
  }

  List<FactTuple> reevaluate(
    Fact            fact,
    BitSet          parts,
    NRECtx          ctx,
    List<FactTuple> prevTuples,
    SpecialCaseTuples specialCases) throws RLException
  {
    List<FactTuple> result = null;

    if ( sigStart <= sigEnd || ces.size() == 0 )
    {
      result = new ArrayList<FactTuple>();

      for ( int i=0, n=prevTuples.size() ; i<n ; i++ )
      {
        FactTuple prevTuple = prevTuples.get(i);
        ctx.setFactTuple(prevTuple);
        reevaluateTuples(fact, parts, ctx, prevTuple, rule.getSignature(), sigStart, sigEnd, result);
      }
      ctx.setFactTuple(null);
    }

    if ( ces.size() > 0)
    {
      if ( result == null )
      {
        // With no own positions, the children work on a copy of the incoming list rather than the
        // list itself.
        result = new ArrayList<FactTuple>(prevTuples.size());
        result.addAll(prevTuples);
      }
      for ( int i=0, n=ces.size() ; i<n ; i++ )
      {
        CE ce = ces.get(i);
        // Once the result is empty, the loop does not stop: each remaining child is skipped for
        // reevaluation but still has its cached results for the incoming tuples cleaned.
        if ( !result.isEmpty() )
        {
          result = ce.reevaluate(fact, parts, ctx, result, specialCases);
        }
        if ( result.isEmpty() )
        {
          ce.cleanCachedResultsFor(prevTuples, (NRE) ctx.getRT());
        }
      }
    }

    return result;
  }

  void reevaluateTuples(
    Fact          fact,
    BitSet        parts,
    NRECtx        ctx,
    FactTuple     prevTuple,
    List<RLPattern> pattrns,
    int           start,
    int           end,
    List<FactTuple> tuples) throws RLException
  {
    NRE nre = (NRE) ctx.getRT();

    if ( start > end )
    {
      if ( evaluateTests(ctx) )
      {
        FactTuple t = (FactTuple) prevTuple.clone();
        tuples.add(t);
      }
      else {
        // A failing test removes activations for a partial tuple when positions after end remain
        // unfilled, and otherwise for the full tuple.
        if ( start < rule.signature.size() )
          rule.removeActivationsForPartialTuple(prevTuple, nre);
        else
          rule.removeActivationForFactTuple(prevTuple, nre);
      }
    }
    // This position is filled by the changed fact
    else if ( parts.get(start) )
    {
      // A retracted fact contributes no tuples, so any combination that uses it is dropped here.
      if ( ctx.isRetract() )
        return;

      prevTuple.setFact(start, fact );
      reevaluateTuples(fact, parts, ctx, prevTuple, pattrns, start+1, end, tuples);
    }
    // Try every other candidate fact for this position
    else
    {
      nre.getWorkingMemory();
      RLPattern p = pattrns.get(start);
      List<Fact> facts = rule.getFactList(start, nre);
      int size = facts.size();
      for ( int i=0; i<size; i++ )
      {
        Fact f = facts.get(i);
        // The changed fact is skipped at positions not flagged in parts, so only flagged positions
        // take it.
        if ( f != fact )
        {
          prevTuple.setFact(start, f);
          reevaluateTuples(fact, parts, ctx, prevTuple, pattrns, start+1, end, tuples);
        }
      }
    }
  }

  public Object clone()
    throws CloneNotSupportedException
  {
    AndCE ce = (AndCE) super.clone();
    return ce;
  }

  void completeClone(NRE nre)
  {
  }

  /**
   * Distributes AND over OR after canonicalizing the children, e.g. AND(a, OR(b,c), d) becomes
   * OR(AND(a,b,d), AND(a,c,d)). A single child replaces the AND entirely.
   */
  CE canonicalize(NRE nre)
    throws CloneNotSupportedException, RLException
  {

    if (this.ces.size() == 1)
    {
      return this.ces.get(0).canonicalize(nre);
    }

    boolean hasOr = false;
    List<CE> thisCes = this.ces;
    this.ces = new ArrayList<CE>(thisCes.size());

    for ( int i=0; i<thisCes.size(); i++ )
    {
      CE ce =  thisCes.get(i).canonicalize(nre);
      hasOr = hasOr || ce instanceof OrCE;
      this.ces.add(ce);
    }

    if ( !hasOr )
      return this;

    thisCes = this.ces;
    // The children are emptied and re-added one at a time, so AND branches are built in the
    // original child order.
    this.ces = new ArrayList<CE>(thisCes.size());
    CE thisAnd = this;

    for ( int i=0; i<thisCes.size(); i++ )
    {
      CE thisCe = thisCes.get(i);
      if (thisAnd instanceof AndCE)
      {
        if ( thisCe instanceof OrCE )
        {
          OrCE orCe = new OrCE(rule);
          // Snapshot taken before the OR's alternatives are added: the first alternative extends
          // thisAnd itself, and each later one extends a fresh clone of this snapshot.
          AndCE oldAnd = (AndCE) thisAnd.clone();
          boolean first = false;
          for ( CE ce : thisCe.ces )
          {
            AndCE expectedAnd = null;
            if ( first )
            {
              expectedAnd = (AndCE) oldAnd.clone();
              expectedAnd.completeClone(nre);
            }
            else
            {
              first = true;
              expectedAnd = (AndCE) thisAnd;
            }

            expectedAnd.ces.add(ce);
            orCe.addCE(expectedAnd);
          }

          thisAnd = orCe;
        }
        else {
          thisAnd.ces.add(thisCe);
        }
      }
      else if (thisCe instanceof OrCE)
      {
        OrCE orCe = new OrCE(rule);

        for ( CE expectAnd : thisAnd.ces )
        {
          boolean first = false;
          AndCE oldAnd = (AndCE) expectAnd.clone();

          for ( CE ce : thisCe.ces )
          {
            AndCE expectedAnd = null;
            if ( first )
            {
              expectedAnd = (AndCE) oldAnd.clone();
              expectedAnd.completeClone(nre);
            }
            else
            {
              first = true;
              expectedAnd = (AndCE) expectAnd;
            }

            expectedAnd.ces.add(ce);
            orCe.addCE(expectedAnd);
          }
        }

        thisAnd = orCe;
      }
      else
      {
        // A plain child after an OR is appended to every existing branch.
        for ( CE expectAnd : thisAnd.ces )
        {
          expectAnd.ces.add(thisCe);
        }
      }
    }

    return thisAnd;
  }
  
}
