package oracle.rules.rl.engine.nre;

import java.io.Serializable;

import oracle.rules.rl.engine.shrt.ObjectValue;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Userfunction;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.ValueVector;
import oracle.rules.rl.exceptions.RLException;

/**
 * Implements the <code>getFactsByType</code> user function.
 * <div class=private>
 *
 */
class GetFactsByType implements Userfunction, Serializable
{
   /**
    * Returns the name of the function, <code>getFactsByType</code>.
    *
    * @return <code>getFactsByType</code>
    */
   public String getName() { return "getFactsByType"; }

   /**
    * Run-time implementation.
    */
   public Value call(ValueVector args, RTCtx ctx) throws RLException
   {
      // The type name is taken from the second argument; the first argument is not read here. A
      // non-string argument fails the cast with a ClassCastException.
      String javaType = (String)args.get(1).javaObjectValue(ctx);
      return new ObjectValue(ByteCodeSupport.getFactsByType(javaType, ctx));
   }

}
