package oracle.rules.rl.exceptions;

import java.util.Locale;

/**
 * A symbol that is defined more than once.
 */
public class MultipleDefinitionException extends TypeCheckException
{
  /**
   * Package-private; args carry the location trailer in slots 0 to 4.
   */
  MultipleDefinitionException(String msgID, Object[] args, Locale locale)
  {
    super(msgID, args, locale);
  }
}
