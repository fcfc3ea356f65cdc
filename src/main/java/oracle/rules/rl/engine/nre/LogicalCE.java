package oracle.rules.rl.engine.nre;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rules.rl.exceptions.RLException;

class LogicalCE extends CE
{
   //
   // The dependencies from tuples to fact for a Logical CE are stored
   // in the node data of the RT.
   //

   /**
    * The index for the node data.
    */
   private int dataIndex;

   /**
    * Constructor.
    */
   LogicalCE(NRRule rule, NRE rt)
   {
      super(rule);
      rule.setHasLogical();
      rule.setMustResetCEs();
      // Each instance reserves its own node-data slot in the run-time, so its dependency map is
      // kept per run-time, not on the shared CE.
      dataIndex = rt.reserveNodeData();
      getLogicalData(rt);
   }

   /**
    * Complete adding the pattern in the left-hand side of the rule
    * and record the rule's signature size as the pattern count.
    */
   void finish() throws RLException
   {
      super.finish();
      // The whole signature size is recorded, not only the patterns nested in this CE.
      patternCount = rule.getSignatureSize();
   }

   /**
    * Returns the number of patterns recorded for the logical CE.
    */
   int patternsInLogical()
   {
      return patternCount;
   }

   /**
    * Given a list of tuples propogate them down through the JoinCEs that
    * represent the nested patterns in the logical CE.
    */
   List<FactTuple> evaluate(NRECtx ctx, List<FactTuple> tuples)
      throws RLException
   {
      List<FactTuple> result = null;
      // Pattern expansion runs when this CE covers signature positions, or when it has no nested
      // CEs at all; an empty range with no nested CEs then passes each tuple through its tests.
      if (sigStart <= sigEnd || ces.size() == 0)
      {
         //
         // Set up an initial set of tuples that could be
         // given to the nested join CEs. This set will include
         // all possible partial tuples across patterns that
         // support the logical CE.
         //

         result = new ArrayList<FactTuple>();
         int count = tuples.size();
         for (int i = 0; i < count; i++)
         {
            FactTuple tuple = tuples.get(i);
            ctx.setFactTuple(tuple);
            evaluateTuples(ctx, tuple, rule.getSignature(), sigStart, sigEnd, result);
         }
         // The tuple is cleared from the context so that later evaluation does not see a stale
         // tuple.
         ctx.setFactTuple(null);
      }
      //
      // And then process any CEs nested within the logical CE
      // that are not just patterns.
      //
      if (ces.size() > 0)
      {
         //
         // If we've already processed patterns then we continue
         // with the result set from processing all possible
         // partial tuples across patterns. Otherwise we process
         // the tuple set passed in as an argument.
         //
         if (result == null)
            result = tuples;
         int size = ces.size();
         for (int i = 0; i < size; i++)
         {
            CE ce = ces.get(i);
            result = ce.evaluate(ctx, result);
            //
            // If there are no facts support the logical CE then
            // we can stop now since all of the tuples will fail to
            // match the rest of the rule.
            //
            if (result.isEmpty())
               return result;
         }
      }
      return result;
   }

   /**
    * Evaluate the tuples.
    * If the join sigStart is greater than sigEnd and the tuple passes all
    * tests at nested CEs, then add a clone of the tuple to the result set.
    */
   void evaluateTuples(NRECtx ctx, FactTuple tuple,
                       List<RLPattern> sig, int sigStart, int sigEnd,
                       List<FactTuple> result)
      throws RLException
   {
      if (sigStart > sigEnd)
      {
         // At leaf node
         if (evaluateTests(ctx))
            result.add((FactTuple)tuple.clone());
      }
      else
      {
         NRE rt = (NRE)ctx.getRT();
         rt.getWorkingMemory();
         RLPattern pattern = sig.get(sigStart);
         List facts = rule.getFactList(sigStart, rt);
         int count = facts.size();
         for (int i = 0; i < count; i++)
         {
            // The slot at sigStart is overwritten for each candidate fact, which gives the cross
            // product of facts over positions sigStart through sigEnd.
            tuple.setFact(sigStart, (Fact)facts.get(i));
            evaluateTuples(ctx, tuple, sig, sigStart + 1, sigEnd, result);
         }
      }
   }

