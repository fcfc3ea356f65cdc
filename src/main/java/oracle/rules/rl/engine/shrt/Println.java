/*
 * Formats each argument by its runtime type code and concatenates them in one buffer. It then
 * appends the line separator and writes and flushes the result to the runtime's output writer in a
 * single call. A missing writer fails before any argument is evaluated, I/O failures become engine
 * exceptions, and the function returns Funcall.NULL.
 */
package oracle.rules.rl.engine.shrt;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

import oracle.rules.rl.exceptions.RLException;

class Println
  implements Userfunction, Serializable
{

  Println()
  {
    m_isPrintln = true;
  }

  public String getName()
  {
    return "println";
  }

  public Value call(ValueVector args, RTCtx ctx)
    throws RLException
  {
    Writer writer = ctx.getRT().getOutputWriter();
    if (writer == null)
      throw ctx.getExceptionFactory().createEngineException("printout: bad router: t");
    StringBuilder sb = new StringBuilder(100);
    // Arguments start at slot 1; for a string "x=" and an integer 3, the buffer holds x=3 before
    // the separator is added.
    for (int i = 1; i < args.size(); i++)
    {
      Value val;
      // Dispatch is on type() codes. JAVA_OBJECT and ARRAY are ObjectValue's plain-object and
      // array codes.
      switch ((val = args.get(i).resolveValue(ctx)).type())
      {
      case Types.JAVA_OBJECT:
        sb.append(val.toString());
        break;

      case Types.INTEGER:
        sb.append(val.intValue(ctx));
        break;

      case Types.LONG:
        sb.append(val.longValue(ctx));
        break;

      case Types.CHAR:
        sb.append(val.charValue(ctx));
        break;

      case Types.DOUBLE:
        sb.append(val.doubleValue(ctx));
        break;

      case Types.FLOAT:
        sb.append(val.floatValue(ctx));
        break;

      case Types.LIST:
        sb.append(val.listValue(ctx).toStringWithParens());
        break;

      case Types.SYMBOL:
        // A value equal to "crlf" emits a line separator. Any other value falls through to case
        // STRING.
        if (val.equals("crlf"))
        {
          sb.append(NEWLINE);
          break;
        }
        // fall through

      case Types.STRING:
        sb.append(val.stringValue(ctx));
        break;
      case Types.ARRAY: 
      {
          Object arrayObj = val.javaObjectValue(ctx);
          // A char array is appended as its characters, so an array of 'h' and 'i' prints hi;
          // other arrays use the value's toString formatting.
          if(arrayObj.getClass().getComponentType() == Character.TYPE) {
              char[] chars = (char [])arrayObj;
              sb.append(chars);
          }
          else
              sb.append(val.toString());
        break;
      }
      case Types.BYTE:
        sb.append(val.byteValue(ctx));
        break;

      case Types.SHORT:
        sb.append(val.shortValue(ctx));
        break;

      case Types.FUNCALL:
      default:
        sb.append(val.toString());
        break;

      case Types.FACT:
        sb.append(val);
        break;
      }
      
    }

    // The constructor sets this flag, so a Println instance ends its output with NEWLINE.
    if (m_isPrintln)
      sb.append(NEWLINE);
    try
    {
      // The whole line is written in one call and flushed at once.
      writer.write(sb.toString());
      writer.flush();
    }
    catch (IOException e)
    {
      throw ctx.getExceptionFactory().createEngineException("printout: I/O Exception", e);
    }
    return Funcall.NULL;
  }

  protected boolean m_isPrintln;
  private static final String NEWLINE;

  static 
  {
    // Read once when the class loads, so every call uses the platform's line separator.
    NEWLINE = System.getProperty("line.separator");
  }
}
