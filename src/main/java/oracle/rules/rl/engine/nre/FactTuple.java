/*
 * Fixed-size row of facts, one slot per pattern, used both as a match result and as a hash key.
 * Null slots stand for patterns that are not yet bound. The fact-id digest is cached until setFact
 * clears it.
 */
package oracle.rules.rl.engine.nre;

import java.io.Serializable;

public class FactTuple implements Serializable, Cloneable
{
  private   Fact[]          facts;
  private   int             hashcode = 0;         // hashcode is lazy evaluated
  private   int             time;                 // age of most recent fact
  private   int             totalTime;            // total age of all facts

  FactTuple(int size)
  {
    facts = new Fact[size];
  }
  
  public int getTupleSize()
  {
    return facts.length;
  }

  public Fact getFact(int pos)
  {
    return facts[pos];
  }
  
  public void setFact(int pos, Fact fact)
  {
    // Clears the cached digest, since the slot contents are changing.
    hashcode = 0;
    facts[pos] = fact;
  }

  public boolean containsFact(Fact fact)
  {
    for (int f = 0; f < facts.length; f++)
    {
      if (facts[f] == fact)
       return true;
    }
    
    return false;
  }
  
  /**
   * Null slots in other match anything, e.g. other [a, null] is a prefix of [a, b, c]; other must
   * be no longer than this tuple, or a RuntimeException is thrown.
   */
  public boolean startsWith(FactTuple other)
  {
    if (other.facts.length > facts.length)
      throw new RuntimeException();

    for (int p = 0; p < other.facts.length; p++)
    {
      if (other.facts[p] != facts[p] && other.facts[p] != null &&
          !other.facts[p].equals(facts[p]))
      {
        return false;
      }
    }

    return true;
  }
  
  public int getTime()
  {
    return time;
  }

  public int getTotalTime()
  {
    return totalTime;
  }

  // set the times, tracking both:
  //   time: the time of the last non-null fact
  //   totalTime: the sum of the times of all facts
  void setTimes(NRE engine)
  {
    totalTime = 0;
    time = -1;

    Fact f;
    int fc;
    // Walks from the last slot back, so the first non-null fact seen sets time; e.g. times [3,
    // null, 7] give time 7 and totalTime 10, and with no facts time stays -1.
    for(fc = facts.length - 1; fc >= 0; fc--)
    {
      f = facts[fc]; 
      if (f != null)
      {
        if (time == -1)
          time = f.getTime();
        
        totalTime += f.getTime();
      }
    }
  }
  
  
  public Object clone()
  {
    FactTuple clone = null;

    try
    {
      clone = (FactTuple) super.clone();

      // A new array lets setFact on the clone leave the original's slots alone; the Fact objects
      // themselves are shared.
      clone.facts = new Fact[facts.length];
      for (int f = 0; f < facts.length; f++)
       clone.facts[f] = facts[f];
    }
    catch (CloneNotSupportedException cnse)
    {
      // cannot happen: FactTuple is Cloneable
    }

    return clone;
  }

  public int hashCode()
  {
    if (hashcode == 0)
    {
      // simple digest of the fact ids
      for (int f = 0; f < facts.length; f++)
      {
        if (facts[f] != null)
            hashcode = (hashcode << 3) + facts[f].getFactId();
      }
    }

    return hashcode;
  }

  public boolean equals(Object o)
  {
    if (this == o)
      return true;

    if (!(o instanceof FactTuple))
      return false;

    FactTuple ft = (FactTuple)o;

    for (int f = 0; f < facts.length; f++)
    {
      // Slots are compared pairwise over this tuple's length: two nulls match, a single null does
      // not, and otherwise Fact.equals decides.
      if (facts[f] == null && ft.facts[f] == null)
        continue;

      if ((facts[f] == null) ^ (ft.facts[f] == null))
        return false;

      if (!facts[f].equals(ft.facts[f]))
        return false;
    }

    return true;
  }

   /** Return fact ids
   *  @return fact ids of the facts present in the tuple
   */
  public String factList()
  {
    StringBuffer tuple = new StringBuffer(100);
    
    boolean first = true;
    for (Fact fact : facts)
    {
      int f = -1;
      if(fact != null)
        f = fact.getFactId();

      // Facts that have no assigned id (-1) are left out, giving text such as "f-1, f-4".
      if (f > -1)
      {
        if (!first)
          tuple.append(", ");
        
        tuple.append("f-").append(f);
        first = false;
      }
    }

    return tuple.toString();
  }
}
