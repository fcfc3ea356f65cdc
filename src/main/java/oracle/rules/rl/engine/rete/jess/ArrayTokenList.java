package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable list of Tokens that does not do
 * bounds-checking; in other words, you need to know for yourself that
 * you aren't using invalid indeces.
 *
 */
class ArrayTokenList implements MutableTokenList, java.io.Serializable {
	private Token[] m_v;			// The array of Tokens.
	private int m_ptr = 0;			// Pointer to the last element plus 1.

	/**
	 * Return the size of the list
	 */
	public final int size() {
		return m_ptr;
	}

	/**
	 * Get the Token at the specified index
	 */
	public final Token get(int index) {
		return m_v[index];
	}

	/**
	 * Nulls only the used slots so the tokens can be collected. The array keeps its capacity.
	 */
	public final void clear() {
		if (m_ptr > 0) {
			Arrays.fill(m_v, 0, m_ptr, null);
			m_ptr = 0;
		}
	}

	/**
	 * Add a Token to the end of the list, doubling the array when it is
	 * full.
	 */
	public final void add(Token token) {

		if (m_v == null) {
			// Allocated on first add. Capacity grows 3, 6, 12, 24.
			m_v = new Token[3];
		} else if (m_ptr >= m_v.length) {
			Token[] new_v = new Token[m_v.length * 2];
			System.arraycopy(m_v, 0, new_v, 0, m_v.length);
			m_v = new_v;
		}

		m_v[m_ptr++] = token;
	}

	/**
	 * Return a toString
	 */
	public String toString() {

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_ptr; i++) {
			sb.append(m_v[i]);
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Remove a Token.  Doesn't preserve order.  The last token takes its place.
	 */
	public final Token remove(int index) {

		// Takes O(1) time because the last token moves into the freed slot. The index of that
		// moved token changes. Removing the last index copies it onto itself and then nulls it.
		Token t = m_v[index];
		m_v[index] = m_v[m_ptr - 1];
		m_v[--m_ptr] = null;
		return t;

	}

}
