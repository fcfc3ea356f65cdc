/*
 * Base for the integral operators. The selector fixed at construction picks, by the constants
 * below, which value type resultValue builds from a long result; an unknown selector yields null.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

class RLIntegralOp
  implements Serializable
{

  RLIntegralOp(int int_type)
  {
    which = int_type;
  }

  protected Value resultValue(long val)
  {
    Value result;
    switch (which)
    {
    // Every type but long gets the result cast to int first, which keeps only the low 32 bits:
    // 4294967297 becomes 1.
    case 2:
      result = new IntValue((int)val);
      break;

    case 0:
      result = new ByteValue((int)val);
      break;

    case 1:
      result = new ShortValue((int)val);
      break;

    case 3:
      result = new LongValue(val);
      break;

    case 4:
      result = new CharValue((int)val);
      break;

    default:
      result = null;
      break;
    }
    return result;
  }

  protected int which;
  static final int BYTE = 0;
  static final int SHORT = 1;
  static final int INT = 2;
  static final int LONG = 3;
  static final int CHAR = 4;
}
