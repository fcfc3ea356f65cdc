package oracle.rules.rl.exceptions;

import java.util.Locale;

/**
 * A construct used where its context does not allow it, such as a call or "new" in a fact
 * pattern or an assignment in a rule condition.
 */
public class ContextException extends TypeCheckException
{
  /**
   * The constructor is package-private, so code outside this package gets one through
   * ExceptionFactory.
   */
  ContextException(String msgID, Object[] args, Locale locale)
  {
    super(msgID, args, locale);
  }
}
