package oracle.rules.rl.engine.nre;

import java.io.Serializable;

import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.Strategy;

/**
 * The activation queue of a ruleset; the Rete engine's queue extends it.
 */
public class HeapPriorityQueue extends oracle.rules.rl.engine.shrt.HeapPriorityQueue
   implements Serializable
{

   protected HeapPriorityQueue(Strategy ctg)
   {
      super(ctg);
   }

   /**
    * The rule of a queued activation.
    */
   protected Object getRule(oracle.rules.rl.engine.shrt.Activation a)
   {
      return ((Activation)a).getRule();
   }

   /**
    * Remove all the activations with the rule <code>r</code>.
    */
   public void removeActivationsOfRule(Object r, RT rt)
   {
      Object targetRule = r;

      // Copy the queue, since remove() rearranges it

      oracle.rules.rl.engine.shrt.Activation[] a = new oracle.rules.rl.engine.shrt.Activation[m_queue.length];
      // The copy must be taken before any remove, because remove reorders m_queue and would
      // otherwise make the scan skip or repeat entries.
      for (int i = 0; i < m_queue.length; i++)
         a[i] = (oracle.rules.rl.engine.shrt.Activation)m_queue[i];

      // The heap occupies slots 1 through m_size, so slot 0 is never read. The size is captured
      // once because removals shrink m_size during the loop.
      int n = m_size;
      for (int i = 1; i <= n; i++)
      {
         oracle.rules.rl.engine.shrt.Activation ac = a[i];
         if (getRule(ac) == targetRule)
            remove(ac);
      }
   }
}
