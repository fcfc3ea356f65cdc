package oracle.rules.rl.engine.nre;

import java.io.Serializable;

/**
 * Holds the value of an aggregation result.
 */
class AggregateResult implements Serializable
{
  /**
   * Null until setValue is called.
   */
  private Object value;

  Object getValue() { return value; }

  void setValue(Object i_value)
       { value = i_value; }
}
