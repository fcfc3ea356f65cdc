package oracle.rules.rl.engine.nre;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * This iterator is for Map or a set of Fact objects
 * that returns the keys in the order given by FactComparator.
 */
class SortedIterator implements Iterator, Serializable  {

    private Object[] m_arr;
    private int      m_index;

    /**
        Initiate an iterator object that will
        traverse the keys of the map in sorted order.

        @param m        input map object
    */
    SortedIterator(Map m)  {
        // The key array is a snapshot taken at construction, so later changes to the map are not
        // seen by this iterator.
        m_arr = m.keySet().toArray();
        // FactComparator fixes the traversal order; duplicate keys cannot occur because map keys
        // are unique.
        Arrays.sort(m_arr, new FactComparator());
    }

    /**
     * Checks if the Iterator.next() method could
     * return a valid value
     * @return boolean true if more keys remain,
     *                 false otherwise
     */
    public boolean hasNext() {
        return ((m_index < m_arr.length));
    }

    /**
     * Past the end this throws ArrayIndexOutOfBoundsException rather than NoSuchElementException,
     * so callers must check hasNext first.
     */
    public Object next() {
        return m_arr[m_index++];
    }

    /**
     * The iterator walks a private array copy, so removal could not reach the underlying map.
     */
    public void remove() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
}
