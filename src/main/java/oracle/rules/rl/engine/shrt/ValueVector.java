package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.EngineException;
import oracle.rules.rl.exceptions.RLException;

/**
 * A growable list of <code>Value</code>s. Slots 0 through m_ptr-1 of m_v are in use; the array
 * grows by doubling when a value is added to a full vector. Funcall extends it, keeping the
 * function name in slot 0.
 */
public class ValueVector implements Serializable
{
  protected Value[] m_v;
  protected int m_ptr = 0;

  public ValueVector()
  {
    this(10);
  }

  /**
   * A size below one still gives room for one value, so add never has to grow an empty array.
   */
  public ValueVector(int size)
  {
    m_v = new Value[size > 0 ? size : 1];
  }

  public int size()
  {
    return m_ptr;
  }

  /**
   * Copies the values into the target, replacing its contents. The values themselves are shared,
   * not copied.
   */
  public void cloneInto(ValueVector target)
  {
    // The copy has the same capacity as the source, and its slots from m_ptr on are null. The
    // target's old array is dropped, not reused.
    target.m_v = new Value[m_v.length];
    System.arraycopy(m_v, 0, target.m_v, 0, m_ptr);
    target.m_ptr = m_ptr;
  }

  public Value get(int i) throws RLException
  {
    // Bounds are checked against the size, not the capacity, so slots that are allocated but
    // unused still raise an index error.
    if (i < 0 || i >= m_ptr)
      throw indexError("ValueVector.get", i);
    return m_v[i];
  }

  /**
   * Replaces the value at an index that is already in use.
   */
  public ValueVector set(Value val, int i) throws RLException
  {
    // set cannot extend the vector: an index equal to size() fails. Use add to append.
    if (i < 0 || i >= m_ptr)
      throw indexError("ValueVector.set", i);
    m_v[i] = val;
    return this;
  }

  public ValueVector add(Value val)
  {
    // Capacity doubles when the array is full, for example 10 to 20 on the eleventh add. Since
    // capacity is at least one, doubling always makes room.
    if (m_ptr == m_v.length)
    {
      Value[] grown = new Value[m_v.length * 2];
      System.arraycopy(m_v, 0, grown, 0, m_ptr);
      m_v = grown;
    }
    m_v[m_ptr++] = val;
    return this;
  }

  /**
   * The values separated by single spaces, each in its parenthesized form, without parentheses
   * around the whole list.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder(100);
    for (int i = 0; i < m_ptr; i++)
    {
      if (i > 0)
        sb.append(' ');
      // A null slot prints as "null" instead of failing.
      sb.append(m_v[i] == null ? "null" : m_v[i].toStringWithParens());
    }
    return sb.toString();
  }

  public String toStringWithParens()
  {
    return new ListRenderer(toString()).toString();
  }

  /**
   * Index errors are engine exceptions, like the ones Funcall.get raises.
   */
  private RLException indexError(String where, int index)
  {
    // No symbol table, node or context is given, and line and column are 0, so the message has
    // only the index and size.
    return new EngineException(where + ": index " + index + " out of bounds, size " + m_ptr,
                               null, null, null, 0, 0);
  }
}
