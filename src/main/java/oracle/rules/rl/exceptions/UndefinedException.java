package oracle.rules.rl.exceptions;

import java.util.Locale;

/**
 * A symbol (class, function, variable, ...) that is not defined.
 */
public class UndefinedException extends TypeCheckException
{
  /**
   * Package-private; args carry the location trailer in slots 0 to 4.
   */
  UndefinedException(String msgID, Object[] args, Locale locale)
  {
    super(msgID, args, locale);
  }
}
