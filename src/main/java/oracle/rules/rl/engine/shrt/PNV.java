package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

/**
 * A property name and value pair, as passed to modify and treat-as-modified. The value is kept
 * unresolved; it may be null when only the name matters.
 */
public class PNV implements Serializable
{
  private final String m_name;
  private final Value m_value;

  public PNV(String name, Value value)
  {
    m_name = name;
    // Kept unresolved, so the value is evaluated by whatever applies the change.
    m_value = value;
  }

  public String getName()
  {
    return m_name;
  }

  public Value getValue()
  {
    return m_value;
  }
}
