/*
 * Base fact that wraps an application object together with a name, an engine-assigned id and the
 * engine time at creation. Subclasses supply the property text through addFactProperties, which
 * toString(RTCtx) appends after the name. Equality and hashing go by the identity of the wrapped
 * object, so two Fact instances over the same object are equal and hash alike.
 */
package oracle.rules.rl.engine.nre;

import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.engine.shrt.ArrayFunctions;
import oracle.rules.rl.engine.shrt.Modular;
import oracle.rules.rl.engine.shrt.RTCtx;

public abstract class Fact implements oracle.rules.rl.engine.shrt.Fact, Modular
{
  /**
   * Stays -1 until setFactId assigns an id.
   */
  private int         m_id = -1;
  protected String    m_name;
  private ClassSymbol symbol;
  private int         m_time;

  private Object      object;

  public Fact(String name, Object object, NRE engine)
  {
    m_name = name;
    this.object = object;
    m_time = engine.getTime();
  }

  /**
   * Copies only the name, time and id from the other fact.
   */
  public Fact(Fact otherFact)
  {
    m_name = otherFact.m_name;
    m_time = otherFact.m_time;
    m_id = otherFact.m_id;
  }

  /**
   * Return the name of this fact.
   */
  public String getName()
  {
    return m_name;
  }

  public final String getRuleset()
  {
    return "main";
  }

  /**
   * return the engine-assigned id of the fact
   */
  public int getFactId()
  {
    return m_id;
  }

  public void setFactId(int id)
  {
    m_id = id;
  }

  public int getTime()
  {
    return m_time;
  }

  public void updateTime(int time)
  {
    m_time = time;
  }


  public boolean hasChangeNotifier()
  {
    return false;
  }

  public Object getObject()
  {
    return object;
  }

  public String toString()
  {
    return toStringWithParens();
  }

  public String toStringWithParens()
  {
    return toString(null);
  }

  /**
   * Return the string representation of this fact: its name
   * followed by its properties.
   */
  public String toString(RTCtx ctx)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(m_name);
    // Because of this cast, any non-null ctx must be an NRECtx; toString() passes null.
    addFactProperties((NRECtx) ctx, sb);

    return sb.toString();
  }

  protected abstract void addFactProperties(NRECtx ctx, StringBuilder sb);

  protected void addWatchString(Object obj, Class<?> cls, StringBuilder sb)
  {
    // With a null cls, obj is appended as is; otherwise arrays go through ArrayFunctions, char
    // values are wrapped in single quotes and strings in double quotes, e.g. the String abc
    // becomes "abc".
    if (cls != null)
    {
      if (cls.isArray())
        sb.append(ArrayFunctions.arrayToString(obj));
      else if (cls == char.class)
      {
        sb.append("'");
        sb.append(obj);
        sb.append("'");
      }
      else if (obj instanceof String)
      {
        sb.append("\"");
        sb.append(obj);
        sb.append("\"");
      }
      else
        sb.append(obj);
    }
    else
      sb.append(obj);
  }

  public boolean equals(Object other)
  {
    if (other == this) return true;
    if (!(other instanceof Fact)) return false;

    Fact otherFact = (Fact) other;
    // Wrapped objects are compared by reference, not by their own equals.
    return (object == otherFact.object);
  }

  private int cachedHashCode = -1;

  public int hashCode()
  {
    // -1 marks the cache as empty, so the identity hash of the wrapped object is computed only
    // once.
    if (cachedHashCode == -1)
      cachedHashCode = System.identityHashCode(object);
    return cachedHashCode;
  }
}
