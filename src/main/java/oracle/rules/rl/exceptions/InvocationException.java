package oracle.rules.rl.exceptions;

import java.util.Locale;

/**
 * A function or method invocation whose arguments match no definition in count or type.
 */
public class InvocationException extends TypeCheckException
{
  /**
   * Only this package constructs it; args follow the RLException slot layout.
   */
  InvocationException(String msgID, Object[] args, Locale locale)
  {
    super(msgID, args, locale);
  }
}
