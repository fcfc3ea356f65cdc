package oracle.rules.rl.engine.nre;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

/**
 * Conditional element that aggregates the matches of its nested pattern
 * and CE into an AggregateFact, and passes a tuple on only when the
 * aggregation is valid.
 *
 */
class AggregateCE extends CE
{
  private Class         aggregator;
  private Value        argument;
  private Class         argumentType;
  private int           resultType    = 0;
  private int           resultIndex   = -1;

  private int  dataIndex;

  AggregateCE(NRRule i_rule, NRE i_nre)
  {
    super(i_rule);
    // Aggregate node memory must be reset along with the rule's CEs.
    i_rule.setMustResetCEs();
    dataIndex = i_nre.reserveNodeData();
    // Creates this node's data slot in the session as soon as the CE is built.
    getAggregateData(i_nre);
  }

  Class getAggregatorClass() { return aggregator; }

  void setAggregator(Class i_aggregator)
        { aggregator = i_aggregator; }

  Value getArgument() { return argument; }

  void setArgument(Value  i_argument)
        { argument = i_argument; }

  Class getArgumentType() { return argumentType; }

  void setArgumentType(Class i_argumentType)
        { argumentType = i_argumentType; }

  int getResultType() { return resultType; }

  public void setResultType(int i_resultType)
        { resultType = i_resultType; }

  public void setResultIndex(int  i_resultIndex)
        { resultIndex = i_resultIndex; }

  List<FactTuple> evaluate(final NRECtx ctx, List<FactTuple> i_prior)
    throws RLException
  {
    return evaluate(ctx, i_prior, false);
  }

  /**
   * Aggregates over each prior tuple and returns the tuples whose
   * aggregation is valid, with the aggregate fact set at the result index.
   */
  List<FactTuple> evaluate(
    final NRECtx      ctx,
    final List<FactTuple> i_prior,
    boolean        i_reuseFact)
    throws RLException
  {
    List<FactTuple> next = new ArrayList<FactTuple>();

                // Aggregate facts by prior tuple
    Map aggMap = getAggregateMap(ctx.getRT());
                // For each prior tuple:
    for (int tupleI = 0; tupleI < i_prior.size(); tupleI++)
    {
      // The original tuple is the one sent on; only the copy is filled in by nested evaluation.
      final FactTuple tuple = i_prior.get(tupleI);

                // Work on a copy of the prior tuple
      FactTuple copy = (FactTuple)tuple.clone();

                // Check if aggregate fact is already in aggMap
      AggregateFact aggFact = null;
      // Reuse reinitializes the existing aggregate so repeated reevaluation does not add values
      // twice.
      if (i_reuseFact)
      {
        aggFact = (AggregateFact)aggMap.get(tuple);
        if (aggFact != null)
          aggFact.reinit();
      }
                // If not, create
      if (aggFact == null)
        aggFact = new AggregateFact(ctx, this);

      // Update aggregate fact by:
      //
      //   evaluate nested patterns and tests (if any)
      //
      //   evaluate the nested CE (if any)
      //
      //   for each tuple formed:
      //    add to AggregateFact
      //
      evaluateAggregateCE(ctx, copy, aggFact);

      // If the aggregation is valid:

      if (aggFact.isValid())
      {
        // Put the aggregate fact in aggMap, and set it
        // in the original tuple
        aggMap.put((FactTuple)tuple.clone(), aggFact);
        // Mutates the caller's tuple: the aggregate sits at resultIndex for bindings to read.
        tuple.setFact(resultIndex, aggFact);
        next.add(tuple);
      }
    }

    return next;
  }

