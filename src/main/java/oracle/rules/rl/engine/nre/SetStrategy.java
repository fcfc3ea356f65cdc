package oracle.rules.rl.engine.nre;

import java.io.Serializable;

import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Strategy;
import oracle.rules.rl.engine.shrt.Userfunction;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.ValueVector;
import oracle.rules.rl.exceptions.RLException;

/**
 * Implements the <code>set-strategy</code> user function, the twin of <code>get-strategy</code>.
 * <div class=private>
 *
 */
public class SetStrategy implements Userfunction, Serializable {

   /**
    * Returns the name of the function.
    *
    * @return <code>set-strategy</code>
    */
   public String getName() { return "set-strategy"; }

   /**
     * Run-time support.
     *
     * @param   args
     * The strategy name at index 1: <code>stack</code> or <code>depth</code>, <code>queue</code>
     * or <code>breadth</code>.
     * @param   ctx
     * Run-time context.
     * @return
     * The previous strategy, named as <code>get-strategy</code> names it, as a symbol.
     * @exception  RLException
     * RL thrown exception, also for an unknown strategy name.
     */
   public Value call(ValueVector args, RTCtx ctx) throws RLException {

      // The name is resolved in the caller's context before any check, so a variable or expression
      // holding the strategy name works as well as a literal.
      String name = args.get(1).resolveValue(ctx).stringValue(ctx);
      // A name can match at most one pair, so at most one flag is true; an unknown name passes two
      // false flags and gets null.
      Strategy strategy = newStrategy(name.equals("stack") || name.equals("depth"),
                                      name.equals("queue") || name.equals("breadth"));
      if (strategy == null)
         throw ctx.getExceptionFactory().createEngineException("set-strategy: no such strategy: " + name);

      // The previous strategy is read only after the name is checked, so an unknown name changes
      // nothing, and it is read before the change, so the result names the strategy in force when
      // the call began.
      Value old = new GetStrategy().call(args, ctx);
      // Every ruleset queue is reordered under the new strategy.
      ctx.getRT().setStrategy(strategy);
      return old;
   }

   /**
    * The depth or breadth strategy of the engine's activations, or null for neither; the Rete
    * engine's function overrides it.
    */
   protected Strategy newStrategy(boolean depth, boolean breadth) {
      if (depth)
         return new depth();
      if (breadth)
         return new breadth();
      return null;
   }
}
