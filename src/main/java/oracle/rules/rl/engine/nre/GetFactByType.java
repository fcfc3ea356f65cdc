/*
 * Implements the rule-language function getFactByType, which wraps in an ObjectValue whatever
 * ByteCodeSupport.getFactByType returns for the given type name.
 */
package oracle.rules.rl.engine.nre;

import java.io.Serializable;

import oracle.rules.rl.engine.shrt.ObjectValue;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Userfunction;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.ValueVector;
import oracle.rules.rl.exceptions.RLException;

class GetFactByType implements Userfunction, Serializable
{
  public String getName()
  {
      return "getFactByType"; 
  }

  public Value call(ValueVector args, RTCtx rtctx)
    throws RLException
  {
    // Slot 1 must hold the type name as a String.
    String factTypeName = (String)args.get(1).javaObjectValue(rtctx);
    return new ObjectValue(ByteCodeSupport.getFactByType(factTypeName, rtctx));
  }
}
