package oracle.rules.rl.exceptions;

import java.util.Locale;

/**
 * A class made a fact class twice, or after it was already used as the super of a fact class.
 */
public class FactClassException extends RLException
{
  /**
   * Package-private, so only code in this package creates one.
   */
  FactClassException(String msgID, Object[] args, Locale locale)
  {
    super(msgID, args, locale);
  }
}
