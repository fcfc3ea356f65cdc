package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The activation queue of one ruleset: a binary heap ordered by the strategy, the activation that
 * fires first at the top. The heap uses slots 1 through m_size of m_queue, slot 0 is never used,
 * and every queued activation holds its slot as its index; an activation that is not queued has
 * index -1.
 */
public class HeapPriorityQueue implements Serializable
{
  protected Object[] m_queue;
  protected int m_size;
  private Strategy m_strategy;

  public HeapPriorityQueue(Strategy strategy)
  {
    m_strategy = strategy;
    // 17 slots hold 16 activations, since slot 0 is never used.
    m_queue = new Object[17];
    m_size = 0;
  }

  public Strategy getStrategy()
  {
    return m_strategy;
  }

  /**
   * Returns the strategy that was replaced. The queued activations are not reordered; the caller
   * clears the queue and pushes them again.
   */
  public Strategy setStrategy(Strategy strategy)
  {
    Strategy old = m_strategy;
    m_strategy = strategy;
    return old;
  }

  public int size()
  {
    return m_size;
  }

  public boolean isEmpty()
  {
    return m_size == 0;
  }

  public void clear()
  {
    // Indexes go back to -1, so a later remove of these activations does nothing; the slots are
    // nulled to drop the references.
    for (int i = 1; i <= m_size; i++)
    {
      ((Activation)m_queue[i]).setIndex(-1);
      m_queue[i] = null;
    }
    m_size = 0;
  }

  public void push(Activation a)
  {
    // Grows when the last slot is taken: with 17 slots, pushing the 17th activation first doubles
    // the array to 34.
    if (m_size + 1 == m_queue.length)
      m_queue = Arrays.copyOf(m_queue, m_queue.length * 2);
    m_queue[++m_size] = a;
    a.setIndex(m_size);
    siftUp(m_size);
  }

  /**
   * Removes and returns the activation that fires first, or null when the queue is empty.
   */
  public Object pop()
  {
    if (m_size == 0)
      return null;
    Activation top = (Activation)m_queue[1];
    removeAt(1);
    return top;
  }

  /**
   * Removes the activation from its slot. An activation that is not in this queue is ignored.
   */
  public void remove(Activation a)
  {
    int i = a.getIndex();
    // The identity check matters because an activation queued elsewhere may hold an index that is
    // in range here.
    if (i >= 1 && i <= m_size && m_queue[i] == a)
      removeAt(i);
  }

  /**
   * Iterates over a copy of the queue in firing order, so the queue may change meanwhile.
   */
  public Iterator iterator(RT rt)
  {
    Activation[] copy = new Activation[m_size];
    // Sorting a copy costs O(n log n) for each listing, but it leaves the heap untouched.
    System.arraycopy(m_queue, 1, copy, 0, m_size);
    final Strategy strategy = m_strategy;
    Arrays.sort(copy, new Comparator<Activation>() {
      public int compare(Activation a1, Activation a2) {
        return strategy.compare(a1, a2);
      }
    });
    return Arrays.asList((Object[])copy).iterator();
  }

  private void removeAt(int i)
  {
    Activation removed = (Activation)m_queue[i];
    // The last entry is read before the size shrinks; when i was the last slot, nothing is left to
    // move.
    Object last = m_queue[m_size];
    m_queue[m_size--] = null;
    removed.setIndex(-1);
    if (i <= m_size)
    {
      // The last activation fills the hole and moves up or down to its place.
      m_queue[i] = last;
      ((Activation)last).setIndex(i);
      // At most one of the two moves the entry. siftUp starts from wherever siftDown left it,
      // which is why the index is read back.
      siftDown(i);
      siftUp(((Activation)last).getIndex());
    }
  }

  private void siftUp(int i)
  {
    Activation a = (Activation)m_queue[i];
    while (i > 1)
    {
      Activation parent = (Activation)m_queue[i / 2];
      // A tie stops the move, so an activation that compares equal stays below its parent.
      if (m_strategy.compare(a, parent) >= 0)
        break;
      m_queue[i] = parent;
      parent.setIndex(i);
      i /= 2;
    }
    m_queue[i] = a;
    a.setIndex(i);
  }

  private void siftDown(int i)
  {
    Activation a = (Activation)m_queue[i];
    while (2 * i <= m_size)
    {
      int child = 2 * i;
      // child < m_size means a right child exists; the child that fires first by the strategy is
      // the one compared.
      if (child < m_size
          && m_strategy.compare((Activation)m_queue[child + 1], (Activation)m_queue[child]) < 0)
        child++;
      Activation c = (Activation)m_queue[child];
      if (m_strategy.compare(c, a) >= 0)
        break;
      m_queue[i] = c;
      c.setIndex(i);
      i = child;
    }
    m_queue[i] = a;
    a.setIndex(i);
  }
}
