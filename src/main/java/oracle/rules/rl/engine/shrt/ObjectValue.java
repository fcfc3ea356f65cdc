/*
 * Wraps any Java object, including arrays and null, as a rule-language value. The constructor sets
 * the null and array flags once. toString, type and equals branch on those flags, so arrays print
 * and compare by their contents.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.RLObject;
import oracle.rules.rl.exceptions.RLException;

public class ObjectValue extends Value
{

  public ObjectValue(Object obj)
  {
    isNull = false;
    // Null is stored as the string "null" with isNull set, so toString and hashCode still work;
    // callers must test isNull rather than the stored object.
    if (obj == null)
    {
      m_objectval = "null";
      isNull = true;
    } else
    {
      isArray = obj.getClass().isArray();
      m_objectval = obj;
    }
  }

  public boolean isNull()
  {
    return isNull;
  }

  public boolean isArray()
  {
    return isArray;
  }

  public Object javaObjectValue(RTCtx rtctx)
    throws RLException
  {
    return m_objectval;
  }

  public Fact factValue(RTCtx rtctx)
    throws RLException
  {
    if (m_objectval instanceof Fact)
      return (Fact)m_objectval;
    else
      throw typeError("factValue", "a fact", rtctx);
  }

  public String stringValue(RTCtx rtctx)
    throws RLException
  {
    return toString();
  }

  public String toString()
  {
    return isArray ? ArrayFunctions.arrayToString(m_objectval) : m_objectval.toString();
  }

  public int type()
  {
    return isArray ? 0x400000 : 2048;
  }

  public Class javaType(RTCtx rtctx)
    throws RLException
  {
    return m_objectval.getClass();
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj instanceof Value)
      return equals((Value)obj);
    // A bare Java object is compared by its own equals against the wrapped object, so a value
    // wrapping the string "x" equals "x".
    return obj != null && obj.equals(m_objectval);
  }

  public boolean equals(Value value)
  {
    if (this == value)
      return true;
    if (!(value instanceof ObjectValue))
      return false;
    ObjectValue objectvalue = (ObjectValue)value;
    if (isNull && objectvalue.isNull)
      return true;
    if (isNull ^ objectvalue.isNull)
      return false;
    // Contents are compared when this side holds a Java array or a rule-language object whose
    // class is an array.
    if (isArray || ((m_objectval instanceof RLObject) && ((RLObject)m_objectval).getRLClass().isArray()))
      return ArrayFunctions.arrayEquals(m_objectval, objectvalue.m_objectval);
    else
      return m_objectval.equals(objectvalue.m_objectval);
  }

  public int hashCode()
  {
    return m_objectval.hashCode();
  }

  Object m_objectval;
  boolean isNull;
  boolean isArray;
}
