package oracle.rules.rl.engine.nre;

import java.lang.reflect.Method;

import oracle.rules.rl.engine.shrt.LocalPD;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.exceptions.RLException;

/**
 * Represents a fact of java type.
 * <div class=private>
 *
 */
public class JavaFact extends Fact
{
   /**
    * True if and only if modifications to the wrapped java
    * object will call <code>modify</code> against the fact.
    */
   private boolean changeNotifier;

   /**
    * Create a new object fact.
    * @param  javaType
    * Java type of the fact.
    * @param  ctx
    * Run-time context.
    * @param  fact
    * Java object associated with the fact.
    * @param  notify
    * If true then the assert operation registers for change notifications.
    */
   public JavaFact(String javaType, NRECtx ctx, Object fact, boolean notify)
      throws RLException
   {
      super(javaType, fact, (NRE)ctx.getRT());
      changeNotifier = notify;
   }

   /**
    * Sets the change notifier flag, thereby indicating that
    * this fact has asserted for change notification.
    */
   void setChangeNotifier()
   {
      changeNotifier = true;
   }

   /**
    * Returns <code>true</code> if and only if this fact was
    * assert with change notification.
    */
   public boolean hasChangeNotifier()
   {
      return changeNotifier;
   }

   /**
    * Adds the fact properties to <code>buffer</code>.
    * The fact properties are enclosed in parentheses.
    */
   protected void addFactProperties(NRECtx ctx, StringBuilder buffer)
   {
      buffer.append("(");

      // Without a context no class register is reachable, so only the empty parentheses are
      // written.
      if (ctx == null)
      {
         buffer.append(")");
         return;
      }

      NRE rt = (NRE)ctx.getRT();
      int added = 0;
      Object javaObject = getObject();
      try
      {
         for (LocalPD pd : rt.getClassRegister().getLoadedClass(
                 javaObject.getClass().getName(), rt).getPropertyDescriptorMap().values())
         {
            // The class pseudo-property from getClass is skipped; only real bean properties are
            // listed.
            if (pd.getName().equals("class"))
               continue;
            Method readMethod = pd.getReadMethod();
            if (readMethod == null)
               continue;

            // A getter that throws stops the listing, and the exception text is appended in place
            // of the remaining properties.
            Object value = readMethod.invoke(javaObject, Types.s_noArgs);
            // A separator is written before every property except the first; for example, two
            // properties give "(a : 1, b : 2)".
            if (added++ != 0)
               buffer.append(", ");
            buffer.append(pd.getName());
            buffer.append(" : ");
            addWatchString(value, readMethod.getReturnType(), buffer);
         }
      }
      catch (Exception e)
      {
         buffer.append(e.toString());
      }
      buffer.append(")");
   }
}
