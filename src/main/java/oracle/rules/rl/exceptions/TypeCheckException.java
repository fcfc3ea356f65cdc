package oracle.rules.rl.exceptions;

import java.util.Locale;

/**
 * An error found while type checking (analyzing) RL text, before it runs.
 */
public class TypeCheckException extends RLException
{
  protected TypeCheckException(String msgID, Object[] args, Locale locale)
  {
    super(msgID, args, locale);
  }

  /**
   * Keeps the underlying throwable as the cause; the message still comes from msgID.
   */
  protected TypeCheckException(String msgID, Object[] args, Locale locale, Throwable cause)
  {
    super(msgID, args, locale, cause);
  }
}
