package oracle.rules.rl.engine.nre;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.rules.rl.engine.shrt.LocalPD;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.ReflectFunctions;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

/**
 * Represents a reference to a property of a fact of java type.
 * <div class=private>
 *
 */
public class JavaFactPropertyBinding extends Value
{
   private int index;
   private String className;
   private String propertyName;

   /**
    * The method field is transient, so it is null after deserialization, and every accessor below
    * re-runs init before using it.
    */
   private transient Method method;

   /**
    * Create a new property binding.
    * @param  index
    * Index of fact in tuple
    * @param  className
    * Fully qualified Java type className
    * @param  propertyName
    * Name of property.
    * @param  rt
    * Run-time system attached to this value.
    */
   JavaFactPropertyBinding(
      int index, String className, String propertyName, NRE rt)
      throws RLException
   {
      this.index = index;
      this.className = className;
      this.propertyName = propertyName;
      init(className, rt);
   }

   /**
    * Boots the transient fields.
    */
   private void init(String javaType, NRE rt) throws RLException
   {
      // A missing property or a property without a getter fails at construction, not at first
      // evaluation.
      LocalPD pd = rt.getClassRegister().getLoadedClass(javaType, rt)
         .getPropertyDescriptor(propertyName);
      if (pd == null)
      {
         throw rt.getExceptionFactory().createEngineException(
            javaType + ": no such property: " + propertyName);
      }
      method = pd.getReadMethod();
      if (method == null)
      {
         throw rt.getExceptionFactory().createEngineException(
            javaType + " property: " + propertyName + " no getter method.");
      }
   }

   /**
    * Return the index of this binding in the fact tuple.
    */
   int getIndex()
   {
      return index;
   }

   /**
    * Return the javaTypeName of the underlying fact.
    */
   String getFactTypeName()
   {
      return this.className;
   }

   /**
    * Return the name of the property.
    */
   String getPropertyName()
   {
      return propertyName;
   }

   /**
    * Return the <code>Class</code> of the underlying property.
    * This method initializes the transient data if not already done.
    */
   Class getPropertyType(NRE rt) throws RLException
   {
      if (method == null)
         init(className, rt);
      return method.getReturnType();
   }

   /**
    * Return the <code>Method</code> for retrieving the value of the
    * property represented by this binding.
    * This method initializes the transient data if not already done.
    */
   Method getReadMethod(NRE rt) throws RLException
   {
      if (method == null)
         init(className, rt);
      return method;
   }

   /**
    * Return a java type class.
    */
   public Class javaType(RTCtx ref) throws RLException
   {
      return getPropertyType((NRE)ref.getRT());
   }

   /**
    * Resolve the property value in the fact tuple.
    */
   public Value resolveValue(RTCtx ref) throws RLException
   {
      NRECtx ctx = (NRECtx)ref;
      NRE rt = (NRE)ctx.getRT();
      if (method == null)
         init(className, rt);
      // The fact is taken from the tuple slot at index, so index must lie within the tuple bound
      // in the context.
      return getProperty(ctx.getFactTuple().getFact(index).getObject(), ctx);
   }

   /**
    * Return the property value from the fact in index position
    * in the fact tuple referenced by this binding.
    */
   private Value getProperty(Object factObject, NRECtx ctx)
      throws RLException
   {
      try
      {
         Object propVal = method.invoke(factObject, Types.s_noArgs);
         return Types.objectToValue(method.getReturnType(), propVal);
      }
      catch (IllegalArgumentException e)
      {
         throw ctx.getExceptionFactory().createEngineException(
            "Argument conversion or method invocation failure for method " +
            method + ".", e);
      }
      catch (InvocationTargetException e)
      {
         // An exception thrown by the getter itself is passed on as a user exception, not wrapped
         // as an engine error.
         throw ReflectFunctions.userException(e.getTargetException(), ctx);
      }
      catch (IllegalAccessException e)
      {
         throw ctx.getExceptionFactory().createEngineException(
            className + ": Method, " + method + ", is not accessible", e);
      }
   }

   /**
    * Return the value type code of a java fact property binding.
    */
   public int type()
   {
      // This is the fixed type code used for java fact property bindings.
      return 4096;
   }

   /**
    * Return a string representation of this class.
    */
   public String toString()
   {
      return "Binding " + className + "." + propertyName +
         " to fact at tuple index " + index + ".";
   }

   /**
    * Return a hash code that is the sum of the hash codes
    * for the className and property name and the index of the fact
    * in the fact tuple.
    */
   public int hashCode()
   {
      // Shifting the index by 11 keeps bindings that differ only in their tuple slot from sharing
      // a hash code.
      return
         className.hashCode() +
         propertyName.hashCode() +
         (index << 11);
   }

   /**
    * Return true if and only if the type, className, property name
    * and index of the passed in value are the same as this one.
    */
   public boolean equals(Value value)
   {
      if (!(value instanceof JavaFactPropertyBinding))
         return false;
      JavaFactPropertyBinding b = (JavaFactPropertyBinding)value;
      return index == b.index &&
         className.equals(b.className) &&
         propertyName.equals(b.propertyName);
   }
}
