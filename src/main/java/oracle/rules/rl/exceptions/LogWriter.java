package oracle.rules.rl.exceptions;

import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writer that hands what is written to a logger, one log record (level INFO) per line. RuleSession
 * installs it as the output writer while logging is on, so println output and watch output go to
 * the log. A line is logged when its line separator is written; an unfinished line waits for the
 * rest of it, and is logged by close().
 */
public class LogWriter extends Writer
{
  private final Logger m_logger;
  private final StringBuilder m_line = new StringBuilder();

  public LogWriter(Logger logger)
  {
    m_logger = logger;
  }

  @Override
  public void write(char[] cbuf, int off, int len)
  {
    // Uses the Writer's lock, which close() also takes, so m_line stays consistent across threads.
    synchronized (lock)
    {
      for (int i = off; i < off + len; i++)
      {
        char c = cbuf[i];
        // A '\n' ends the line and '\r' is dropped, so "\r\n" and "\n" each log one record without
        // a trailing carriage return.
        if (c == '\n')
        {
          logLine();
        }
        else if (c != '\r')
        {
          m_line.append(c);
        }
      }
    }
  }

  private void logLine()
  {
    m_logger.log(Level.INFO, m_line.toString());
    m_line.setLength(0);
  }

  /**
   * Does nothing: a line goes to the logger only once it is complete.
   */
  @Override
  public void flush()
  {
  }

  /**
   * Logs the unfinished line, if any.
   */
  @Override
  public void close()
  {
    synchronized (lock)
    {
      // An empty pending line is not logged, so close() after a finished line adds no blank
      // record.
      if (m_line.length() > 0)
      {
        logLine();
      }
    }
  }
}
