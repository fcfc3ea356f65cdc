package oracle.rules.rl.engine.shrt;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

import oracle.rules.rl.exceptions.RLException;

/**
 * Prints all arguments with no separators, followed by the platform line separator.
 */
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
    // With no output writer, the call fails before anything is evaluated.
    if (writer == null)
      throw ctx.getExceptionFactory().createEngineException("printout: bad router: t");
    StringBuilder sb = new StringBuilder(100);
    for (int i = 1; i < args.size(); i++)
    {
      Value val;
      // Dispatch is on type() codes. 2048 and 4194304 are ObjectValue's plain-object and array
      // codes.
      switch ((val = args.get(i).resolveValue(ctx)).type())
      {
      case 2048:
        sb.append(val.toString());
        break;

      case 4:
        sb.append(val.intValue(ctx));
        break;

      case 65536:
        sb.append(val.longValue(ctx));
        break;

      case 2097152:
        sb.append(val.charValue(ctx));
        break;

      case 32:
        sb.append(val.doubleValue(ctx));
        break;

      case 1048576:
        sb.append(val.floatValue(ctx));
        break;

      case 512:
        sb.append(val.listValue(ctx).toStringWithParens());
        break;

      case 1:
        // A value equal to "crlf" emits a line separator. Any other value falls through to case 2.
        if (val.equals("crlf"))
        {
          sb.append(NEWLINE);
          break;
        }
        // fall through

      case 2:
        sb.append(val.stringValue(ctx));
        break;
      case 4194304: 
      {
          Object arrayObj = val.javaObjectValue(ctx);
          // A char array prints as text. Other arrays print through toString.
          if(arrayObj.getClass().getComponentType() == Character.TYPE) {
              char[] chars = (char [])arrayObj;
              sb.append(chars);
          }
          else
              sb.append(val.toString());
        break;
      }
      case 262144:
        sb.append(val.byteValue(ctx));
        break;

      case 524288:
        sb.append(val.shortValue(ctx));
        break;

      case 64:
      default:
        sb.append(val.toString());
        break;

      case 16:
        sb.append(val);
        break;
      }
      
    }

    if (m_isPrintln)
      sb.append(NEWLINE);
    try
    {
      writer.write(sb.toString());
      // The writer is flushed on every call so the output appears immediately.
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
    NEWLINE = System.getProperty("line.separator");
  }
}
