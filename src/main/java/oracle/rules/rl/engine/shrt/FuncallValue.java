/*
 * Wraps a Funcall as an engine value that is computed on demand. resolveValue executes the call
 * every time it is invoked, and every typed accessor delegates to it, so reading intValue and then
 * stringValue runs the function twice. The reported Java type is the one supplied at construction,
 * not derived from any result.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.EngineException;
import oracle.rules.rl.exceptions.RLException;

public class FuncallValue extends ObjectValue {
   private Class javaType;

   public FuncallValue(Funcall funcall, Class javaType) {
      // super runs before the check, so a null Funcall still reaches the ObjectValue constructor
      // before the RuntimeException is thrown.
      super(funcall);
      if (funcall == null) {
         throw new RuntimeException("FuncallValue with null Funcall");
      } else {
         this.javaType = javaType;
      }
   }

   public Value resolveValue(RTCtx ctx) throws RLException {
      // A null context is rejected because execute needs it to reach the runtime. The message
      // renders the call with parentheses.
      if (ctx == null) {
         throw new EngineException("FuncallValue.resolveValue: Null context for " + this.funcallValue(ctx).toStringWithParens(), null, null, null, 0, 0);
      } else {
         return this.funcallValue(ctx).execute(ctx);
      }
   }

   public final Object javaObjectValue(RTCtx ctx) throws RLException {
      return this.resolveValue(ctx).javaObjectValue(ctx);
   }

   public Funcall funcallValue(RTCtx ctx) {
      // Ignores ctx and casts the held object, which the constructor requires to be a non-null
      // Funcall.
      return (Funcall)this.m_objectval;
   }

   public final Fact factValue(RTCtx ctx) throws RLException {
      return this.resolveValue(ctx).factValue(ctx);
   }

   public final ValueVector listValue(RTCtx ctx) throws RLException {
      return this.resolveValue(ctx).listValue(ctx);
   }

   public final long longValue(RTCtx ctx) throws RLException {
      return this.resolveValue(ctx).longValue(ctx);
   }

   public final int intValue(RTCtx ctx) throws RLException {
      return this.resolveValue(ctx).intValue(ctx);
   }

   public final short shortValue(RTCtx ctx) throws RLException {
      return this.resolveValue(ctx).shortValue(ctx);
   }

   public final byte byteValue(RTCtx ctx) throws RLException {
      return this.resolveValue(ctx).byteValue(ctx);
   }

   public final char charValue(RTCtx ctx) throws RLException {
      return this.resolveValue(ctx).charValue(ctx);
   }

   public final double doubleValue(RTCtx ctx) throws RLException {
      return this.resolveValue(ctx).doubleValue(ctx);
   }

   public final float floatValue(RTCtx ctx) throws RLException {
      return this.resolveValue(ctx).floatValue(ctx);
   }

   public final double numericValue(RTCtx ctx) throws RLException {
      return this.resolveValue(ctx).numericValue(ctx);
   }

   public final String symbolValue(RTCtx ctx) throws RLException {
      return this.resolveValue(ctx).symbolValue(ctx);
   }

   public final String variableValue(RTCtx ctx) throws RLException {
      return this.resolveValue(ctx).variableValue(ctx);
   }

   public final String stringValue(RTCtx ctx) throws RLException {
      return this.resolveValue(ctx).stringValue(ctx);
   }

   public int type() {
      return 64;
   }

   public Class javaType(RTCtx ctx) throws RLException {
      return this.javaType;
   }

   public String toString() {
      return ((ValueVector)this.m_objectval).toStringWithParens();
   }

   public String toStringWithParens() {
      return this.toString();
   }

   public Value copy() throws RLException {
      // The outer Funcall is cloned first. Then each direct FuncallValue argument is replaced by
      // its own copy, which recurses through every nesting level.
      Funcall funcall = (Funcall)this.funcallValue(null).clone();

      // Nested calls are copied deeply so the copy shares no mutable call state.
      for(int i = 0; i < funcall.size(); ++i) {
         if (funcall.get(i) instanceof FuncallValue) {
            funcall.set(((FuncallValue)funcall.get(i)).copy(), i);
         }
      }

      // The copy keeps the declared Java type.
      return new FuncallValue(funcall, this.javaType);
   }
}
