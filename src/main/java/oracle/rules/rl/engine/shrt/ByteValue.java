/*
 * An IntValue that holds a byte and reports itself as byte-typed and numeric.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

public class ByteValue extends IntValue
{
  /**
   * Narrows the int to a byte first, so 200 is stored as -56.
   */
  public ByteValue( int value )
  {
    super( (byte) value ) ;
  }

  public int type()
  {
    return Types.BYTE;
  }

  public Class javaType(RTCtx ctx) throws RLException 
  {
    return Byte.TYPE  ;
  }


  public boolean isLiteral() {
    return true;
  }


  public boolean isNumeric( RTCtx ctx )
    throws RLException
  {
    return true ;
  }
}
