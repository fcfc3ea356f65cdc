/*
 * Shared logic for the comparable comparison functions. call reads its operands from slots 1 and 2
 * and settles the null cases itself. Two non-null objects go to the subclass's computeComparable.
 * The op code chosen at construction picks both the reported name and the null rule, and any
 * RuntimeException from the comparison is wrapped as an engine exception.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

public abstract class ObjectComparison
  implements Userfunction, Serializable
{

  protected ObjectComparison(int op)
  {
    this.op = op;
  }

  public String getName()
  {
    return comparisonOps[op];
  }

  public Value call(ValueVector valuevector, RTCtx rtctx)
    throws RLException
  {
    Value value = valuevector.get(1).resolveValue(rtctx);
    Value value1 = valuevector.get(2).resolveValue(rtctx);
    if (!(value instanceof ObjectValue))
      throw rtctx.getExceptionFactory().createEngineException("OP(" + comparisonOps[op] + ") LHS is not an ObjectValue: " + value.toString());
    boolean lhsNull = ((ObjectValue)value).isNull();
    boolean rhsNull = ((ObjectValue)value1).isNull();
    // With a null operand, equality is decided without compareTo: both null gives == true and !=
    // false, one null gives == false and != true, and the four ordering operators fail.
    if (lhsNull || rhsNull)
    {
      switch (op)
      {
      case EQ:
        return (lhsNull && rhsNull) ? BooleanValue.TRUE : BooleanValue.FALSE;

      case NE:
        return (lhsNull && rhsNull) ? BooleanValue.FALSE : BooleanValue.TRUE;

      case LT:
      case LE:
      case GT:
      case GE:
        throw rtctx.getExceptionFactory().createComparableRLNPE(comparisonOps[op]);

      default:
        throw rtctx.getExceptionFactory().createEngineException("Bad op: " + Integer.toString(op));
      }
    } else
    {
      Object obj = value.javaObjectValue(null);
      if (!(obj instanceof Comparable))
        throw rtctx.getExceptionFactory().createEngineException("Not a Comparable: " + value.toString());
      Comparable comparable = (Comparable)obj;
      try
      {
        // Passing a null context is harmless because both operands were cast to ObjectValue above,
        // and its javaObjectValue ignores the context.
        return computeComparable(comparable, value1.javaObjectValue(null)) ? BooleanValue.TRUE : BooleanValue.FALSE;
      }
      catch (RuntimeException e)
      {
        // A compareTo that rejects the other operand's type, such as with a ClassCastException,
        // ends up here.
        throw rtctx.getExceptionFactory().createEngineException("compareTo threw an exception", e);
      }
    }
  }

  protected abstract boolean computeComparable(Comparable comparable, Object obj)
    throws RLException;

  public static final int EQ = 1;
  public static final int NE = 2;
  public static final int LT = 3;
  public static final int LE = 4;
  public static final int GT = 5;
  public static final int GE = 6;
  /**
   * Indexed by the op constants, so entry 0 never names a real operator.
   */
  public static final String comparisonOps[] = {
    "invalid op", "==(comparable)", "!=(comparable)", "<(comparable)", "<=(comparable)", ">(comparable)", ">=(comparable)"
  };
  private int op;

}
