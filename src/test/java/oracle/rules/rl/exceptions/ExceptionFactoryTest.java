package oracle.rules.rl.exceptions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * A created exception carries its Messages key and arguments, its message is the key's pattern
 * filled with them, and it prints the RL stack trace elements added to it.
 */
public class ExceptionFactoryTest
{
  @Test
  public void messageIsPatternFilledWithArgumentsAndLocation()
  {
    ExceptionFactory xf = new ExceptionFactory(Locale.ENGLISH, "main", 3, 7);
    RLException e = xf.createConversionException("int", "String");

    assertEquals(Messages.K_CONVERT, e.getMsgID());
    assertArrayEquals(new Object[] { " ", 3, 7, 1, "main", "int", "String" }, e.getArgs());
    String pattern = ResourceBundle.getBundle(Messages.class.getName(), Locale.ENGLISH)
      .getString(Messages.K_CONVERT);
    assertEquals(new MessageFormat(pattern, Locale.ENGLISH).format(e.getArgs()), e.getMessage());
    assertEquals("Unable to convert from type \"int\" to type \"String\". at line 3 column 7 in main",
                 e.getMessage());

    e.addRLStackTraceElement(new RLStackTraceElement(null, 3, 7,
                                                     new String[] { "Ruleset(main)", "Action" }, 0));
    e.addRLStackTraceElement(new RLStackTraceElement(null, 9, 2,
                                                     new String[] { "Function(f)" }, 1));
    StringWriter out = new StringWriter();
    e.printRLStackTrace(new PrintWriter(out));
    assertEquals("\tat line 3 column 7 in Ruleset(main) Action" + System.lineSeparator()
                 + "\tat line 9 column 2 (relative line 1) in Function(f)" + System.lineSeparator(),
                 out.toString());
  }
}
