package oracle.rules.rl.engine.nre;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Truth maintenance for logical rules. A fact asserted by the actions of a rule with a logical CE
 * is supported by the tuple of facts that matched the logical CE. A fact may gain support from
 * several tuples; when it has lost the last one it is queued on the shared retract list, which
 * the working memory drains after each assert, modify and retract. Facts asserted outside a
 * logical rule have no entry here and are never retracted by it.
 */
class LogicalSupport implements Serializable
{
  /**
   * The supporting tuples of each logically supported fact.
   */
  private Map<Fact, List<FactTuple>> m_support = new HashMap<Fact, List<FactTuple>>();

  /**
   * Shared with the working memory, which retracts the facts queued here.
   */
  private List<Fact> m_factsToRetract;

  LogicalSupport(List<Fact> factsToRetract)
  {
    m_factsToRetract = factsToRetract;
  }

  void clear()
  {
    m_support.clear();
  }

  /**
   * Records the support of a fact asserted in the given context. Inside the actions
   * of a logical rule, the context carries the logical tuple: the tuple then supports the fact,
   * and the rule's logical CE is told, so it can withdraw the support when the tuple stops
   * matching. Unconditional is true for a fact asserted again: outside a logical rule it then
   * loses its support, and a fact held unconditionally gains none.
   */
  void factAsserted(NRECtx cx, Fact fact, boolean unconditional)
  {
    FactTuple tuple = cx.getLogicalTuple();
    if (tuple == null)
    {
      if (unconditional)
        m_support.remove(fact);
      return;
    }
    List<FactTuple> tuples = m_support.get(fact);
    if (tuples == null)
    {
      // A fact with no entry is held unconditionally, so a later logical assert must not make it
      // retractable.
      if (unconditional)
        return;
      tuples = new ArrayList<FactTuple>();
      m_support.put(fact, tuples);
    }
    // The same tuple may assert the fact twice; this keeps the CE from recording the dependency
    // again.
    if (!tuples.contains(tuple))
    {
      tuples.add(tuple);
      cx.getLogicalCE().dependsOn(fact, tuple, (NRE)cx.getRT());
    }
  }

  /**
   * A fact is being retracted: it loses its own support, and every tuple that holds it stops
   * supporting other facts.
   */
  void removeAllLogicalSupportFor(Fact fact)
  {
    // Dropped before the scan, so the fact being retracted is never queued for retraction of
    // itself.
    m_support.remove(fact);
    for (Iterator<Map.Entry<Fact, List<FactTuple>>> it = m_support.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry<Fact, List<FactTuple>> entry = it.next();
      List<FactTuple> tuples = entry.getValue();
      for (Iterator<FactTuple> t = tuples.iterator(); t.hasNext();)
      {
        if (t.next().containsFact(fact))
          t.remove();
      }
      if (tuples.isEmpty())
      {
        // Removing through the iterator keeps the scan of m_support valid; a direct map remove
        // here would throw ConcurrentModificationException.
        it.remove();
        queue(entry.getKey());
      }
    }
  }

  /**
   * The tuple no longer supports the fact; without other support the fact is queued for
   * retraction.
   */
  void removeLogicalSupportFrom(FactTuple tuple, Fact fact)
  {
    List<FactTuple> tuples = m_support.get(fact);
    // Queues only when this tuple was actually present and was the last support.
    if (tuples != null && tuples.remove(tuple) && tuples.isEmpty())
    {
      m_support.remove(fact);
      queue(fact);
    }
  }

  private void queue(Fact fact)
  {
    // A fact may lose its last support twice before the list is drained.
    if (!m_factsToRetract.contains(fact))
      m_factsToRetract.add(fact);
  }
}
