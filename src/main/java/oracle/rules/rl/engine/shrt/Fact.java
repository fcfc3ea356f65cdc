/*
 * Declares what the engine needs from a fact object: a name, a settable integer fact id, a time
 * stamp that can be updated, text rendering that uses a context, and whether the fact has a change
 * notifier. Facts are also Serializable.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

/*
 * A very simple interface for fact objects.
 */

public interface Fact extends Serializable
{
	
  public abstract String getName();
  
  public abstract int getFactId();
  
  public abstract void setFactId(int newID);
  
  public abstract int getTime();
	
  public abstract void updateTime(int time);

  public abstract String toString(RTCtx ctx);

  public abstract boolean hasChangeNotifier();
}
