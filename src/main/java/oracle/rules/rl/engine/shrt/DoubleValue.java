/*
 * Wraps a Java double as a rule-language value that reports itself as numeric, literal and of
 * primitive type double. Conversions to narrower types use Java casts, so they truncate toward
 * zero and can wrap around.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

public class DoubleValue extends Value
{
  
  public DoubleValue( double val )
  {
    m_doubleval = val;
  }
  
  public final long longValue(RTCtx ctx)
  {
    // Casting truncates toward zero: 7.9 gives 7, -7.9 gives -7, and NaN gives 0.
    return (long)m_doubleval;
  }

  public final double numericValue(RTCtx ctx)
  {
             return m_doubleval;
  }

  public final int intValue(RTCtx ctx)
  {
    return (int)m_doubleval;
  }

  public final short shortValue(RTCtx ctx) throws RLException
  {
    return (short)m_doubleval;
  }

  public final byte byteValue(RTCtx ctx) throws RLException
  {
    // The narrowing goes through int first, so 300.0 becomes 300 and then byte 44.
    return (byte)m_doubleval;
  }


  public final char charValue(RTCtx ctx) throws RLException
  {
    // Also narrows through int, so -1.0 becomes -1 and then char 65535.
    return (char)m_doubleval;
  }

  public final double doubleValue(RTCtx ctx) throws RLException
  {
    return m_doubleval;
  }

  public final float floatValue(RTCtx ctx)
  {
    return (float)m_doubleval;
  }

  public final String stringValue(RTCtx ctx)
  {
    return toString();
  }

  public boolean isNumeric( RTCtx ctx ) throws RLException
  {
    return true;
  }

  public String toString()
  {
    return String.valueOf(m_doubleval);
  }

  public int type()
  {
    return 32;
  }

  public Class javaType(RTCtx ctx) throws RLException
  {
    return Double.TYPE;
  }

  public final boolean equals(Value value)
  {
    if ( this == value )
    {
      return true;
    }
    if ( value instanceof DoubleValue )
    {
      // Uses == on doubles, so 0.0 equals -0.0 and a NaN equals only the same object. Only another
      // DoubleValue can match, so a DoubleValue of 5.0 does not equal an int value of 5 here.
      return m_doubleval == ((DoubleValue)value).m_doubleval;
    }
    else
    {
      return false;
    }
  }

  public final boolean equals(Object o )
  {
    if ( o instanceof Value )
    {
      return equals( (Value)o );
    }
    else
    {
      return false;
    }
  }
  
  public int hashCode()
  {
    // The hash is the truncated value, so 2.1 and 2.9 share hash 2; equal doubles always truncate
    // alike, which keeps the hash consistent with equals.
    return (int)m_doubleval;
  }

  public boolean isLiteral()
  {
    return true;
  }


    //////////////////////////////////////////////////////////////////////////
    //                        Instance Data                                 //
    //////////////////////////////////////////////////////////////////////////
    private double m_doubleval;
}
