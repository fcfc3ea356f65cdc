package oracle.rules.rl.engine.nre;

import java.io.Serializable;

import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.Strategy;

class HeapPriorityQueue extends oracle.rules.rl.engine.shrt.HeapPriorityQueue
   implements Serializable
{

   HeapPriorityQueue(Strategy ctg)
   {
      super(ctg);
   }

   /**
    * Remove all the activations with the rule <code>r</code>.
    */
   public void removeActivationsOfRule(Object r, RT rt)
   {
      NRRule targetRule = (NRRule)r;

      // Copy the queue, since remove() rearranges it

      Activation[] a = new Activation[m_queue.length];
      // The copy must be taken before any remove, because remove reorders m_queue and would
      // otherwise make the scan skip or repeat entries.
      for (int i = 0; i < m_queue.length; i++)
         a[i] = (Activation)m_queue[i];

      // The heap occupies slots 1 through m_size, so slot 0 is never read. The size is captured
      // once because removals shrink m_size during the loop.
      int n = m_size;
      for (int i = 1; i <= n; i++)
      {
         Activation ac = a[i];
         if (ac.getRule() == targetRule)
            remove(ac);
      }
   }
}
