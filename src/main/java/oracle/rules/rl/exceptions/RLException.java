package oracle.rules.rl.exceptions;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Root of the rule-language exceptions. An RLException carries a message id (a key of
 * {@link Messages}) and the arguments of its pattern: slots 0 to 4 hold the location trailer
 * (see Messages.WHERE), the message-specific values follow from slot 5. The message is the
 * pattern of the id, localized for the locale the exception was made in, filled with the
 * arguments. Besides the Java stack trace it records a rule-language stack trace, one
 * RLStackTraceElement per RL call the exception passed through on its way out.
 */
public class RLException extends Exception
{
  private final String m_msgID;
  private final Object[] m_args;
  /** Locale of the message; null means the default locale. */
  private final Locale m_locale;
  /**
   * Innermost element first. Equal elements are kept once: an element stands for a source
   * position, and the control-flow exceptions that are thrown as shared singletons would
   * otherwise collect one element per throw forever.
   */
  private final LinkedHashSet<RLStackTraceElement> m_rlStackTrace =
    new LinkedHashSet<RLStackTraceElement>();

  protected RLException(String msgID, Object[] args, Locale locale)
  {
    this(msgID, args, locale, null);
  }

  protected RLException(String msgID, Object[] args, Locale locale, Throwable cause)
  {
    // Exception(Throwable) would make the cause's text the message; getMessage is overridden, so
    // the message always comes from m_msgID.
    super(cause);
    m_msgID = msgID;
    // The array is kept, not copied, so a caller that changes it later changes the message.
    m_args = args;
    m_locale = locale;
  }

  /**
   * Builds the argument array of a message: the location trailer in slots 0 to 4, then the
   * message-specific values. A line of 0 leaves the position out, a source of null the file
   * name; the leading blank is only set when one of them follows.
   */
  static Object[] where(int line, int column, String source, Object... details)
  {
    Object[] args = new Object[Messages.WHERE_ARGS + details.length];
    // For example where(12, 5, "a.rl", "x") gives six slots with "x" in slot 5. where(0, 0, null)
    // sets "" here, so no stray blank is printed.
    args[Messages.WHERE_EOL] = (line > 0 || source != null) ? " " : "";
    args[Messages.WHERE_LINENO] = Integer.valueOf(line);
    args[Messages.WHERE_COLNO] = Integer.valueOf(column);
    // Passed as 1 or 0 rather than a boolean, so the pattern can decide whether to print the file
    // name.
    args[Messages.WHERE_SRC_AVAIL] = Integer.valueOf(source != null ? 1 : 0);
    args[Messages.WHERE_SRC] = source != null ? source : "";
    System.arraycopy(details, 0, args, Messages.WHERE_ARGS, details.length);
    return args;
  }

  /**
   * @return the message id, a key of the Messages bundle (RUL-nnnnn)
   */
  public String getMsgID()
  {
    return m_msgID;
  }

  /**
   * @return the arguments of the message pattern, location trailer first
   */
  public Object[] getArgs()
  {
    return m_args;
  }

  /**
   * @return the localized pattern of the message id filled with the arguments
   */
  @Override
  public String getMessage()
  {
    // Resolved on each call, so an exception made without a locale follows the current default.
    Locale locale = m_locale != null ? m_locale : Locale.getDefault();
    // A new MessageFormat per call because it is not thread safe. An unknown id throws
    // MissingResourceException here.
    return new MessageFormat(MessageFactory.pattern(m_msgID, locale), locale).format(m_args);
  }

  /**
   * Adds the element of an RL call the exception is passing through. Null elements (stack
   * traces disabled), elements without position or context, and elements already recorded are
   * ignored.
   */
  public synchronized void addRLStackTraceElement(RLStackTraceElement element)
  {
    // The set keeps first-insertion order, so a re-added element keeps its original inner
    // position.
    if (element != null && !element.isEmpty())
    {
      m_rlStackTrace.add(element);
    }
  }

  /**
   * Prints the rule-language stack trace, innermost element first, one line per element.
   */
  public synchronized void printRLStackTrace(PrintWriter pw)
  {
    // Synchronized with addRLStackTraceElement, so printing never iterates the set while another
    // thread adds to it.
    for (RLStackTraceElement element : m_rlStackTrace)
    {
      pw.println("\tat " + element);
    }
    // Flushed so the trace shows even when pw wraps a buffered stream.
    pw.flush();
  }
}
