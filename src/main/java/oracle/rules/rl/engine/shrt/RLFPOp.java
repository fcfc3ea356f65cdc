/*
 * Base for the floating-point operators. The selector given at construction decides whether
 * resultValue builds a FloatValue (0) or a DoubleValue (1); any other selector yields null.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

class RLFPOp
  implements Serializable
{

  RLFPOp(int fp_type)
  {
    which = fp_type;
  }

  protected Value resultValue(double val)
  {
    Value result;
    switch (which)
    {
    case 0:
      result = new FloatValue(val);
      break;

    case 1:
      result = new DoubleValue(val);
      break;

    default:
      result = null;
      break;
    }
    return result;
  }

  protected int which;
  static final int FLOAT = 0;
  static final int DOUBLE = 1;
}
