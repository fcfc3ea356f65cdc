/*
 * Char-array support for the rule engine: it creates, reads, writes, copies and compares Java
 * char[] arrays, wrapping each element as a CharValue.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Arrays;

import oracle.rules.rl.exceptions.RLException;

class CharArrayHelper implements ArrayHelper
{
  public Object newArray( int size, Object aux )
    throws RLException
  {
    return new  char[size] ;
  }

  
  public Value getElement( Object array, int idx, RTCtx ctx )
    throws RLException
  {
    checkIndex( ((char[]) array), idx, ctx ) ;
    // Each read creates a new CharValue that holds the element's code.
    return new CharValue( ((char[]) array)[idx] ) ;
  }
  
  /**
   * The incoming value is converted with charValue(ctx) before it is stored, and the original
   * value is returned.
   */
  public Value setElement( Object array, int idx, Value v, RTCtx ctx )
    throws RLException
  {
    checkIndex( ((char[]) array), idx, ctx ) ;
    ((char[]) array)[idx] = v.charValue( ctx ) ;
    return v ;
  }
  
  public Object arrayClone( Object array )
  {
    return ((char[]) array).clone() ;
  }
  
  public boolean arrayEquals( Object array, Object other )
  {
    return Arrays.equals( ((char[]) array), ((char[]) other) ) ;
  }
  
  /**
   * Rejects an index below 0 or at or past the length, using the engine's exception factory.
   */
  private void checkIndex( char[] array, int idx, RTCtx ctx ) throws RLException
  {
    if( idx < 0 || idx >= array.length )
      throw ctx.getExceptionFactory().createArrayIndexOutOfBoundsException( idx ) ;
  }
}
