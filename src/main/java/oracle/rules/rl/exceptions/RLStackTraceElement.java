package oracle.rules.rl.exceptions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * One frame of a rule-language stack trace: the source position of an RL call (line and
 * column), the rule-language context it was compiled in (the entries of the engine's context
 * stack, outermost first, such as "Ruleset(main)", "Rule(r1)", "Action") and its line offset
 * from the context's reference line (for example the line within a rule or function; 0 when no
 * reference line was set). Elements are kept by the engine's funcalls, so they are Serializable;
 * equal elements describe the same position and context.
 */
public class RLStackTraceElement implements Serializable
{
  private final int m_line;
  private final int m_column;
  private final String[] m_contexts;
  private final int m_relativeOffset;

  /**
   * @param sourceNode source node of the call; not kept (every creator passes null)
   */
  public RLStackTraceElement(Object sourceNode, int line, int column, String[] contexts,
                             int relativeOffset)
  {
    m_line = line;
    m_column = column;
    // Null becomes an empty array, so equals, hashCode, isEmpty and toString need no null checks.
    // A given array is kept, not copied.
    m_contexts = contexts != null ? contexts : new String[0];
    m_relativeOffset = relativeOffset;
  }

  /**
   * True for an element that has neither a position nor a context, such as the engine's no-op
   * element for internal calls; it adds nothing to a stack trace.
   */
  boolean isEmpty()
  {
    // m_relativeOffset is not checked: an element with only an offset still counts as empty and is
    // dropped.
    return m_line == 0 && m_column == 0 && m_contexts.length == 0;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof RLStackTraceElement))
    {
      return false;
    }
    RLStackTraceElement other = (RLStackTraceElement) o;
    // Contexts are compared by content, so elements built from separate arrays with equal entries
    // count as one in RLException's set.
    return m_line == other.m_line && m_column == other.m_column
      && m_relativeOffset == other.m_relativeOffset
      && Arrays.equals(m_contexts, other.m_contexts);
  }

  @Override
  public int hashCode()
  {
    // Arrays.hashCode matches Arrays.equals above, so equal elements hash alike.
    return Objects.hash(m_line, m_column, m_relativeOffset, Arrays.hashCode(m_contexts));
  }

  /**
   * For example "line 12 column 5 (relative line 3) in Ruleset(main) Rule(r1) Action".
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("line ").append(m_line).append(" column ").append(m_column);
    // An offset of 0 means no reference line was set, so it is left out.
    if (m_relativeOffset != 0)
    {
      sb.append(" (relative line ").append(m_relativeOffset).append(')');
    }
    if (m_contexts.length > 0)
    {
      sb.append(" in ").append(String.join(" ", m_contexts));
    }
    return sb.toString();
  }
}
