/*
 * Implements a family of engine control functions in one class. The operation is chosen by an
 * index that matches both the public constants and the position in s_names. The run and step
 * variants mark the runtime as firing rules before running and clear the mark afterwards, while
 * halt, reset, return and break act directly. A ruleset argument that resolves to null is passed
 * on as a null name.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

public class HaltEtc implements Userfunction, Serializable {
   public static final int HALT = 0;
   public static final int RUN = 1;
   public static final int STEP = 2;
   public static final int RUN_UNTIL_HALT = 3;
   public static final int RUN_RS = 4;
   public static final int STEP_RS = 5;
   public static final int RUN_UNTIL_HALT_RS = 6;
   public static final int STEP_LERR = 7;
   public static final int STEP_RS_LERR = 8;
   public static final int RESET = 9;
   public static final int RETURN = 10;
   public static final int BREAK = 11;
   static final String[] s_names = new String[]{"halt", "run", "step", "run-until-halt", "run-rs", "step-rs", "run-until-halt-rs", "step-limit-error", "step-rs-limit-error", "reset", "return", "break"};
   /**
    * Selects both the name in s_names and the branch of the switch in call, so it must lie from 0
    * to 11 for getName to find a name.
    */
   private int m_name;

   HaltEtc(int name) {
      this.m_name = name;
   }

   public String getName() {
      return s_names[this.m_name];
   }

   public Value call(ValueVector vector, RTCtx ctx) throws RLException {
      // Set only after setFiringRules succeeds. When a recursive run is refused, the finally block
      // therefore leaves the outer run's firing flag untouched.
      boolean firing = false;
      RT rt = ctx.getRT();

      try {
         switch(this.m_name) {
         case 0:
            rt.halt();
            return BooleanValue.TRUE;
         case 1:
            this.setFiringRules(rt);
            firing = true;
            return new IntValue(rt.run(ctx));
         case 2:
            this.setFiringRules(rt);
            firing = true;
            return new IntValue(rt.run(vector.get(1).intValue(ctx), ctx));
         case 3:
            this.setFiringRules(rt);
            firing = true;
            return new IntValue(rt.runUntilHalt(ctx));
         case 4:
            this.setFiringRules(rt);
            firing = true;
            return new IntValue(rt.run(this.getRulesetName(vector, 1, ctx), ctx));
         case 5:
            this.setFiringRules(rt);
            firing = true;
            return new IntValue(rt.run(vector.get(1).intValue(ctx), this.getRulesetName(vector, 2, ctx), ctx));
         case 6:
            this.setFiringRules(rt);
            firing = true;
            return new IntValue(rt.runUntilHalt(this.getRulesetName(vector, 1, ctx), ctx));
         case 7:
            this.setFiringRules(rt);
            firing = true;
            // The limit-error variants take a boolean after the count, or after the ruleset for
            // step-rs-limit-error. That argument is resolved and cast directly to BooleanValue.
            return new IntValue(rt.run(vector.get(1).intValue(ctx), ((BooleanValue)vector.get(2).resolveValue(ctx)).booleanValue(ctx), ctx));
         case 8:
            this.setFiringRules(rt);
            firing = true;
            return new IntValue(rt.run(vector.get(1).intValue(ctx), this.getRulesetName(vector, 2, ctx), ((BooleanValue)vector.get(3).resolveValue(ctx)).booleanValue(ctx), ctx));
         case 9:
            rt.reset();
            return BooleanValue.TRUE;
         case 10:
            // With an argument, its resolved value becomes the context's return value; with none,
            // Funcall.NULL does. In both cases the result of setReturnValue is returned.
            if (vector.size() > 1) {
               Value returnValue = ctx.setReturnValue(vector.get(1).resolveValue(ctx));
               return returnValue;
            }

            return ctx.setReturnValue(Funcall.NULL);
         case 11:
            // Break unwinds by throwing one shared exception instance instead of returning a
            // value.
            throw BreakException.INSTANCE;
         default:
            return BooleanValue.TRUE;
         }
      } finally {
         if (firing) {
            this.clearFiringRules(rt);
         }

      }
   }

   private void setFiringRules(RT rt) throws RLException {
      // A run already in progress is refused with a recursive-run exception unless the session
      // reports XPath support enabled.
      if (rt.isFiringRules() && !rt.getRLSession().isSupportsXPathEnabled()) {
         throw rt.getExceptionFactory().createRecursiveRunException();
      } else {
         rt.setFiringRules(true);
      }
   }

   private void clearFiringRules(RT rt) throws RLException {
      rt.setFiringRules(false);
   }

   private String getRulesetName(ValueVector vector, int index, RTCtx ctx) throws RLException {
      Value value = vector.get(index).resolveValue(ctx);
      return value.isNull() ? null : value.stringValue(ctx);
   }
}
