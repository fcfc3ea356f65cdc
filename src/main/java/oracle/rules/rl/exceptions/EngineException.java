package oracle.rules.rl.exceptions;

import java.util.Locale;

/**
 * An error of the engine itself (an internal error, or a Java exception the engine did not
 * expect). Its message is the internal-error message (Messages.K_INTERNALE) with the given text.
 * RuleSession logs the Java stack trace of engine exceptions as well.
 */
public class EngineException extends RLException
{
  /**
   * @param msg the text of the error
   * @param contextSymbolTable symbol table of the failing construct; accepted for the callers,
   *        not kept (no caller passes one, and an exception must not hold engine state)
   * @param sourceNode parse-tree node of the failing construct; likewise not kept
   * @param context engine context of the failure; likewise not kept
   * @param line line of the failure, 0 if unknown
   * @param column column of the failure, 0 if unknown
   */
  public EngineException(String msg, Object contextSymbolTable, Object sourceNode,
                         Object context, int line, int column)
  {
    // Same as the full constructor with no cause.
    this(msg, contextSymbolTable, sourceNode, context, line, column, null);
  }

  /**
   * As above, with the throwable that caused the error.
   */
  public EngineException(String msg, Object contextSymbolTable, Object sourceNode,
                         Object context, int line, int column, Throwable cause)
  {
    // Only msg, line and column reach the message. The source is null, so the location trailer
    // names no source, and the symbol table, node and context are dropped.
    super(Messages.K_INTERNALE, where(line, column, null, msg), null, cause);
  }

  /**
   * For ExceptionFactory, which passes arguments that already hold its own location trailer,
   * source included.
   */
  EngineException(String msgID, Object[] args, Locale locale, Throwable cause)
  {
    super(msgID, args, locale, cause);
  }
}
