package oracle.rules.rl.exceptions;

import java.util.Locale;

/**
 * A class that has no (static, public) member of the given name.
 */
public class MemberException extends TypeCheckException
{
  /**
   * Package-private; args carry the location trailer in slots 0 to 4.
   */
  MemberException(String msgID, Object[] args, Locale locale)
  {
    super(msgID, args, locale);
  }
}
