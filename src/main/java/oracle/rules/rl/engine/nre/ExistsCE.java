package oracle.rules.rl.engine.nre;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rules.rl.exceptions.RLException;

/**
 * Passes a tuple through only if at least one match exists. It records per tuple whether that was
 * already true, so that a repeated match does not reactivate the rule.
 */
class ExistsCE extends CE
{
  /**
   * Per-engine state, kept in the engine's node-data slot so that clones on other engines do not
   * share it.
   */
  static class ExistsData implements Serializable
  {
    private   Map<FactTuple, Boolean>   previous;
  }

  private   int                 dataIndex;

  ExistsCE(NRRule rule, NRE engine)
  {
    super(rule);

    // The constructor registers the node's data slot with the engine.
    rule.setMustResetCEs();   // to reset "previous" tuple hash
    dataIndex = engine.reserveNodeData();
    getExistsData(engine);    // pre-initialize data for this node
  }

  List<FactTuple> evaluate(NRECtx ctx, List<FactTuple> tuples)
    throws RLException
  {
    return evaluate(ctx, tuples, null);
  }

  private List<FactTuple> evaluate(NRECtx ctx, List<FactTuple> tuples,
                           SpecialCaseTuples specialTuples)
    throws RLException
  {
    List<FactTuple> results = new ArrayList<FactTuple>();

    int tsize = tuples.size();
    for(int i = 0; i < tsize; i++)
    {
      FactTuple tuple = tuples.get(i);
      // The later CEs of the rule fill the tuple's other slots in place, so the map and the
      // no-reactivate list keep a copy.
      FactTuple key = (FactTuple)tuple.clone();

      // The search runs on a clone because evaluateTuples overwrites fact slots; the original
      // tuple must stay unchanged, since it is passed on.
      List<FactTuple> matches = evaluateExistsCE(ctx, (FactTuple)tuple.clone());
      Map<FactTuple, Boolean> prev = getPrevious((NRE)ctx.getRT());

      if (!matches.isEmpty())
      {
        Boolean curVal = prev.get(key);
        // During a modify, a tuple that was already true is still passed through normally rather
        // than listed for no reactivation.
        if (curVal != null && curVal && !ctx.isModify())
        {   // already satisfied before: do not reactivate
          if (specialTuples != null)
            specialTuples.addToNoReactivateList(key);
        }
        else
          prev.put(key, Boolean.TRUE);

        results.add(tuple);
      }
      else
      {
        // No match any more, so any activations built on the tuple as a partial tuple are removed.
        prev.put(key, Boolean.FALSE);
        rule.removeActivationsForPartialTuple(tuple, (NRE)ctx.getRT());
        if (specialTuples != null)
          specialTuples.addToRemovedList(tuple);
      }
    }

    return results;
  }

  List<FactTuple> evaluateExistsCE(NRECtx ctx, FactTuple tuple)
    throws RLException
  {
    List<FactTuple> trueTuples = new ArrayList<FactTuple>();

     // force evaluate pattern if we have no nested CE's
    if (sigStart <= sigEnd || ces.size() == 0)
    {
      ctx.setFactTuple(tuple);
      evaluateTuples(ctx, tuple, rule.getSignature(), sigStart, sigEnd, trueTuples);
      ctx.setFactTuple(null);
    }

    if (ces.size() > 0)
    {
      // When no patterns ran, the input tuple is seeded so the nested CEs have something to
      // filter.
      if (trueTuples.isEmpty())
        trueTuples.add(tuple);

      int csize = ces.size();
      for(int i = 0; i < csize; i++)
      {
        trueTuples = ces.get(i).evaluate(ctx, trueTuples);
      }
    }

    return trueTuples;
  }

