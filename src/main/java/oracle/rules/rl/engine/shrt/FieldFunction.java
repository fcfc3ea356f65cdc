/*
 * Reads or writes one public field of a Java class through reflection, exposed as a callable
 * engine function. The constructor looks the field up once and records whether it is static. The
 * Field object is transient, so after deserialization it is null, and getFieldType and call re-run
 * init before first use. call takes its operands from index 1 of the argument vector: an optional
 * target object, then the new value for a write. It converts between engine values and Java
 * objects using the field's declared type.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import oracle.rules.rl.exceptions.RLException;

public class FieldFunction implements Userfunction, Serializable {
   private String name;
   private Class cl;
   private String fieldName;
   private boolean isGet;
   private boolean isStatic;
   private transient Field field;

   public FieldFunction(String name, Class cl, String fieldName, boolean isGet, RT rt) throws RLException {
      this.name = name;
      this.cl = cl;
      this.fieldName = fieldName;
      this.isGet = isGet;
      this.init(rt);
   }

   private void init(RT rt) throws RLException {
      try {
         // Class.getField finds only public fields, including inherited ones. A non-public field
         // therefore ends up in the "does not exist" branch.
         this.field = this.cl.getField(this.fieldName);
         this.isStatic = Modifier.isStatic(this.field.getModifiers());
      } catch (NoSuchFieldException e) {
         throw rt.getExceptionFactory().createEngineException("Field " + this.fieldName + " does not exist in class " + this.cl.getName() + ".", e);
      } catch (SecurityException e) {
         throw rt.getExceptionFactory().createEngineException("Unable to access field " + this.fieldName + " in class " + this.cl.getName() + ".", e);
      }
   }

   public String getName() {
      return this.name;
   }

   public String getFieldName() {
      return this.fieldName;
   }

   public Class getFieldType(RT rt) throws RLException {
      if (this.field == null) {
         this.init(rt);
      }

      return this.field.getType();
   }

   public boolean isStatic() {
      return this.isStatic;
   }

   public boolean isGet() {
      return this.isGet;
   }

   public Class getContainingClass() {
      return this.cl;
   }

   public Value call(ValueVector vector, RTCtx ctx) throws RLException {
      RT rt = ctx.getRT();
      if (this.field == null) {
         this.init(rt);
      }

      int argIndex = 1;
      Object target = null;
      // A static field may be accessed without a target object argument.
      boolean readTarget = true;
      if (this.isStatic) {
         // A static getter takes a target only when the vector holds exactly two entries (name and
         // target), and a static setter only when it holds three (name, target and value). With
         // any other size, the value, if there is one, sits at index 1.
         if (vector.size() != (this.isGet ? 2 : 3)) {
            readTarget = false;
         }
      }

      if (readTarget) {
         Value targetValue = vector.get(argIndex++).resolveValue(ctx);
         // A null target fails before any reflection, with the engine's field-access null-pointer
         // exception naming the field and the class.
         if (((ObjectValue)targetValue).isNull()) {
            throw ctx.getExceptionFactory().createFieldAccessRLNPE(this.fieldName, this.cl.getName());
         }

         target = targetValue.javaObjectValue(ctx);
      }

      // Declared outside the try so the IllegalArgumentException message can report the value
      // being written. It stays null for a get.
      Value newValue = null;

      try {
         if (this.isGet) {
            Object fieldValue = this.field.get(target);
            return Types.objectToValue(this.field.getType(), fieldValue);
         } else {
            newValue = vector.get(argIndex).resolveValue(ctx);
            this.field.set(target, Types.valueToObject(this.field.getType(), newValue, ctx));
            return newValue;
         }
      } catch (IllegalAccessException e) {
         throw ctx.getExceptionFactory().createEngineException("Field " + this.field + " was not accessible.");
      } catch (IllegalArgumentException e) {
         throw ctx.getExceptionFactory().createEngineException("Invalid argument encountered accessing field " + this.field + (this.isGet ? "." : " (new value of: " + newValue + ")."));
      }
   }
}