   /**
    * Reevaluate the tuples against a fact that is being modified or
    * retracted, and remove logical support from tuples that no longer
    * match.
    */
   List<FactTuple> reevaluate(Fact fact, BitSet positions, NRECtx ctx,
                              List<FactTuple> inputs, SpecialCaseTuples specialCaseTuples)
      throws RLException
   {
      List<FactTuple> result = null;
      // On retract, support is withdrawn first from every recorded tuple that holds the fact,
      // before the surviving tuples are recomputed.
      if (ctx.isRetract())
      {
         //
         // Find all the tuples that have the facts that is being
         // retracted, and use them to remove logical support from
         // the tuple and all partial tuples that were formed from the
         // tuple and accompanying facts going through this LogicalCE.
         //
         NRE rt = (NRE)ctx.getRT();
         Set tuples = getDepends(rt).keySet();
         List remove = new ArrayList();
         Iterator iter = tuples.iterator();
         // Matching tuples are collected first and removed afterwards, because removing entries
         // from the map while its key set is iterated would break the iteration.
         while (iter.hasNext())
         {
            FactTuple objTuple = (FactTuple)iter.next();
            if (objTuple.containsFact(fact))
               remove.add(objTuple);
         }
         int size = remove.size();
         for (int i = 0; i < size; i++)
         {
            removeLogicalSupportFrom((FactTuple)remove.get(i), rt);
         }
      }

      if (sigStart <= sigEnd || ces.size() == 0)
      {
         //
         // Evaluate all the tuples that were previously evaluated by
         // the LogicalCE. The tuples are available in the "inputs"
         // list parameter. The tuples are evaluated to see if the facts
         // that are getting reevaluated still support their entry against
         // the LogicalCE.
         // After this step has finished, the "result" tuples list should
         // contain the set of tuples that still match the LogicalCE.
         //

         result = new ArrayList<FactTuple>();
         int size = inputs.size();
         for (int i = 0; i < size; i++)
         {
            FactTuple tuple = inputs.get(i);
            ctx.setFactTuple(tuple);
            reevaluateTuples(fact, positions, ctx, tuple,
                             rule.getSignature(),
                             sigStart, sigEnd, result);
         }
         ctx.setFactTuple(null);
      }
      if (ces.size() > 0)
      {
         if (result == null)
            result = inputs;
         int size = ces.size();
         for (int i = 0; i < size; i++)
         {
            CE ce = ces.get(i);
            result = ce.reevaluate(fact, positions, ctx, result, specialCaseTuples);
            if (result.isEmpty())
               break;
         }
      }

      //
      // For each tuple that has logical dependencies, check whether
      // it still matches. Tuples that contain the fact but are no
      // longer in the result, or that were removed, lose their
      // logical support.
      //
      NRE rt = (NRE)ctx.getRT();
      Set idxTupleSet = getDepends(rt).keySet();
      List remove = null;
      List removed = specialCaseTuples.getRemovedList();
      Iterator tIter = idxTupleSet.iterator();
      while (tIter.hasNext())
      {
         FactTuple idxTuple = (FactTuple)tIter.next();
         // Support is dropped from a tuple that holds the fact but no longer appears in the
         // result, and from any tuple that the nested CEs reported as removed.
         if (idxTuple.containsFact(fact) && !result.contains(idxTuple) ||
             removed != null && removed.contains(idxTuple))
         {
            if (remove == null)
               remove = new ArrayList();
            remove.add(idxTuple);
         }
      }
      if (remove != null)
      {
         int size = remove.size();
         for (int i = 0; i < size; i++)
         {
            removeLogicalSupportFrom((FactTuple)remove.get(i), rt);
         }
      }
      return result;
   }

   /**
    * Reevaluate the tuple across the patterns from start through end,
    * placing the fact at the positions set in <code>positions</code>.
    */
   void reevaluateTuples(Fact fact, BitSet positions, NRECtx ctx,
                         FactTuple tuple,
                         List<RLPattern> sig, int start, int end,
                         List<FactTuple> result)
      throws RLException
   {
      NRE rt = (NRE)ctx.getRT();
      if (start > end)
      {
         //
         // A complete tuple goes through the LogicalCE. Go through
         // the LogicalCE to see whether we can still add the partial
         // tuple that we have gone through to the result tuple.
         //
         // At leaf node
         //
         if (evaluateTests(ctx))
            result.add((FactTuple)tuple.clone());
         else
         {
            //
            // If the test fails, then remove all the activations that
            // ever had this tuple on it.
            //
            if (start >= rule.signature.size())
               rule.removeActivationForFactTuple(tuple, rt);
            else
               rule.removeActivationsForPartialTuple(tuple, rt);
         }
      }

      else if (positions.get(start))
      {
         // The fact finds a pattern in the sequence...
         if (ctx.isRetract())
            return;
         tuple.setFact(start, fact);
         reevaluateTuples(fact, positions, ctx, tuple, sig, start + 1, end, result);
      }

      else
      {
         rt.getWorkingMemory();
         RLPattern pat = sig.get(start);
         List facts = rule.getFactList(start, rt);
         int count = facts.size();
         for (int i = 0; i < count; i++)
         {
            Fact f = (Fact)facts.get(i);
            // The changed fact is skipped at positions it does not occupy according to positions,
            // so each candidate tuple holds it only where it is bound.
            if (f != fact)
            {
               tuple.setFact(start, f);
               reevaluateTuples(fact, positions, ctx, tuple, sig, start + 1, end, result);
            }
         }
      }
   }

