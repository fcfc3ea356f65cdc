/*
 * Registers the rule function continue, which throws the single shared ContinueException; no
 * exception is built per call.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class Continue implements Userfunction, Serializable
{
  public String getName() 
  {
    return "continue";
  }

  /**
   * This function throws the shared ContinueException.
   */
  public Value call(ValueVector args, RTCtx ctx)
       throws RLException
  {
    throw ContinueException.INSTANCE;
  }


}
