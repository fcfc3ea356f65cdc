/*
 * Takes the fact's id once at construction, so a later setFactId on the fact changes neither this
 * value's id nor its equality or hash. toString renders the fact itself with a null context.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

/*
 * An object value holding a fact, compared and used numerically by its fact id.
 */

public class FactIDValue extends ObjectValue
{
  public FactIDValue(Fact fact) throws RLException
  {
    super(fact);
    factID = fact.getFactId();
    m_objectval = fact ; 
  }

  public Fact factValue(RTCtx ctx)
  {
    return (Fact)m_objectval;
  }

  public double numericValue(RTCtx ctx)
	throws RLException
  {
    return factID;
  }

  public int intValue(RTCtx ctx)
    throws RLException
  {
    return factID;
  }


  public String toString()
  {
    return ((Fact)m_objectval).toString(null);
  }

  public boolean equals(Value value)
  {
    if ( this == value )
    {
      return true;
    }
    
    if ( !(value instanceof FactIDValue) ) {
      return false;
    }
    
    // Two values holding different fact objects with the same id are equal, but a plain
    // ObjectValue holding the same fact is not.
    return ((FactIDValue)value).factID == factID;
  }

  public int hashCode()
  {
    return factID;
  }

  public boolean isNumeric( RTCtx ctx )
  { 
    return true;
  }
  
  public int type()
  {
    return 16;
  }

  public Class javaType(RTCtx ctx)
      throws RLException
  {
      // The reported Java type is int, matching the numeric id rather than the fact's own class.
      return Integer.TYPE;
  }

////////////////////////////////////////////////////////////
//                    Instance Data                       //
////////////////////////////////////////////////////////////

  private int factID ;
}