   /**
    * Reset the data for this CE.
    */
   void reset(NRE rt)
   {
      getDepends(rt).clear();
      resetNestedCEs(rt);
   }

   /**
    * Set up a logical support for the tuple against the LogicalCE,
    * where the fact entries in the tuple are responsible for keeping
    * the tuple in the LogicalCE stay on the matched tuple list.
    */
   void dependsOn(Fact fact, FactTuple tuple, NRE rt)
   {
      Map depends = getDepends(rt);
      // One tuple may gain support from several facts, so they are collected in a list under that
      // tuple.
      ArrayList list = (ArrayList)depends.get(tuple);
      if (list == null)
      {
         list = new ArrayList();
         depends.put(tuple, list);
      }
      list.add(fact);
   }

   /**
    * Remove the dependencies from all the facts in the tuple against
    * the LogicalCE for this rule. This will remove logical support
    * from the facts, which will affect the entries on the TMS.
    */
   private void removeLogicalSupportFrom(FactTuple tuple, NRE rt)
   {
      ArrayList deps =
         (ArrayList)getDepends(rt).remove(tuple);
      // A tuple with no recorded dependencies has nothing to withdraw.
      if (deps == null)
         return;
      int size = deps.size();
      for (int i = 0; i < size; i++)
      {
         rt.removeLogicalSupportFrom(tuple, (Fact)deps.get(i));
      }
   }

   /**
    * Class that holds the logical data for this LogicalCE.
    *
    */
   static class LogicalData implements Serializable
   {
      private Map<FactTuple, ArrayList<Fact>> depends;
   }

   /**
    * Accessor for the logical data object contained in the node data.
    */
   private LogicalData getLogicalData(NRE rt)
   {
      LogicalData logicalData = (LogicalData)rt.getNodeData(dataIndex);
      if (logicalData == null)
      {
         logicalData = new LogicalData();
         rt.putNodeData(dataIndex, logicalData);
      }
      return logicalData;
   }

   /**
    * Accessor for the depends field in the logical data.
    * If it is null it is intialized.
    */
   private Map<FactTuple, ArrayList<Fact>> getDepends(NRE rt)
   {
      LogicalData logicalData = getLogicalData(rt);
      if (logicalData.depends == null)
         logicalData.depends = new LinkedHashMap<FactTuple, ArrayList<Fact>>();
      return logicalData.depends;
   }

   /**
    * The number of patterns in this logical CE.
    */
   private int patternCount;

   /**
    * Default clone. Does not clone dependencies passed to RT.
    */
   public Object clone() throws CloneNotSupportedException
   {
      // The clone shares dataIndex with the original until completeClone reserves a fresh slot for
      // it.
      LogicalCE copy = (LogicalCE)super.clone();
      copy.patternCount = patternCount;
      return copy;
   }

   void completeClone(NRE rt)
   {
      dataIndex = rt.reserveNodeData();
      getLogicalData(rt);
   }

   /**
    * Canonicalize LHS of rule for this CE and its nested CEs.
    */
   CE canonicalize(NRE rt)
      throws CloneNotSupportedException, RLException
   {
      //
      // Canonicalize the nested CEs; if one of them becomes an OrCE,
      // distribute this CE over the branches of the OR that their AND becomes.
      //

      boolean hasOr = false;
      List tempList = ces;
      ces = new ArrayList(tempList.size());
      for (int i = 0; i < tempList.size(); i++)
      {
         CE ce = ((CE)tempList.get(i)).canonicalize(rt);
         hasOr = hasOr || ce instanceof OrCE;
         ces.add(ce);
      }

      if (!hasOr)
         return this;

      OrCE result = new OrCE(rule);
      // The nested CEs are combined under an AND, which distributes over their ORs.
      AndCE and = new AndCE(rule);
      and.getCEs().addAll(ces);
      OrCE firstOr = (OrCE)and.canonicalize(rt);
      ces = new ArrayList();
      for (CE t : firstOr.ces)
      {
         // Each branch gets its own LogicalCE copy whose nested CE is a clone of that branch. The
         // copy starts with an empty nested list because ces was reset before cloning.
         LogicalCE copy = (LogicalCE)clone();
         copy.completeClone(rt);
         copy.ces.add((CE)t.clone());
         result.addCE(copy);
      }
      result.finish();
      return result;
   }
}
