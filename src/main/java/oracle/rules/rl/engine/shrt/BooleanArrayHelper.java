/*
 * Boolean-array support for the rule engine: it creates, reads, writes, copies and compares Java
 * boolean[] arrays, wrapping and unwrapping elements as BooleanValue.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Arrays;

import oracle.rules.rl.exceptions.RLException;

class BooleanArrayHelper implements ArrayHelper
{
  public Object newArray( int size, Object aux )
    throws RLException
  {
    // The aux argument is not used, and every element starts out false.
    return new  boolean[size] ;
  }

  
  public Value getElement( Object array, int idx, RTCtx ctx )
    throws RLException
  {
    checkIndex( ((boolean[]) array), idx, ctx ) ;
    return BooleanValue.valueOf( ((boolean[]) array)[idx] ) ;
  }
  
  /**
   * Only a value equal to BooleanValue.TRUE is stored as true, so both FALSE and UNKNOWN become
   * false in the array.
   */
  public Value setElement( Object array, int idx, Value v, RTCtx ctx )
    throws RLException
  {
    checkIndex( ((boolean[]) array), idx, ctx ) ;
    ((boolean[]) array)[idx] = v.equals( BooleanValue.TRUE ) ;
    return v ;
  }
  
  public Object arrayClone( Object array )
  {
    return ((boolean[]) array).clone() ;
  }
  
  public boolean arrayEquals( Object array, Object other )
  {
    return Arrays.equals( ((boolean[]) array), ((boolean[]) other) ) ;
  }
  
  /**
   * Rejects negative indexes and any index at or past the length; for a length of 3, index 3
   * throws the engine's own exception from the context factory.
   */
  private void checkIndex( boolean[] array, int idx, RTCtx ctx ) throws RLException
  {
    if( idx < 0 || idx >= array.length )
      throw ctx.getExceptionFactory().createArrayIndexOutOfBoundsException( idx ) ;
  }
}
