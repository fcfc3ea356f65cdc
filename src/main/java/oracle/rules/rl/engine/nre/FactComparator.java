package oracle.rules.rl.engine.nre;

import java.io.Serializable;
import java.util.Comparator;

class FactComparator implements Comparator, Serializable
{
  public int compare(Object o1, Object o2)
  {
    Fact f1 = (Fact)o1;
    Fact f2 = (Fact)o2;

    // Orders by fact id. The subtraction assumes the ids are small enough not to overflow.
    return f1.getFactId() - f2.getFactId();
  }
}
