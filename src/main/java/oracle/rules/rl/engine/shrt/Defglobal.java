package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

/**
 * A global variable: its run-time name and the value it is initialized with when it is defined
 * and on every reset. Global names are wrapped in '*', as in "*main.x*".
 */
public class Defglobal implements Serializable
{
  private final String m_name;
  private final Value m_value;

  public Defglobal(String name, Value value)
  {
    m_name = name;
    m_value = value;
  }

  public String getName()
  {
    return m_name;
  }

  /**
   * The unresolved initial value; a non-final global's initializer is evaluated again on reset.
   */
  public Value getInitializationValue()
  {
    return m_value;
  }

  /**
   * True for a name that starts and ends with '*' and has something in between.
   */
  public static boolean isADefglobalName(String name)
  {
    // A null name gives false. Length above 2 rules out "*" and "**", so "*x*" qualifies and "**"
    // does not.
    return name != null && name.length() > 2 && name.charAt(0) == '*'
        && name.charAt(name.length() - 1) == '*';
  }
}
