/*
 * Byte-array support for the rule engine: it creates, reads, writes, copies and compares Java
 * byte[] arrays, wrapping each element as a ByteValue.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Arrays;

import oracle.rules.rl.exceptions.RLException;

class ByteArrayHelper implements ArrayHelper
{
  public Object newArray( int size, Object aux )
    throws RLException
  {
    return new  byte[size] ;
  }

  
  public Value getElement( Object array, int idx, RTCtx ctx )
    throws RLException
  {
    checkIndex( ((byte[]) array), idx, ctx ) ;
    // Each read creates a new ByteValue; no cached instance is handed back.
    return new ByteValue( ((byte[]) array)[idx] ) ;
  }
  
  /**
   * The incoming value is converted with byteValue(ctx) before it is stored, and the original
   * value is returned.
   */
  public Value setElement( Object array, int idx, Value v, RTCtx ctx )
    throws RLException
  {
    checkIndex( ((byte[]) array), idx, ctx ) ;
    ((byte[]) array)[idx] = v.byteValue( ctx ) ;
    return v ;
  }
  
  public Object arrayClone( Object array )
  {
    return ((byte[]) array).clone() ;
  }
  
  public boolean arrayEquals( Object array, Object other )
  {
    return Arrays.equals( ((byte[]) array), ((byte[]) other) ) ;
  }
  
  /**
   * Checks the bounds before the array is touched, so an index that is out of range throws the
   * engine's exception instead of Java's.
   */
  private void checkIndex( byte[] array, int idx, RTCtx ctx ) throws RLException
  {
    if( idx < 0 || idx >= array.length )
      throw ctx.getExceptionFactory().createArrayIndexOutOfBoundsException( idx ) ;
  }
}
