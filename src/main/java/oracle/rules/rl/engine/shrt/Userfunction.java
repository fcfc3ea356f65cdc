package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

/**
 * The Userfunction interface allows pure Java functions to be defined and invoked from <em>SHRT</em>.
 */
public interface Userfunction
{
  /**
   * The name of the function defined by this interface.
   * @return the function name.
   */
  public String getName();

  /**
   * The function called by the engine when this function is invoked from a <em>SHRT</em> script.
   * <p>
   * The <code>ValueVector</code> passed to this method holds the function call: the function name
   * at index 0 followed by the arguments passed to the function, one <code>Value</code> per item.
   * Arguments may need to be evaluated by calling <code>resolveValue</code> on the <code>Value</code>.
   * @param args  the function call: name followed by the argument values
   * @param rtctx the runtime context
   * @return Funcall.NULL or a function result
   */
  public Value call(ValueVector args, RTCtx rtctx) throws RLException;
}
