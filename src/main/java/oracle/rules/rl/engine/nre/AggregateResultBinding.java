package oracle.rules.rl.engine.nre;

import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

/**
 *  Represents a value that is bound to the result of the aggregate
 *  fact at a specified tuple index.
 *
 */
public class AggregateResultBinding extends Value
{
  private int index;
  private Class javaType = Void.TYPE;

  AggregateResultBinding(int index, Class javaType)
  {
    this.index = index;
    this.javaType = javaType;
  }

  /**
   * Returns the index into the FactTuple for the AggregateFact whose value will be accessed.
   */
  int getIndex() { return index; }

  /**
   * Returns the aggregate fact's value, typed according to its result type.
   */
  public Value resolveValue(RTCtx i_ctx)
    throws RLException
  {
    // The tuple slot at index must hold an AggregateFact, or the cast fails.
    AggregateFact aggFact =
      (AggregateFact)((NRECtx)i_ctx).getFactTuple().getFact(index);
    return aggFact.getValue();
  }

  public int type()
  {
    // Fixed type code used for every aggregate result binding.
    return 4096;
  }

  /** Returns the Java type given at construction. */
  public Class javaType(RTCtx i_ctx)
      throws RLException
  {
    return javaType;
  }

  public String toString()
  { return "Binding aggregate result to fact at tuple index " + index + "."; }

  /**
   * Example: index 2 adds 4096 to the class-name hash.
   */
  public int hashCode()
  { return AggregateFact.class.getName().hashCode() + (index << 11); }

  /**
   * Only the index is compared; the Java type is ignored.
   */
  public boolean equals(Value that)
  {
    if (!(that instanceof AggregateResultBinding))
      return false;
    AggregateResultBinding binding = (AggregateResultBinding)that;
    return index == binding.index;
  }
}
