package oracle.rules.rl.exceptions;

import java.util.Locale;

/**
 * A fact class that would extend two fact classes.
 */
public class MultipleInheritanceException extends RLException
{
  /**
   * Package-private; args carry the location trailer in slots 0 to 4.
   */
  MultipleInheritanceException(String msgID, Object[] args, Locale locale)
  {
    super(msgID, args, locale);
  }
}
