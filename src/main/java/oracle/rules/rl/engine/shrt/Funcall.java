/*
 * Represents one function call as a value vector: element 0 is the function-name symbol and the
 * rest are arguments. The Userfunction is looked up by name at construction; if it is absent then,
 * resolve looks it up on first use and caches it. execute resolves, broadcasts an event and calls
 * the function with this vector. It tags any failure with the stored stack trace element and
 * broadcasts a second event in the finally block, even when the call throws.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.EngineException;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.exceptions.RLStackTraceElement;

public class Funcall extends ValueVector {
   public String toString() {
      return (new ListRenderer(super.toString())).toString();
   }

   public String toStringWithParens() {
      return this.toString();
   }

   public static ObjectValue NULL = new ObjectValue((Object)null);
   public static SymbolValue s_else = new SymbolValue("else");
   static SymbolValue s_then = new SymbolValue("then");
   static SymbolValue s_do = new SymbolValue("do");
   private RLStackTraceElement m_ste;
   private Userfunction m_function;

   /**
    * A function not defined yet, such as the other half of a mutual recursion, is left for
    * resolve to find on first execution.
    */
   public Funcall(String name, RT rt) throws RLException {
      this.add(rt.getValueFactory().getSymbolValue(name));
      this.m_function = rt.findUserfunction(name);
   }

   private Funcall(int size) {
      super(size);
   }

   /**
    * Builds a two-element call to not. Its argument wraps this same Funcall, not a copy, typed as
    * boolean.
    */
   public Funcall negate() throws RLException {
      Funcall negated = new Funcall(2);
      negated.add(new SymbolValue("not"));
      negated.add(new FuncallValue(this, Boolean.TYPE));
      return negated;
   }

   public String getName() {
      try {
         // Any RLException while reading the name yields null instead of propagating.
         return this.get(0).stringValue(null);
      } catch (RLException e) {
         return null;
      }
   }

   public Object clone() {
      Funcall copy = new Funcall(this.size());
      this.cloneInto(copy);
      return copy;
   }

   /**
    * The cached function and the stack trace element carry over, so a clone needs no new lookup.
    */
   public void cloneInto(Funcall target) {
      super.cloneInto((ValueVector)target);
      target.m_function = this.m_function;
      target.m_ste = this.m_ste;
   }

   public void setRLStackTraceElement(RLStackTraceElement ste) {
      this.m_ste = ste;
   }

   public final Value execute(RTCtx ctx) throws RLException {
      RT rt = ctx.getRT();

      Value result;
      try {
         this.resolve(rt);
         rt.broadcastEvent(524288, this, ctx);
         result = this.m_function.call(this, ctx);
      } catch (RLException e) {
         e.addRLStackTraceElement(this.m_ste);
         throw e;
      } catch (Exception e) {
         String name = this.get(0).stringValue(ctx);
         RLException wrapped = ctx.getExceptionFactory().createEngineException(name + ": Error during execution", e);
         wrapped.addRLStackTraceElement(this.m_ste);
         throw wrapped;
      } finally {
         rt.broadcastEvent(2097152, this, ctx);
      }

      return result;
   }

   public Userfunction getUserfunction(RT rt) throws RLException {
      this.resolve(rt);
      return this.m_function;
   }

   void resolve(RT rt) throws RLException {
      // Lookup happens only while no function is cached. Once one is cached, a function later
      // defined under the same name is not picked up.
      if (this.m_function == null) {
         String name = this.get(0).stringValue(null);
         this.m_function = rt.findUserfunction(name);
         if (this.m_function == null) {
            throw rt.getExceptionFactory().createEngineException("Undefined function: " + name);
         }
      }

   }

   public Value get(int index) throws RLException {
      if (index < 0) {
         throw new EngineException("Funcall.get: Negative index " + index + " out of bounds on this Funcall:" + this.toStringWithParens(), null, null, null, 0, 0);
      } else if (index >= this.m_ptr) {
         throw new EngineException("Funcall.get: Missing argument(s) in function call" + this.toStringWithParens(), null, null, null, 0, 0);
      } else {
         return this.m_v[index];
      }
   }
}