  List<FactTuple> evaluateAggregateCE(final NRECtx ctx,
                                final FactTuple tuple,
                                final AggregateFact aggFact)
        throws RLException
  {
    List<FactTuple> final2 = new ArrayList<FactTuple>();

    // Runs the nested patterns when there are any; when there are no nested CEs it also runs with
    // an empty range so the tests alone decide.
    if  (sigStart < sigEnd  ||  ces.size() == 0)
    {
      ctx.setFactTuple(tuple);
      evaluateTuples(ctx,
                     tuple,
                     rule.getSignature(),
                     sigStart,
                     sigEnd-1,
                     final2,
                     aggFact);
      ctx.setFactTuple(null);
    }

    if  (ces.size() > 0)
    {
      // Only one nested CE is supported.
      if (ces.size() != 1)
        throw new RuntimeException(ces.size() +
                                   " CEs nested in Aggregate CE");
      if (final2.isEmpty() && sigStart >= sigEnd)
        final2.add(tuple);  // a dummy
      final2 = ces.get(0).evaluate(ctx, final2);
    }

    // For each final tuple:
    //   add to AggregateFact (might make it invalid)

    for (int tupleI = 0; tupleI < final2.size(); tupleI++)
    {
      ctx.setFactTuple(final2.get(tupleI));
      // Each final tuple adds one value; any of them may make the aggregate invalid.
      aggFact.add(ctx);
      ctx.setFactTuple(null);
    }

    return final2;
  }

  void evaluateTuples(
      NRECtx              ctx,
      final FactTuple         tuple,
      List<RLPattern> patts,
      int                 lvl,
      int                 max,
      List<FactTuple>     result,
      AggregateFact           aggFact)
    throws RLException
  {
    // All pattern levels are bound; a clone is kept so later levels can overwrite the shared
    // tuple.
    if  (lvl > max)
    {
      if (evaluateTests(ctx))
        result.add((FactTuple)tuple.clone());
      return;
    }

    ((NRE)ctx.getRT()).getWorkingMemory();

    RLPattern         patt    = patts.get(lvl);
    List<Fact> factList = rule.getFactList(lvl, ctx.getRT());

    for (int factI = 0; factI < factList.size(); factI++)
    {
      // Binds one level of the shared tuple in place; deeper levels are overwritten on each
      // iteration.
      tuple.setFact(lvl, factList.get(factI));
      evaluateTuples(ctx, tuple, patts, lvl+1, max, result, aggFact);
    }
  }

  /**
   * Reevaluates the given tuples, reusing the aggregate facts already
   * created for them.
   */
  List<FactTuple> reevaluate(Fact factPtr,
                       BitSet bSet,
                       NRECtx ctx,
                       List<FactTuple> next,
                       SpecialCaseTuples stuples)
      throws RLException
  {
    // Ignores the changed fact and bit set; every given tuple is aggregated again with reused
    // facts.
    return evaluate(ctx, next, true);
  }

  /**
   * Reset node memories after a NRE.reset().
   */
  void reset(NRE  rt)
  {
    getAggregateMap(rt).clear();
    resetNestedCEs(rt);
  }

  static class AggregateData implements Serializable
  {
    private Map<FactTuple, AggregateFact> map;
  }

  private AggregateData getAggregateData(RT rt)
  {
    // Node data is per session, so one CE can serve several sessions without sharing maps.
    AggregateData data = (AggregateData)rt.getNodeData(dataIndex);
    if (data == null)
    {
      data = new AggregateData();
      rt.putNodeData(dataIndex, data);
    }
    return data;
  }

  private Map<FactTuple, AggregateFact> getAggregateMap(RT rt)
  {
    AggregateData data = getAggregateData(rt);
    if (data.map == null)
      data.map = new HashMap<FactTuple, AggregateFact>();
    return data.map;
  }

  public Object clone() throws CloneNotSupportedException
  {
    AggregateCE clone = (AggregateCE)super.clone();
    clone.aggregator    = aggregator;
    clone.argument      = argument;
    clone.argumentType  = argumentType;
    clone.resultType    = resultType;
    clone.resultIndex   = resultIndex;
    // The clone keeps the original dataIndex until completeClone gives it a slot in the new
    // session.
    return clone;
  }

  void completeClone(NRE newRT)
  {
    // Reserves a fresh slot in the new session.
    dataIndex = newRT.reserveNodeData();
    getAggregateData(newRT);
  }

  CE canonicalize(NRE nre)
    throws CloneNotSupportedException
  {
    return this;
  }
}
