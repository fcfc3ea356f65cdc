/*
 * An IntValue that holds a 16-bit char, prints as that character and reports itself as char-typed.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

public class CharValue extends IntValue
{
  public CharValue( int value )
  {
    // Truncates to 16 bits, so 65601 is stored as 65.
    super( (char) value ) ;
  }

  public int type()
  {
    return Types.CHAR;
  }

  public Class javaType(RTCtx ctx) throws RLException 
  {
    return Character.TYPE ;
  }

  public String toString()
  {
    return String.valueOf( (char) m_intval ) ;
  }

  /**
   * Wraps the character in single quotes, so the value 65 gives the text 'A'.
   */
  public String toStringWithParens()
  {
    return new String( new char[]
      {
        '\'',
        charValue( null ),
        '\''
      }
    ) ;
  }

  public boolean isLiteral() {
    return true;
  }
}
