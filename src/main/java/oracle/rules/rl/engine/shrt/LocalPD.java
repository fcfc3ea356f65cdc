package oracle.rules.rl.engine.shrt;

import java.lang.reflect.Method;

/**
 * A JavaBean property as the class register keeps it: its name and its read and write methods.
 * The read method is always present; the write method is null for a read-only property. Not
 * serializable, since Methods are not: ClassRegister rebuilds these after deserialization.
 */
public class LocalPD
{
  /**
   * All three fields are final, so a LocalPD never changes after it is built; a null write method
   * is what marks a read-only property.
   */
  private final String m_name;
  private final Method m_readMethod;
  private final Method m_writeMethod;

  public LocalPD(String name, Method readMethod, Method writeMethod)
  {
    m_name = name;
    m_readMethod = readMethod;
    m_writeMethod = writeMethod;
  }

  public String getName()
  {
    return m_name;
  }

  public Method getReadMethod()
  {
    return m_readMethod;
  }

  public Method getWriteMethod()
  {
    return m_writeMethod;
  }
}