  /**
   * Evaluate the tuples to test, building the tuple results
   */
  void evaluateTuples(NRECtx ctx, FactTuple tuple,
                      List<RLPattern> signature, int start, int end,
                      List<FactTuple> trueTuples)
    throws RLException
  {
    if (start > end)
    {
      if (evaluateTests(ctx))
        trueTuples.add((FactTuple) tuple.clone());
    }
    else
    {
      WorkingMemory wm = ((NRE)ctx.getRT()).getWorkingMemory();

      RLPattern pattern = signature.get(start);
      List factList = rule.getFactList(start, ctx.getRT());

      int fsize = factList.size();
      for(int i = 0; i < fsize; i++)
      {
        Fact fact = (Fact)factList.get(i);
        tuple.setFact(start, fact);

        evaluateTuples(ctx, tuple, signature, start + 1, end, trueTuples);
      }
    }
  }

  List<FactTuple> reevaluate(Fact fact, BitSet factOp,
                             NRECtx ctx, List<FactTuple> matches,
                             SpecialCaseTuples specialTuples)
      throws RLException
  {
    return evaluate(ctx, matches, specialTuples);
  }

  void reset(NRE engine)
  {
    getPrevious(engine).clear();
    resetNestedCEs(engine);
  }

  void cleanCachedResultsFor(List<FactTuple> removedTuples, NRE engine)
  {
    super.cleanCachedResultsFor(removedTuples, engine);

    Map<FactTuple, Boolean> prev = getPrevious(engine);
    List<FactTuple> tmp = new ArrayList<FactTuple>();
    Set<FactTuple> trues = prev.keySet();

    // Drops cached entries whose leading facts match a removed tuple. They are collected first, to
    // avoid modifying the key set while iterating it.
    if (removedTuples.size() > 0 && trues.size() > 0)   // no need unless some tuples are being removed
    {
      int rsize = removedTuples.size();
      for (int i = 0; i < rsize; i++)
      {
        FactTuple ft = removedTuples.get(i);
        for (FactTuple ft2 : trues)
        {
          if (ft2.startsWith(ft))
            tmp.add(ft2);
        }
      }

      int asize = tmp.size();
      for(int j = 0; j < asize; j++)
        prev.remove(tmp.get(j));
    }
  }

  private ExistsData getExistsData(NRE engine)
  {
    ExistsData data = (ExistsData) engine.getNodeData(dataIndex);
    if (data == null)
    {
      data = new ExistsData();
      engine.putNodeData(dataIndex, data);
    }
    return data;
  }

  private Map<FactTuple, Boolean> getPrevious(NRE engine)
  {
    ExistsData data = getExistsData(engine);
    if (data.previous == null)
      data.previous = new HashMap<FactTuple, Boolean>();
    return data.previous;
  }

  public Object clone() throws CloneNotSupportedException
  {
    ExistsCE clone = (ExistsCE)super.clone();
    return clone;
  }

  /**
   * Gives a clone its own data slot on the new engine, since the cloned dataIndex belongs to the
   * source engine.
   */
  void completeClone(NRE engine)
  {
    dataIndex = engine.reserveNodeData();
    getExistsData(engine);
  }

  /**
   * Nested CEs are combined under an AND; if that canonicalizes to an
   * OR, the result is a NOT over a NOT of each alternative.
   */
  CE canonicalize(NRE engine)
      throws CloneNotSupportedException, RLException
  {
    CE result = this;
    if (ces.size() != 0)
    {
      AndCE and = new AndCE(rule);
      and.getCEs().addAll(ces);
      CE andClone = and.canonicalize(engine);
      if (andClone instanceof OrCE)
      {
        OrCE or = (OrCE)andClone;
        result = new NotCE(rule, engine);
        // exists(A or B) is rewritten as not(not A, not B); the new NotCEs reserve their own node
        // data.
        for (CE c : or.ces)
        {
          NotCE not = new NotCE(rule, engine);
          not.ces.add(c);
          ((NotCE)result).ces.add(not);
        }
      }
      else
      {
        ces.clear();
        ces.add(andClone);
      }
    }
    return result;
  }
}
