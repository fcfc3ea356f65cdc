package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import oracle.rules.rl.engine.nre.FactComparator;

/**
 * An iterator returning the keys of a map in natural fact order
 * (instead of in an arbitrary order.)
 */
class SortedIterator implements Iterator, Serializable
{
  /**
   * The keys are copied and sorted once when the iterator is built, so later changes to the map
   * are not seen.
   */
  SortedIterator(Map m)
  {
    m_arr = m.keySet().toArray();
    Arrays.sort(m_arr, new FactComparator());
  }

  public boolean hasNext()
  {
    return m_index < m_arr.length;
  }

  public Object next()
  {
    // Calling this after the last key has been returned throws ArrayIndexOutOfBoundsException
    // rather than NoSuchElementException.
    return m_arr[m_index++];
  }

  /**
   * The iterator is read-only; removal is not supported.
   */
  public void remove() throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }

  private Object m_arr[];
  private int m_index;
}
