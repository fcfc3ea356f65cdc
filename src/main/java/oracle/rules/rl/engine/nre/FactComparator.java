/*
 * Orders facts in ascending order of fact id.
 */
package oracle.rules.rl.engine.nre;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders facts of either engine by fact id.
 */
public class FactComparator implements Comparator, Serializable
{
  public int compare(Object o1, Object o2)
  {
    oracle.rules.rl.engine.shrt.Fact f1 = (oracle.rules.rl.engine.shrt.Fact)o1;
    oracle.rules.rl.engine.shrt.Fact f2 = (oracle.rules.rl.engine.shrt.Fact)o2;

    // For example, ids 3 and 7 give -4, so the fact with id 3 sorts first.
    return f1.getFactId() - f2.getFactId();
  }
}
