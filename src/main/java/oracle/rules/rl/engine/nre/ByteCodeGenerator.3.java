package oracle.rules.rl.engine.nre;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.RLProperty;
import oracle.rules.rl.RuleSession;
import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.ConstructorFunction;
import oracle.rules.rl.engine.shrt.Deffunction;
import oracle.rules.rl.engine.shrt.Defglobal;
import oracle.rules.rl.engine.shrt.FieldFunction;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.FuncallValue;
import oracle.rules.rl.engine.shrt.JavaPropertyFunction;
import oracle.rules.rl.engine.shrt.LoadedClass;
import oracle.rules.rl.engine.shrt.LocalPD;
import oracle.rules.rl.engine.shrt.MethodFunction;
import oracle.rules.rl.engine.shrt.ObjectValue;
import oracle.rules.rl.engine.shrt.RLPropertyFunction;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.StringValue;
import oracle.rules.rl.engine.shrt.Userfunction;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.Variable;
import oracle.rules.rl.engine.shrt.WatchConstants;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.trace.DecisionTrace;

/**
 * Emits JVM bytecode through ASM for one rule-language function call, leaving its value on the
 * operand stack. Built-in functions are matched by name; other calls are matched by their
 * Userfunction subtype.
 */
public class ByteCodeGenerator implements Opcodes {

  /*
   * Lookup of the Primitive description for each primitive type name.
   */
  private static class PrimitiveHelper {

    /**
     * Keys are Java primitive type names as given by Class.getName(), for example "int". Reference
     * type names are absent, so lookup returns null for them.
     */
    static Map<String, Primitive> primitives = new HashMap<String, Primitive>();

    /*
     * Populate the primitives Map with a single Primitive object for each of
     * the primitive types. These provided mechanisms for looking up the
     * Primitive object given a type name.
     */
    static {
      primitives.put("byte", new Primitive(byte.class, "Byte", 'B',
                                           Opcodes.T_BYTE));
      primitives.put("char", new Primitive(char.class, "Char", 'C',
                                           Opcodes.T_CHAR));
      primitives.put("short", new Primitive(short.class, "Short", 'S',
                                            Opcodes.T_SHORT));
      primitives.put("int", new Primitive(int.class, "Int", 'I',
                                          Opcodes.T_INT));
      primitives.put("long", new Primitive(long.class, "Long", 'J',
                                           Opcodes.T_LONG));
      primitives.put("float", new Primitive(float.class, "Float", 'F',
                                            Opcodes.T_FLOAT));
      primitives.put("double", new Primitive(double.class, "Double", 'D',
                                             Opcodes.T_DOUBLE));
      primitives.put("boolean", new Primitive(boolean.class, "Boolean", 'Z',
                                              Opcodes.T_BOOLEAN));
    }

    /**
     * Return the Primitive specified by name. If the name is not a
     * primitive then the return of null indicates that.
     *
     * @return the Primitive object for the given name, <code>null</code>
     * if not an existing Primitive
     */
    static Primitive getPrimitive(String name) {
      return primitives.get(name);
    }

  }

  /**
   * This defines a single primitive type with assorted type based values for
   * defining instructions and other features.
   */
  private static class Primitive {
    private Class type;
    private String cc; // Camel Case name (used to build method names)
    private char code; // type descriptor character (used for signatures)
    private int atype; // NEWARRAY operand
    Primitive(Class type, String cc, char code, int atype) {
      this.type = type;
      this.cc = cc;
      this.code = code;
      this.atype = atype;
    }
    Class getType() {
      return type;
    }
    String getCC() {
      return cc;
    }
    char getCode() {
      return code;
    }
    int getAType() {
      return atype;
    }
  }

  /**
   * A named local variable, where index is its JVM local slot.
   */
  private static class LVar {
    private String name;
    private int index;
    private Class type;
    LVar(String name, Class type, int index) {
      this.name = name;
      this.type = type;
      this.index = index;
    }
    String getName() {
      return name;
    }
    Class getType() {
      return type;
    }
    int getIndex() {
      return index;
    }
  }

  /**
   * A node in a tree of code entries. addBlock records this block as the child's parent.
   */
  private static class Block {

    Block parent;
    List<Object> code = new ArrayList<Object>(); // entries are Block or Value
    boolean lastAction;

    void addBlock(Block b) {
      b.parent = this;
      code.add(b);
    }

    void addValue(Value v) {
      code.add(v);
    }

  }

  /**
   * clone makes a shallow copy: the block, opcode and LVar are shared with the original.
   */
  private static class StmtCtx implements Cloneable {

    Block currentBlock;
    Integer op;
    LVar returnValue;

    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }
  }

  /**
   * The type left on the stack by generated code and whether it ended in a
   * return or a throw.
   */
  private static class GeneratedInfo {

    /**
     * void means the generated code left nothing on the stack.
     */
    private Class typeOnStack = void.class;
    private boolean actionWasReturn;
    private boolean actionWasThrow;

    Class getTypeOnStack() {
      return typeOnStack;
    }

    void setTypeOnStack(Class typeOnStack) {
      this.typeOnStack = typeOnStack;
    }

    boolean actionWasReturn() {
      return actionWasReturn;
    }

    void setActionWasReturn(boolean actionWasReturn) {
      this.actionWasReturn = actionWasReturn;
    }

    boolean actionWasThrow() {
      return actionWasThrow;
    }

    void setActionWasThrow(boolean actionWasThrow) {
      this.actionWasThrow = actionWasThrow;
    }
  }


  /**
   * Generates code for one funcall. expectedType is a hint passed on to operands that supports
   * numeric widening. The returned info gives the type left on the stack and whether the code
   * ended in a return or a throw.
   */
  static GeneratedInfo generate(FuncallValue fcv, NRECtx ctx, CGCtx cgCtx, MethodCtx methodCtx, StmtCtx stmtCtx, Class expectedType) throws RLException {
    Funcall funcall = fcv.funcallValue(ctx);
    NRE rt = (NRE) ctx.getRT();
    MethodVisitor mv = methodCtx.getMethodVisitor();
    // Slot of the runtime context, which is passed to most ByteCodeSupport helpers.
    int my_ctx = methodCtx.getLocalVar("ctx").getIndex();
    Userfunction uf = funcall.getUserfunction(rt);
    GeneratedInfo res = new GeneratedInfo();
    // The action flag is read once and then cleared, so every nested operand is generated in value
    // mode. Only this outermost call may omit the result of a setter-like form.
    boolean actionMode = methodCtx.isAction();
    methodCtx.setAction(false);
    Block b = stmtCtx.currentBlock;
    // Short-circuit and: each operand leaves 0 or 1, and the first 0 jumps straight to pushing 0,
    // so later operands are never evaluated. For (and a b c) with b false, c is skipped. With no
    // operands the result is 1.
    if (uf.getName().equals("and")) {
      Label getout = new Label();
      for (int i=1; i<funcall.size(); i++) {
        generate(funcall.get(i), ctx, cgCtx, methodCtx, stmtCtx, expectedType);
        mv.visitJumpInsn(IFEQ,getout);
      }
      mv.visitInsn(ICONST_1);
      Label endl = new Label();
      mv.visitJumpInsn(GOTO,endl);
      mv.visitLabel(getout);
      mv.visitInsn(ICONST_0);
      mv.visitLabel(endl);
      res.setTypeOnStack(boolean.class);

    } else if (uf.getName().equals("or")) {
      // Short-circuit or: the first nonzero operand jumps to pushing 1 and later operands are
      // skipped. With no operands the result is 0.
      Label getout = new Label();
      for (int i=1; i<funcall.size(); i++) {
        generate(funcall.get(i), ctx, cgCtx, methodCtx, stmtCtx, expectedType);
        mv.visitJumpInsn(IFNE,getout);
      }
      mv.visitInsn(ICONST_0);
      Label endl = new Label();
      mv.visitJumpInsn(GOTO,endl);
      mv.visitLabel(getout);
      mv.visitInsn(ICONST_1);
      mv.visitLabel(endl);
      res.setTypeOnStack(boolean.class);

    } else if (uf.getName().equals("not")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, expectedType);
      // XOR with 1 flips 0 to 1 and 1 to 0. This relies on the operand being exactly 0 or 1.
      mv.visitInsn(ICONST_1);
      mv.visitInsn(IXOR);
      res.setTypeOnStack(boolean.class);

    } else if (uf.getName().equals("==") || uf.getName().equals("!=") ||
               uf.getName().equals(">") || uf.getName().equals("<") || uf.getName().equals(">=") || uf.getName().equals("<=")) {
      res = compareNumeric(uf.getName(), funcall, ctx, cgCtx, methodCtx, stmtCtx);

    } else if (uf.getName().equals("eq") || uf.getName().equals("neq")) {
      Value left = funcall.get(1);
      Value right = funcall.get(2);
      Class leftType = left.javaType(ctx);
      Class rightType = right.javaType(ctx);
      if (leftType == boolean.class && rightType == boolean.class) {
        // Two boolean constants are decided at generation time by reference, so BooleanValue.TRUE
        // and BooleanValue.FALSE must be the only instances.
        if (left instanceof BooleanValue && right instanceof BooleanValue) {
            if (left == right) {
                mv.visitInsn(ICONST_1);
            } else {
                mv.visitInsn(ICONST_0);
            }
        } else if (left instanceof BooleanValue) {
          generate(right, ctx, cgCtx, methodCtx, stmtCtx, expectedType);
          // x eq true is just x, so nothing is emitted for it. x eq false is !x, done with XOR 1.
          if (left == BooleanValue.FALSE) {
            mv.visitInsn(ICONST_1);
            mv.visitInsn(IXOR);
          }
        } else if (right instanceof BooleanValue) {
          generate(left, ctx, cgCtx, methodCtx, stmtCtx, expectedType);
          if (right == BooleanValue.FALSE) {
            mv.visitInsn(ICONST_1);
            mv.visitInsn(IXOR);
          }
        } else {
          generate(left, ctx, cgCtx, methodCtx, stmtCtx, expectedType);
          generate(right, ctx, cgCtx, methodCtx, stmtCtx, expectedType);
          // a XOR b is 1 when the two differ; XOR 1 turns that into equality. For a=1 and b=1:
          // 1^1=0, then 0^1=1.
          mv.visitInsn(IXOR);
          mv.visitInsn(ICONST_1);
          mv.visitInsn(IXOR);
        }
      } else {
        generate(left, ctx, cgCtx, methodCtx, stmtCtx, expectedType);
        generate(right, ctx, cgCtx, methodCtx, stmtCtx, expectedType);
        mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "objectEquality", "(Ljava/lang/Object;Ljava/lang/Object;)Z");
      }
      // The neq form reuses whichever eq sequence was emitted above and flips its 0/1 result.
      if (uf.getName().equals("neq")) {
        mv.visitInsn(ICONST_1);
        mv.visitInsn(IXOR);
      }
      res.setTypeOnStack(boolean.class);

    } else if (uf.getName().contains("(comparable)")) {
      String op = "Oops"; // to force a break if we have a control flow problem
      if (uf.getName().equals("==(comparable)")) {
        op = "comparableEQ";
      } else if (uf.getName().equals("!=(comparable)")) {
        op = "comparableNE";
      } else if (uf.getName().equals(">(comparable)")) {
        op = "comparableGT";
      } else if (uf.getName().equals("<(comparable)")) {
        op = "comparableLT";
      } else if (uf.getName().equals(">=(comparable)")) {
        op = "comparableGE";
      } else if (uf.getName().equals("<=(comparable)")) {
        op = "comparableLE";
      }
      generate(funcall.get(1), ctx, cgCtx, methodCtx,stmtCtx, null);
      generate(funcall.get(2), ctx, cgCtx, methodCtx,stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", op, "(Ljava/lang/Object;Ljava/lang/Object;Loracle/rules/rl/engine/nre/NRECtx;)Z");
      res.setTypeOnStack(boolean.class);

    } else if (uf instanceof MethodFunction) {
      MethodFunction mf = (MethodFunction)uf;
      Method m = mf.getMethod(rt);
      Class containingClass = m.getDeclaringClass();
      // Entry 0 of the funcall is not an argument. Instance calls use entry 1 as the receiver and
      // take arguments from 2; static calls take them from 1.
      int startIndex = 2;
      if (mf.isStatic()) {
        startIndex = 1;
      } else {
        Value obj = funcall.get(1);
        generate(obj, ctx, cgCtx, methodCtx, stmtCtx, null);
        // The access check consumes a copy of the receiver, so DUP keeps the original for the
        // invocation. Pattern-bound receivers skip the check.
        if (!(obj instanceof PatternBinding)) {
          mv.visitInsn(DUP);
          mv.visitLdcInsn(containingClass.getName());
          mv.visitLdcInsn(m.getName());
          mv.visitVarInsn(ALOAD, my_ctx);
          mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkMethodAccess", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Loracle/rules/rl/engine/nre/NRECtx;)V");
        }
      }
      Class[] parms = m.getParameterTypes();
      for (int i=0; i<funcall.size()-startIndex; i++) {
        Class expectedParmType = null;
        // Only primitive parameters pass an expected type, so numeric operands are produced in the
        // width the descriptor requires. Reference parameters pass null.
        if (parms[i].isPrimitive())
          expectedParmType = parms[i];
        generate(funcall.get(i+startIndex), ctx, cgCtx, methodCtx, stmtCtx, expectedParmType);
      }
      // The JVM requires INVOKEINTERFACE when the declaring class is an interface. INVOKEVIRTUAL
      // against an interface fails verification.
      int invokeType;
      if (mf.isStatic())
        invokeType = INVOKESTATIC;
      else if (containingClass.isInterface())
        invokeType = INVOKEINTERFACE;
      else
        invokeType = INVOKEVIRTUAL;
      mv.visitMethodInsn(invokeType, Type.getInternalName(containingClass), m.getName(), Type.getMethodDescriptor(m));
      res.setTypeOnStack(m.getReturnType());

    } else if (uf instanceof FieldFunction) {
      FieldFunction ff = (FieldFunction)uf;
      Class containingClass = ff.getContainingClass();
      String fieldName = ff.getFieldName();
      Class fieldType = ff.getFieldType(rt);
      boolean isStatic = ff.isStatic();
      boolean isGet = ff.isGet();
      int arg = 1;
      boolean checkAccess = false;
      // An object operand is present for every instance field, and for a static field only when
      // the funcall has an extra entry: 2 entries for a get, 3 for a set.
      if (!isStatic || funcall.size()==(isGet?2:3)) {
        checkAccess = true;
      }
      if (checkAccess) {
        Value fieldObj = funcall.get(arg++);
        generate(fieldObj, ctx, cgCtx, methodCtx, stmtCtx, null);
        if (!(fieldObj instanceof PatternBinding)) {
          mv.visitInsn(DUP);
          mv.visitLdcInsn(containingClass.getName());
          mv.visitLdcInsn(fieldName);
          mv.visitVarInsn(ALOAD, my_ctx);
          mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkFieldAccess", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Loracle/rules/rl/engine/nre/NRECtx;)V");
        }
      }
      int oper;
      if (isGet) {
        if (isStatic)
          oper = GETSTATIC;
        else
          oper = GETFIELD;
        res.setTypeOnStack(fieldType);
      } else {
        // Outside action mode a copy of the target is kept, so the field can be read back after
        // the store and left as the expression's value.
        if (actionMode) {
          // Do nothing
        } else {
          mv.visitInsn(DUP);
        } 
        if (isStatic)
          oper = PUTSTATIC;
        else
          oper = PUTFIELD;
        generate(funcall.get(arg++), ctx, cgCtx, methodCtx,stmtCtx, null);
      }
      mv.visitFieldInsn(oper, Type.getInternalName(containingClass), fieldName, Type.getDescriptor(fieldType));
      if (! actionMode && !isGet) {
        if (isStatic)
          oper = GETSTATIC;
        else
          oper = GETFIELD;
        mv.visitFieldInsn(oper, Type.getInternalName(containingClass), fieldName, Type.getDescriptor(fieldType));
        res.setTypeOnStack(fieldType);
      }

    } else if (uf instanceof RLPropertyFunction) {
      RLPropertyFunction rpf = (RLPropertyFunction)uf;
      Class propertyType = rpf.getPropertyType();
      String propertyName = rpf.getPropertyName();
      RLClass containingClass = rpf.getContainingClass();
      boolean isGet = rpf.isGet();
      Value rlcObj = funcall.get(1);
      generate(rlcObj, ctx, cgCtx, methodCtx, stmtCtx, null);

      // The object is parked in a local because it is needed three times: for the access check,
      // for getRLClass, and as the argument to the property getter or setter.
      LVar rlo = methodCtx.addLocalVar("rlo", RLObject.class, false);
      mv.visitVarInsn(ASTORE, rlo.getIndex());

      // This temp holds the value being set, because RLProperty setters return void. It is
      // allocated for gets as well and released at the end either way.
      LVar v = methodCtx.addLocalVar(methodCtx.nextTempVarName(), propertyType, false);

      if (!(rlcObj instanceof PatternBinding)) {
        mv.visitVarInsn(ALOAD, rlo.getIndex());
        mv.visitLdcInsn(containingClass.getName());
        mv.visitLdcInsn(propertyName);
        mv.visitVarInsn(ALOAD, my_ctx);
        mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkPropertyAccess", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Loracle/rules/rl/engine/nre/NRECtx;)V");
      }
      Primitive primHelper = PrimitiveHelper.getPrimitive(propertyType.getName());

      // The RLProperty is looked up at run time by name from the object's own RLClass, not from
      // the statically known containing class.
      mv.visitVarInsn(ALOAD, rlo.getIndex());
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLObject", "getRLClass", "()Loracle/rules/rl/RLClass;");

      mv.visitLdcInsn(propertyName);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLClass", "getProperty", "(Ljava/lang/String;)Loracle/rules/rl/RLProperty;");
      mv.visitVarInsn(ALOAD, rlo.getIndex());
      if (isGet) {
        res.setTypeOnStack(propertyType);
      } else {
        generate(funcall.get(2), ctx, cgCtx, methodCtx,stmtCtx, null); // The value to set the property to
        if (actionMode) {
            res.setTypeOnStack(void.class);
        } else {
          // Store then load keeps a copy in v while leaving the value on the stack for the setter.
          mv.visitVarInsn(Type.getType(propertyType).getOpcode(ISTORE), v.getIndex());
          mv.visitVarInsn(Type.getType(propertyType).getOpcode(ILOAD), v.getIndex());
          res.setTypeOnStack(propertyType);
        }
      }
      // Primitive properties use typed accessors to avoid boxing. For int the name is "getInt"
      // with descriptor "(Loracle/rules/rl/RLObject;)I", or "setInt" with
      // "(Loracle/rules/rl/RLObject;I)V".
      if (primHelper != null) {
        if (isGet) {
          mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty", "get"+primHelper.getCC(), "(Loracle/rules/rl/RLObject;)"+primHelper.getCode());
        } else {
          mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty", "set"+primHelper.getCC(), "(Loracle/rules/rl/RLObject;"+primHelper.getCode()+")V");
        }
      } else {
        if (isGet) {
          mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty", "get", "(Loracle/rules/rl/RLObject;)Ljava/lang/Object;");
          // The generic get returns Object, so a CHECKCAST is needed before the value can be used
          // as propertyType.
          mv.visitTypeInsn(CHECKCAST, Type.getInternalName(propertyType));
        } else {
          mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty", "set", "(Loracle/rules/rl/RLObject;Ljava/lang/Object;)V");
        }
      }
      // The setter left nothing on the stack, so the saved value is reloaded as the expression
      // result.
      if (!isGet && !actionMode) {
          mv.visitVarInsn(Type.getType(propertyType).getOpcode(ILOAD), v.getIndex());
      }
      // Temps are released in the reverse order of their allocation.
      methodCtx.removeLocalVar(v.getName());
      methodCtx.removeLocalVar(rlo.getName());

    } else if (uf instanceof JavaPropertyFunction) {
      JavaPropertyFunction jpf = (JavaPropertyFunction)uf;
      Class propertyType = jpf.getPropertyType(rt);
      String propertyName = jpf.getPropertyName();
      Method m = jpf.getMethod(rt);
      Class containingClass = m.getDeclaringClass();

      Value obj = funcall.get(1);

      generate(obj, ctx, cgCtx, methodCtx, stmtCtx, null);
      if (!(obj instanceof PatternBinding)) {
        mv.visitInsn(DUP);
        mv.visitLdcInsn(containingClass.getName());
        mv.visitLdcInsn(propertyName);
        mv.visitVarInsn(ALOAD, my_ctx);
        mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkPropertyAccess", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Loracle/rules/rl/engine/nre/NRECtx;)V");
      }
      if (!jpf.isGet()) {
        generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
        if (actionMode) {
          res.setTypeOnStack(void.class);
        } else {
          // DUP2_X1 is needed for long and double because they take two stack slots. Either form
          // copies the new value beneath the receiver (receiver, value becomes value, receiver,
          // value), so the value survives the setter call and becomes the expression result.
          if (propertyType==Long.TYPE || propertyType==Double.TYPE) {
            mv.visitInsn(DUP2_X1);
          } else {
            mv.visitInsn(DUP_X1);
          }
        }
      }
      int invokeType;
      if (containingClass.isInterface())
        invokeType = INVOKEINTERFACE;
      else
        invokeType = INVOKEVIRTUAL;
      mv.visitMethodInsn(invokeType, Type.getInternalName(containingClass), m.getName(), Type.getMethodDescriptor(m));
      if (!actionMode) {
        res.setTypeOnStack(propertyType);
      }

    } else if (uf instanceof ConstructorFunction) {
      ConstructorFunction cf = (ConstructorFunction)uf;
      Class containingClass = cf.getContainingClass();
      Constructor c = cf.getConstructor(rt);
      // INVOKESPECIAL <init> consumes one reference. The DUP leaves the constructed object as the
      // result.
      mv.visitTypeInsn(NEW, Type.getInternalName(containingClass));
      mv.visitInsn(DUP);
      Class[] parms = c.getParameterTypes();
      for (int i=1; i<funcall.size(); i++) {
        Class expectedParmType = null;
        // Funcall entry i corresponds to constructor parameter i-1, because entry 0 is not an
        // argument.
        if (parms[i-1].isPrimitive())
          expectedParmType = parms[i-1];
        generate(funcall.get(i), ctx, cgCtx, methodCtx, stmtCtx, expectedParmType);
      }
      mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(containingClass), "<init>", Type.getConstructorDescriptor(c));
      res.setTypeOnStack(containingClass);

    } else if (uf.getName().equals("anyOf")) {

      Value op = funcall.get(1);
      Class type = op.javaType(ctx);
      Collection<Value> values = (Collection<Value>)((ObjectValue)funcall.get(2)).javaObjectValue(ctx);

      // anyOf has three strategies. A primitive operand with at most 52 candidates gets an inline
      // compare chain. A primitive with more, or a reference with more than 4, gets a HashSet
      // field built once. A reference with 4 or fewer gets an inline objectEquality chain. Enums
      // are rejected.
      if (type.isPrimitive() && values.size() <= 52) {

        // primitive-type handling

        generate(op, ctx, cgCtx, methodCtx,stmtCtx, null);
        
        String varName = methodCtx.nextTempVarName();
        // The operand is evaluated once into a temp and reloaded for each candidate, so side
        // effects happen only once.
        LVar lVar = methodCtx.addLocalVar(varName, type, false);
        int asto = Type.getType(type).getOpcode(ISTORE);
        int asld = Type.getType(type).getOpcode(ILOAD);
        mv.visitVarInsn(asto, lVar.getIndex());

        Label lTRUE = new Label();
        Label lFALSE = new Label();

        for (Value value: values) {

          Class testType = value.javaType(ctx);
          // Each candidate is compared in the type returned by implicitNumericConversionType for
          // the pair. The loaded operand is converted when getConversionOp gives an opcode;
          // Integer.MIN_VALUE means no conversion is needed.
          testType = implicitNumericConversionType(type, testType);

          mv.visitVarInsn(asld, lVar.getIndex());

          int conversion = getConversionOp(type, testType);
          if (conversion != Integer.MIN_VALUE)
            mv.visitInsn(conversion);

          generate(value, ctx, cgCtx, methodCtx,stmtCtx, testType);

          int jmpInstr;
          // int compares directly with an IF_ICMP jump. long needs LCMP, and float or double need
          // an FCMP or DCMP, before an IF jump on the resulting -1, 0 or 1. Any other comparison
          // type aborts generation.
          if (testType == int.class) {
            jmpInstr = getIntCompareOp("==", false);
          } else if (testType == long.class) {
            mv.visitInsn(LCMP);
            jmpInstr = getIfCondOp("==", false);
          } else if (testType == double.class || testType == float.class) {
            mv.visitInsn(getFPCompareOp("==", testType));
            // the following instruction compares the result of the above operation
            jmpInstr = getIfCondOp("==", false);
          } else {
            throw new RuntimeException("ERROR: AnyOf CMP not handled");
          }

          // The first matching candidate jumps to push 1; falling off the end of the chain pushes
          // 0.
          mv.visitJumpInsn(jmpInstr, lTRUE);

        }

        mv.visitInsn(ICONST_0);

        mv.visitJumpInsn(GOTO, lFALSE);
        mv.visitLabel(lTRUE);
        mv.visitInsn(ICONST_1);

        mv.visitLabel(lFALSE);

        res.setTypeOnStack(boolean.class);

        methodCtx.removeLocalVar(varName);

      } else if (Enum.class.isAssignableFrom(type)) {

        throw new RuntimeException("ERROR: AnyOf Enums not handled");

      } else if (type.isPrimitive() || values.size() > 4) {

        // HashSet Handling

        String setname = "anyOf"+cgCtx.getNewFieldNumber();
        String setinit = "init_"+setname;

        // Build the set.

        ClassWriter rf = cgCtx.getClassCtx().getClassWriter();
        rf.visitField(Opcodes.ACC_PUBLIC, setname, Type.getDescriptor(java.util.HashSet.class), null, null).visitEnd();

        // A call to the init method is added to the constructor, so the set is filled once per
        // instance of the generated class rather than on each evaluation.
        MethodCtx mc = cgCtx.getConstructorMethodContext();
        MethodVisitor mv6 = mc.getMethodVisitor();
        mv6.visitVarInsn(Opcodes.ALOAD, 0);
        mv6.visitMethodInsn(Opcodes.INVOKEVIRTUAL, cgCtx.getClassCtx().getInternalName(), setinit, "()V");

        MethodVisitor mv5 = rf.visitMethod(Opcodes.ACC_PUBLIC, setinit, "()V", null, null);

        mv5.visitCode();

        String hashSet = Type.getType(java.util.HashSet.class).getInternalName();

        mv5.visitTypeInsn(Opcodes.NEW, hashSet);
        mv5.visitInsn(Opcodes.DUP);
        mv5.visitMethodInsn(Opcodes.INVOKESPECIAL, hashSet, "<init>", "()V");

        for (Value value: values) {
          // add consumes the set reference and returns a boolean. DUP keeps the set for the next
          // element, and POP drops the boolean.
          mv5.visitInsn(Opcodes.DUP);
          if (value.isNumeric(ctx)) {
            generateNumericLiteral(value, ctx, cgCtx, mc, null);
            // Membership uses equals on boxed values, so a candidate only matches when it boxes to
            // the same wrapper class as the operand. For example, Integer 3 does not equal Long 3.
            generateWrapperFor(value.javaType(ctx), mv5);
          } else if (value instanceof StringValue) {
            mv5.visitLdcInsn(value.stringValue(ctx));
          } else {
            throw new RuntimeException("anyOf: unexpected type: "+value.javaType(ctx));
          }
          mv5.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/HashSet", "add", "(Ljava/lang/Object;)Z");
          mv5.visitInsn(Opcodes.POP);
        }

        // At this point the stack holds only the new set. Pushing this and swapping gives the
        // this, value order that PUTFIELD requires.
        mv5.visitVarInsn(Opcodes.ALOAD, 0);
        mv5.visitInsn(Opcodes.SWAP);
        mv5.visitFieldInsn(Opcodes.PUTFIELD, cgCtx.getClassCtx().getInternalName(), setname, Type.getDescriptor(java.util.HashSet.class));

        mv5.visitInsn(Opcodes.RETURN);

        mv5.visitMaxs(-1,-1);
        mv5.visitEnd();

        // test membership in the set

        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, cgCtx.getClassCtx().getInternalName(), setname, Type.getDescriptor(java.util.HashSet.class));

        generate(op, ctx, cgCtx, methodCtx,stmtCtx, null);

        // A primitive operand is boxed so that HashSet.contains compares it against the boxed
        // candidates.
        if (type.isPrimitive())
          generateWrapperFor(type, mv);

        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/HashSet", "contains", "(Ljava/lang/Object;)Z");

      } else {

        // if/else handling

        generate(op, ctx, cgCtx, methodCtx,stmtCtx, null);
        
        String varName = methodCtx.nextTempVarName();
        LVar lVar = methodCtx.addLocalVar(varName, type, false);
        int asto = Type.getType(type).getOpcode(ISTORE);
        int asld = Type.getType(type).getOpcode(ILOAD);
        mv.visitVarInsn(asto, lVar.getIndex());

        Label lTRUE = new Label();
        Label lFALSE = new Label();

        for (Value value: values) {

          mv.visitVarInsn(asld, lVar.getIndex());

          generate(value, ctx, cgCtx, methodCtx,stmtCtx, null);

          mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "objectEquality", "(Ljava/lang/Object;Ljava/lang/Object;)Z");

          // objectEquality leaves 1 on a match, which IFGT takes as a jump to the true label.
          mv.visitJumpInsn(IFGT,lTRUE);

        }

        mv.visitInsn(ICONST_0);
        mv.visitJumpInsn(GOTO,lFALSE);
        mv.visitLabel(lTRUE);
        mv.visitInsn(ICONST_1);
        mv.visitLabel(lFALSE);

        res.setTypeOnStack(boolean.class);

        methodCtx.removeLocalVar(varName);

      }

    } else if (uf.getName().equals("castTo")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      // checkCast consumes a copy together with the type name from entry 2. The CHECKCAST that
      // follows gives the verifier the static type of the result.
      mv.visitInsn(DUP);
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkCast", "(Ljava/lang/Object;Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)V");
      Class castType = fcv.javaType(ctx);
      mv.visitTypeInsn(CHECKCAST, Type.getInternalName(castType));
      res.setTypeOnStack(castType);

    } else if (uf.getName().equals("float")) {
      Value op = funcall.get(1);
      generate(op, ctx, cgCtx, methodCtx, stmtCtx, null);
      generateExplicitNumericConversion(op.javaType(ctx), float.class, ctx, cgCtx, methodCtx);
      res.setTypeOnStack(float.class);

    } else if (uf.getName().equals("double")) {
      Value op = funcall.get(1);
      generate(op, ctx, cgCtx, methodCtx, stmtCtx, null);
      generateExplicitNumericConversion(op.javaType(ctx), double.class, ctx, cgCtx, methodCtx);
      res.setTypeOnStack(double.class);

    } else if (uf.getName().equals("int")) {
      Value op = funcall.get(1);
      generate(op, ctx, cgCtx, methodCtx, stmtCtx, null);
      generateExplicitNumericConversion(op.javaType(ctx), int.class, ctx, cgCtx, methodCtx);
      res.setTypeOnStack(int.class);

    } else if (uf.getName().equals("short")) {
      Value op = funcall.get(1);
      generate(op, ctx, cgCtx, methodCtx, stmtCtx, null);
      generateExplicitNumericConversion(op.javaType(ctx), short.class, ctx, cgCtx, methodCtx);
      res.setTypeOnStack(short.class);

    } else if (uf.getName().equals("byte")) {
      Value op = funcall.get(1);
      generate(op, ctx, cgCtx, methodCtx, stmtCtx, null);
      generateExplicitNumericConversion(op.javaType(ctx), byte.class, ctx, cgCtx, methodCtx);
      res.setTypeOnStack(byte.class);

    } else if (uf.getName().equals("char")) {
      Value op = funcall.get(1);
      generate(op, ctx, cgCtx, methodCtx, stmtCtx, null);
      generateExplicitNumericConversion(op.javaType(ctx), char.class, ctx, cgCtx, methodCtx);
      res.setTypeOnStack(char.class);

    } else if (uf.getName().equals("long")) {
      Value op = funcall.get(1);
      generate(op, ctx, cgCtx, methodCtx, stmtCtx, null);
      generateExplicitNumericConversion(op.javaType(ctx), long.class, ctx, cgCtx, methodCtx);
      res.setTypeOnStack(long.class);

    } else if (uf.getName().startsWith("rl-add")) {
      // "rl-add" is 6 characters, so a name such as "rl-addInt" yields the primitive name "int". A
      // suffix that names no primitive makes getPrimitive return null, and the getType call then
      // fails.
      binPlusOps("+", funcall, PrimitiveHelper.getPrimitive(uf.getName().substring(6).toLowerCase()).getType(), ctx, cgCtx, methodCtx, stmtCtx, res);

    } else if (uf.getName().equals("str-cat")) {
      generateStringConcat(funcall, ctx, cgCtx, methodCtx, stmtCtx);
      res.setTypeOnStack(String.class);

    } else if (uf.getName().startsWith("rl-sub")) {
      binOps("-", funcall, PrimitiveHelper.getPrimitive(uf.getName().substring(6).toLowerCase()).getType(), ctx, cgCtx, methodCtx, stmtCtx, res);

    } else if (uf.getName().startsWith("rl-mult")) {
      // "rl-mult" is 7 characters, hence the longer substring offset.
      binPlusOps("*", funcall, PrimitiveHelper.getPrimitive(uf.getName().substring(7).toLowerCase()).getType(), ctx, cgCtx, methodCtx,stmtCtx, res);

    } else if (uf.getName().startsWith("rl-div")) {
      binOps("/", funcall, PrimitiveHelper.getPrimitive(uf.getName().substring(6).toLowerCase()).getType(), ctx, cgCtx, methodCtx, stmtCtx, res);

    } else if (uf.getName().startsWith("rl-mod")) {
      binOps("%", funcall, PrimitiveHelper.getPrimitive(uf.getName().substring(6).toLowerCase()).getType(), ctx, cgCtx, methodCtx, stmtCtx, res);

    } else if (uf.getName().startsWith("rl-neg")) {
      Value op = funcall.get(1);
      generate(op, ctx, cgCtx, methodCtx, stmtCtx, null);
      // Negation keeps the operand's type, and the result is reported with that same type.
      mv.visitInsn(getNumericNegationOp(op.javaType(ctx)));
      res.setTypeOnStack(op.javaType(ctx));

    } else if (uf.getName().startsWith("rl-pow")) {
      // Both operands are generated as double for Math.pow, and the double result is then narrowed
      // to the funcall's declared type.
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, double.class);
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, double.class);
      mv.visitMethodInsn(INVOKESTATIC,"java/lang/Math", "pow", "(DD)D");
      Class res_class = fcv.javaType(ctx);
      generateExplicitNumericConversion(double.class,res_class,ctx,cgCtx,methodCtx);
      res.setTypeOnStack(res_class);

    } else if (uf.getName().equals("return")) {
      // A returned value is parked in a temp, and the temp and the return opcode (for example
      // LRETURN for long) are handed to dupFinallyAndMonitorExit. That call emits the pending
      // finally code and monitor exits ahead of the return.
      LVar retval = null;
      int op;
      if (funcall.size()>1) {
        Value rvt = funcall.get(1);
        Class javat = rvt.javaType(ctx);
        String varName = methodCtx.nextTempVarName();
        retval = methodCtx.addLocalVar(varName, javat, false);
        generate(rvt, ctx, cgCtx, methodCtx, stmtCtx, null);
        op = Type.getType(javat).getOpcode(IRETURN);
        mv.visitVarInsn(Type.getType(javat).getOpcode(ISTORE), retval.getIndex());
      } else {
        // A bare return inside rule actions records Funcall.NULL as the return value at generation
        // time.
        if (methodCtx.inRuleActions()) {
          ctx.setReturnValue(Funcall.NULL);
        }
        op = RETURN;
      }
      // A fresh StmtCtx carries the opcode and temp, so the caller's context is not altered.
      StmtCtx newStmtCtx = new StmtCtx();
      newStmtCtx.currentBlock = stmtCtx.currentBlock;
      newStmtCtx.op = op;
      newStmtCtx.returnValue = retval;
      dupFinallyAndMonitorExit(funcall, ctx, cgCtx, methodCtx, newStmtCtx);
      if (retval != null) {
        methodCtx.removeLocalVar(retval.getName());
      }
      res.setActionWasReturn(true);

    } else if (uf.getName().startsWith("watch") || uf.getName().startsWith("unwatch")) {
      String methodName = uf.getName();
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      String invoke;
      String sig;
      // "watchAll" and "unwatchAll" are called by name with no argument. Other names map to an int
      // constant in WatchConstants taken from the text after "watch": "unwatchFacts" gives indexOf
      // 2, plus 5 is 7, giving "Facts" and then "FACTS".
      if (methodName.endsWith("All")) {
        invoke = uf.getName();
        sig = "()V";
      } else {
        invoke = methodName.startsWith("watch") ? "watch" : "unwatch";
        sig = "(I)V";
        String suffix = methodName.substring(methodName.indexOf("watch") + 5).toUpperCase();
        mv.visitFieldInsn(GETSTATIC, Type.getInternalName(WatchConstants.class), suffix, Type.getDescriptor(int.class));
      }
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", invoke, sig);

    } else if (uf.getName().equals("assert-object")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");

      Value obj = funcall.get(1);      
      generate(obj, ctx, cgCtx, methodCtx, stmtCtx, null);
      // DUP_X1 turns RT, obj into obj, RT, obj. After assertObject returns its Value and that is
      // popped, the asserted object is left as the result.
      mv.visitInsn(DUP_X1);

      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "assertObject", "(Ljava/lang/Object;Loracle/rules/rl/engine/shrt/RTCtx;)Loracle/rules/rl/engine/shrt/Value;");
      mv.visitInsn(POP);
      res.setTypeOnStack(obj.javaType(ctx));

    } else if (uf.getName().equals("modify-object")) {

      // Funcall layout: entry 1 is the object, then name/value pairs, and the last entry is the
      // config. With 7 entries, (7-3)/2 = 2 pairs occupy entries 2 to 5, and entry 6 is the
      // config.
      int pairCount = (funcall.size() - 3) / 2;
      LVar rtVar = methodCtx.addLocalVar(methodCtx.nextTempVarName(), RT.class, false);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitVarInsn(ASTORE, rtVar.getIndex());
      Value obj = funcall.get(1);
      generate(obj, ctx, cgCtx, methodCtx, stmtCtx, null);
      LVar objv = methodCtx.addLocalVar(methodCtx.nextTempVarName(), obj.javaType(ctx), false);
      mv.visitVarInsn(ASTORE, objv.getIndex());
      mv.visitVarInsn(ALOAD, rtVar.getIndex());
      mv.visitVarInsn(ALOAD, objv.getIndex());
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkNull", "(Ljava/lang/Object;Loracle/rules/rl/engine/nre/NRECtx;)V");
      mv.visitTypeInsn(NEW, "java/util/ArrayList");
      mv.visitInsn(DUP);
      // The list is presized to the number of pairs.
      mv.visitLdcInsn(pairCount);
      mv.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>", "(I)V");
      LVar pnvs = methodCtx.addLocalVar(methodCtx.nextTempVarName(), ArrayList.class, false);
      mv.visitVarInsn(ASTORE, pnvs.getIndex());
      int index = 2;
      for (int i=0; i<pairCount; i++) {
        mv.visitVarInsn(ALOAD, pnvs.getIndex());
        mv.visitTypeInsn(NEW, "oracle/rules/rl/engine/shrt/PNV");
        mv.visitInsn(DUP);
        generate(funcall.get(index++), ctx, cgCtx, methodCtx, stmtCtx, null);	// name
        Value v = funcall.get(index++);
        // Each value is wrapped as a Value, because the PNV constructor takes a String and a
        // Value.
        valueWrap(v, ctx, cgCtx, methodCtx, stmtCtx);
        mv.visitMethodInsn(INVOKESPECIAL, "oracle/rules/rl/engine/shrt/PNV", "<init>", "(Ljava/lang/String;Loracle/rules/rl/engine/shrt/Value;)V");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/ArrayList", "add", "(Ljava/lang/Object;)Z");
        mv.visitInsn(POP);
      }

      mv.visitVarInsn(ALOAD, rtVar.getIndex());
      mv.visitVarInsn(ALOAD, objv.getIndex());
      mv.visitVarInsn(ALOAD, pnvs.getIndex());
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "modifyObject", "(Ljava/lang/Object;Ljava/util/List;Loracle/rules/rl/engine/shrt/RTCtx;)Z");
      Label endEnMod = new Label();
      // When modifyObject returns false, none of the related objects are reported as modified.
      mv.visitJumpInsn(IFEQ, endEnMod);
      Value config = funcall.get(funcall.size() - 1);
      List<Funcall> allpnvs = (List<Funcall>)config.javaObjectValue(null);

      // The config list is read at generation time. Each entry names an object at index 1 and
      // property names from index 2. Each name gets a PNV with a null value, and the object is
      // reported through treatAsModified. The pnvs local is reused for every entry.
      for (Funcall onepnvs: allpnvs) {
        int pnvsize = onepnvs.size();
        mv.visitTypeInsn(NEW, "java/util/ArrayList");
        mv.visitInsn(DUP);
        int envsize = pnvsize - 2;
        mv.visitLdcInsn(envsize);
        mv.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>", "(I)V");
        mv.visitVarInsn(ASTORE, pnvs.getIndex());
        index = 2;
        for (int i=0; i<envsize; i++) {
          mv.visitVarInsn(ALOAD, pnvs.getIndex());
          mv.visitTypeInsn(NEW, "oracle/rules/rl/engine/shrt/PNV");
          mv.visitInsn(DUP);
          generate(onepnvs.get(index++), ctx, cgCtx, methodCtx, stmtCtx, null);
          mv.visitInsn(ACONST_NULL); // no value for this entry
          mv.visitMethodInsn(INVOKESPECIAL, "oracle/rules/rl/engine/shrt/PNV", "<init>", "(Ljava/lang/String;Loracle/rules/rl/engine/shrt/Value;)V");
          mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/ArrayList", "add", "(Ljava/lang/Object;)Z");
          mv.visitInsn(POP);
        }
        // the pnv-list is built, now report the object as modified
       
        mv.visitVarInsn(ALOAD, rtVar.getIndex());
        generate(onepnvs.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
        mv.visitVarInsn(ALOAD, pnvs.getIndex());
        mv.visitVarInsn(ALOAD, my_ctx);
        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "treatAsModified", "(Ljava/lang/Object;Ljava/util/List;Loracle/rules/rl/engine/shrt/RTCtx;)V");
      }
      methodCtx.removeLocalVar(pnvs.getName());
      methodCtx.removeLocalVar(objv.getName());
      methodCtx.removeLocalVar(rtVar.getName());
      mv.visitLabel(endEnMod);

    } else if (uf.getName().equals("undefinstance")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      // checkNull consumes a copy, so the original stays for undefinstance.
      mv.visitInsn(DUP);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkNull", "(Ljava/lang/Object;Loracle/rules/rl/engine/nre/NRECtx;)V");

      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "undefinstance", "(Ljava/lang/Object;)Loracle/rules/rl/engine/shrt/Fact;");
      res.setTypeOnStack(Object.class);

    } else if (uf.getName().equals("retractObject")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "retractObject", "(Ljava/lang/Object;)V");

    } else if (uf.getName().equals("retractTree")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "retractTree", "(Ljava/lang/Object;)V");

    } else if (uf.getName().equals("assertTree")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "getRLSession", "()Loracle/rules/rl/RuleSession;");
      Value obj = null;
      // Two entries call the single-argument assertTree. Otherwise entry 1 is passed as the String
      // argument and entry 2 is the object.
      if (funcall.size()==2) {
        obj = funcall.get(1);
        generate(obj, ctx, cgCtx, methodCtx, stmtCtx, null);
        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RuleSession", "assertTree", "(Ljava/lang/Object;)Ljava/lang/Object;");
      } else {
        generate(funcall.get(1), ctx,  cgCtx, methodCtx, stmtCtx, null);
        obj = funcall.get(2);
        generate(obj, ctx, cgCtx, methodCtx, stmtCtx, null);
        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RuleSession", "assertTree", "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;");
      }
      res.setTypeOnStack(obj.javaType(ctx));

    } else if (uf.getName().equals("new-rlobj")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "getRLSession", "()Loracle/rules/rl/RuleSession;");
	
      LVar rs = methodCtx.addLocalVar(methodCtx.nextTempVarName(), RuleSession.class, false);
      mv.visitVarInsn(ASTORE, rs.getIndex());
      String rlcName = funcall.get(1).stringValue(null);
      // The RLClass is resolved at generation time only to learn property types. The generated
      // code resolves it again at run time through forName with the live session.
      RLClass rlc = RLClass.forName(rlcName, ctx.getRT().getRLSession());
      mv.visitLdcInsn(rlcName);
      mv.visitVarInsn(ALOAD, rs.getIndex());
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/RLClass", "forName", "(Ljava/lang/String;Loracle/rules/rl/RuleSession;)Loracle/rules/rl/RLClass;");

      LVar rlcvar = methodCtx.addLocalVar("newrlo-rlc", RLClass.class, false);
      mv.visitVarInsn(ASTORE, rlcvar.getIndex());

      mv.visitVarInsn(ALOAD, rlcvar.getIndex());
      mv.visitVarInsn(ALOAD, rs.getIndex());
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLClass", "newInstance", "(Loracle/rules/rl/RuleSession;)Loracle/rules/rl/RLObject;");
      LVar rlo = methodCtx.addLocalVar("new-rlo", RLObject.class, false);
      mv.visitVarInsn(ASTORE, rlo.getIndex());

      // Property names and values alternate from entry 2 onward. A property with no Java type is
      // treated as RLObject when choosing the expected type and the setter.
      for (int i=2; i<funcall.size(); i+=2) {
        mv.visitVarInsn(ALOAD, rlcvar.getIndex());
        String name = funcall.get(i).stringValue(null);
        RLProperty rlp = rlc.getProperty(name);
        Class pc = rlp.getType();
        if (pc == null)
          pc = RLObject.class;
        mv.visitLdcInsn(name);
        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLClass", "getProperty", "(Ljava/lang/String;)Loracle/rules/rl/RLProperty;");

        mv.visitVarInsn(ALOAD, rlo.getIndex());
        generate(funcall.get(i+1), ctx, cgCtx, methodCtx, stmtCtx, pc);
        // Primitive properties use the typed setter, for example "setInt" with
        // "(Loracle/rules/rl/RLObject;I)V". All others use the Object setter.
        Primitive primHelper = PrimitiveHelper.getPrimitive(pc.getName());
        if (primHelper != null) {
          mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty", "set"+primHelper.getCC(), "(Loracle/rules/rl/RLObject;"+primHelper.getCode()+")V");
        } else {
          mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty", "set", "(Loracle/rules/rl/RLObject;Ljava/lang/Object;)V");
        }
      }

      mv.visitVarInsn(ALOAD, rlo.getIndex());
      mv.visitTypeInsn(CHECKCAST, "oracle/rules/rl/RLObject");
      methodCtx.removeLocalVar(rlo.getName());
      methodCtx.removeLocalVar(rs.getName());
      methodCtx.removeLocalVar(rlcvar.getName());
      res.setTypeOnStack(RLObject.class);

    } else if (uf.getName().equals("rl-propval-new")) {
      RT rt2 = ctx.getRT();
      String className = funcall.get(1).stringValue(ctx);
      LoadedClass lc = rt2.getClassRegister().getLoadedClass(className, rt2);
      Map props = lc.getPropertyDescriptorMap();
      String clsName = Type.getInternalName(lc.getJavaClass());
      // The class is instantiated through a no-argument constructor, so it must have one.
      mv.visitTypeInsn(NEW,clsName);
      mv.visitInsn(DUP);
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL,clsName, "<init>", "()V");
      // entry 1 is the class name (processed above)
      for(int i=2; i<funcall.size(); i+=2) {
        Value namev = funcall.get(i);
        LocalPD lpd = (LocalPD)props.get(namev.stringValue(ctx));
        Method wrMeth = lpd.getWriteMethod();
        // DUP keeps the instance for the following setters and as the final result.
        mv.visitInsn(DUP);
        generate(funcall.get(i+1), ctx, cgCtx, methodCtx, stmtCtx, null);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, clsName, wrMeth.getName(), Type.getMethodDescriptor(wrMeth));
        Class retType = wrMeth.getReturnType();
        // Setter return values are discarded. long and double take two slots and need POP2.
        if (retType != void.class) {
          if (retType == long.class || retType == double.class)
            mv.visitInsn(POP2);
          else
            mv.visitInsn(POP);
        }
      }
      res.setTypeOnStack(lc.getJavaClass());

    } else if (uf.getName().equals("bind")) {
      Variable var = (Variable)funcall.get(1);
      String varName = var.variableValue(ctx);
      Class varType = var.javaType(ctx);
      boolean global = Defglobal.isADefglobalName(varName);
      // An existing local with the same name is reused. Otherwise a new one is created with the
      // variable's type.
      LVar mvar = methodCtx.getLocalVar(varName);
      if (mvar==null) {
        mvar = methodCtx.addLocalVar(varName, var.javaType(ctx), false);
      }
      Value valueValue = funcall.get(2);
      generate(valueValue, ctx, cgCtx, methodCtx, stmtCtx, null);
      // Values of byte, short and char width arrive as int, so they are narrowed before being
      // stored into a variable of that type.
      if (varType == byte.class) {
        mv.visitInsn(I2B);
      } else if (varType == short.class) {
        mv.visitInsn(I2S);
      } else if (varType == char.class) {
        mv.visitInsn(I2C);
      }
      int asto = Type.getType(varType).getOpcode(ISTORE);
      int asld = Type.getType(varType).getOpcode(ILOAD);
      LVar dupd = null;
      // For a global variable the value goes to a temp and is passed to the typed ByteCodeSupport
      // setter. For short that is "setShortVar" with
      // "(Ljava/lang/String;SLoracle/rules/rl/engine/shrt/RTCtx;)V".
      if (global) {
        dupd = methodCtx.addLocalVar(methodCtx.nextTempVarName(), varType, false);
        mv.visitVarInsn(asto, dupd.getIndex());
      }
      if (global) {
        mv.visitLdcInsn(varName);
        mv.visitVarInsn(asld, dupd.getIndex());
        mv.visitVarInsn(ALOAD, my_ctx);
        Primitive primHelper = PrimitiveHelper.getPrimitive(varType.getName());
        if (primHelper != null)
          mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "set"+primHelper.getCC()+"Var", "(Ljava/lang/String;"+primHelper.getCode()+"Loracle/rules/rl/engine/shrt/RTCtx;)V");
        else
          mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "setObjectVar", "(Ljava/lang/String;Ljava/lang/Object;Loracle/rules/rl/engine/shrt/RTCtx;)V");
      } else {
        mv.visitVarInsn(asto, mvar.getIndex());
      }
      // In action mode nothing is left on the stack. Otherwise the stored value is reloaded as the
      // result.
      if (actionMode) {
        res.setTypeOnStack(void.class);
      } else {
        if (global) {
          mv.visitVarInsn(asld, dupd.getIndex());
        } else {
          mv.visitVarInsn(asld, mvar.getIndex());
        }
        res.setTypeOnStack(valueValue.javaType(ctx));
      }

    } else if (uf.getName().equals("conditional-expr")) {
      Label else_part = new Label();
      Label exit = new Label();
      // Both branches must leave a value of the same type, because the result type is taken from
      // the whole conditional expression.
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitJumpInsn(IFEQ,else_part);
      generate(funcall.get(2), ctx, cgCtx, methodCtx,stmtCtx, null);
      mv.visitJumpInsn(GOTO,exit);
      mv.visitLabel(else_part);
      generate(funcall.get(3), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitLabel(exit);
      res.setTypeOnStack(fcv.javaType(ctx));

    } else if (uf.getName().equals("println")) {
      Value op = funcall.get(1);
      // For a primitive operand the overload is chosen by its descriptor character, for example
      // "(ILoracle/rules/rl/engine/shrt/RTCtx;)V" for int. Anything else goes through the Object
      // overload.
      Primitive primHelper = PrimitiveHelper.getPrimitive(op.javaType(ctx).getName());
      generate(op, ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      String sig = "Ljava/lang/Object;";
      if (primHelper != null)
        sig = Character.toString(primHelper.getCode());
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "println", "("+sig+"Loracle/rules/rl/engine/shrt/RTCtx;)V");

	  } else if (uf.getName().equals("getFactsByType")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "getFactsByType", "(Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)Ljava/util/List;");
      res.setTypeOnStack(List.class);

	  } else if (uf.getName().equals("getFactByType")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "getFactByType", "(Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)Ljava/lang/Object;");
      res.setTypeOnStack(Object.class);

	  } else if (uf.getName().equals("push-ruleset")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);

      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "pushRuleset", "(Ljava/lang/String;)V");
      res.setTypeOnStack(void.class);

    } else if (uf.getName().equals("pop-ruleset")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      // A null ruleset name is passed, and the popped name is returned as the result.
      mv.visitInsn(ACONST_NULL);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "popRuleset", "(Ljava/lang/String;)Ljava/lang/String;");
      res.setTypeOnStack(String.class);

	  } else if (uf.getName().equals("halt")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "halt", "()V");

	  } else if (uf.getName().equals("run")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "run", "(Loracle/rules/rl/engine/shrt/RTCtx;)I");
      res.setTypeOnStack(int.class);

	  } else if (uf.getName().equals("step")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "step", "(ILoracle/rules/rl/engine/shrt/RTCtx;)I");
      res.setTypeOnStack(int.class);

	  } else if (uf.getName().equals("run-until-halt")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "runUntilHalt", "(Loracle/rules/rl/engine/shrt/RTCtx;)I");
      res.setTypeOnStack(int.class);

	  } else if (uf.getName().equals("run-rs")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "run", "(Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)I");
      res.setTypeOnStack(int.class);

	  } else if (uf.getName().equals("step-rs")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "step", "(ILjava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)I");
      res.setTypeOnStack(int.class);

	  } else if (uf.getName().equals("run-until-halt-rs")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "runUntilHalt", "(Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)I");
      res.setTypeOnStack(int.class);

	  } else if (uf.getName().equals("step-limit-error")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "step", "(IZLoracle/rules/rl/engine/shrt/RTCtx;)I");
      res.setTypeOnStack(int.class);

	  } else if (uf.getName().equals("step-rs-limit-error")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
      generate(funcall.get(3), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "step", "(IZLjava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)I");
      res.setTypeOnStack(int.class);

	  } else if (uf.getName().equals("reset")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "reset", "()V");

	  } else if (uf instanceof Deffunction) {
      String fname = funcall.getName();
      // Only deffunctions compiled to an optimized form are supported; any other deffunction
      // aborts generation.
      if (!rt.isFunctionOptimized(fname))
        throw new RuntimeException("BCG: unhandled Deffunction: " + funcall);
      NRE.OptimizedFunction func = rt.getOptimizedFunction(fname);

      String targetClass = func.getImplClass().replace('.', '/');

      // A call within the same generated class uses this as the receiver. Otherwise the owning
      // instance is fetched from the NRE by class number and cast to its class.
      if (targetClass.equals(cgCtx.getClassCtx().getInternalName())) {
        mv.visitVarInsn(ALOAD, 0);
      } else {
        // must be reference to other function
        // get existing instance of function in appropriate class
        mv.visitVarInsn(ALOAD, my_ctx);
        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
        mv.visitTypeInsn(CHECKCAST, "oracle/rules/rl/engine/nre/NRE");
        mv.visitLdcInsn(func.getClassNumber());
        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRE", "getGeneratedCode", "(I)Loracle/rules/rl/engine/nre/GeneratedCode;");
        mv.visitTypeInsn(CHECKCAST, targetClass);
      }
      mv.visitVarInsn(ALOAD, my_ctx);

      Class[] parms = func.getArgTypes();
      Type[] parmtypes = new Type[parms.length];

      // The ctx reference is pushed before the arguments and the descriptor is built from every
      // entry of parms, so parms[0] describes the ctx slot. Funcall index i therefore lines up
      // with parms[i].
      for (int i = 1; i < funcall.size(); i++) {
        Class expectedParmType = null;
        if (parms[i].isPrimitive())
          expectedParmType = parms[i];
        generate(funcall.get(i), ctx, cgCtx, methodCtx, stmtCtx, expectedParmType);
      }

      for (int i=0; i<parms.length; i++)
        parmtypes[i] = Type.getType(parms[i]);

      mv.visitMethodInsn(INVOKEVIRTUAL,
          func.getImplClass().replace('.', '/'),
          func.getMethodName(),
          Type.getMethodDescriptor(Type.getType(func.getReturnType()),
                                   parmtypes));

      res.setTypeOnStack(func.getReturnType());

    } else if (uf.getName().equals("setRulesetsOnStackOnce")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "setRulesetsOnStackOnce", "(ZLoracle/rules/rl/engine/shrt/RTCtx;)Z");
      res.setTypeOnStack(boolean.class);

    } else if (uf.getName().equals("isRulesetsOnStackOnce")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "isRulesetsOnStackOnce", "(Loracle/rules/rl/engine/shrt/RTCtx;)Z");
      res.setTypeOnStack(boolean.class);

	  } else if (uf.getName().equals("throw")) {
      Label rtThrowable = new Label();
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      // fillInStackTrace returns the same throwable, with its stack trace reset to this throw
      // point.
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Throwable", "fillInStackTrace", "()Ljava/lang/Throwable;");
      mv.visitInsn(DUP);
      mv.visitTypeInsn(INSTANCEOF, "oracle/rules/rl/exceptions/RLException");
      // An RLException is thrown as is. Any other throwable is first wrapped by userException.
      mv.visitJumpInsn(IFNE, rtThrowable);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "userException", "(Ljava/lang/Throwable;Loracle/rules/rl/engine/shrt/RTCtx;)Loracle/rules/rl/exceptions/RLException;");
      mv.visitLabel(rtThrowable);
      mv.visitInsn(ATHROW);
      res.setTypeOnStack(void.class);
      res.setActionWasThrow(true);

	  } else if (uf.getName().equals("new-array")) {
      // Funcall layout: entry 1 is the element type name, and entry 2 is "size" or "init". It is
      // followed by either the size or the initial elements from entry 3, so init with 6 entries
      // builds 3 elements.
      Class rtype = fcv.javaType(ctx);
      String type = funcall.get(1).stringValue(ctx);
      String creat = funcall.get(2).stringValue(ctx);
      Value size = null;
      int crType = 0;
      int num = -1;
      if (creat.equals("size")) {
        crType = 0;
        size = funcall.get(3);
      } else if (creat.equals("init")) {
        crType = 1;
        num = funcall.size() - 3;
      }
      Primitive primHelper = PrimitiveHelper.getPrimitive(type);
      RLClass rlc = null;
      Class javaType = null;
      if (primHelper == null) {
        // Arrays of RL classes are RLObjects created by newRLArray and filled through RLArray.set.
        // Java arrays use NEWARRAY or ANEWARRAY.
        if (rtype == RLObject.class) {
          rlc = ctx.getRT().getRLSymbols().getClass(type).getRLClass();
        } else {
          javaType = rtype.getComponentType();
        }
      }
      if (crType != 0) {
        mv.visitLdcInsn(num);
      } else {
        generate(size, ctx, cgCtx, methodCtx, stmtCtx, null);
      }
      if (primHelper != null) {
        mv.visitIntInsn(NEWARRAY, primHelper.getAType());
      } else if (rlc != null) {
        mv.visitLdcInsn(type);
        mv.visitVarInsn(ALOAD, my_ctx);
      } else if (javaType != null) {
        mv.visitTypeInsn(ANEWARRAY, Type.getInternalName(javaType));
      }
      if (rlc != null) {
        mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "newRLArray", "(ILjava/lang/String;Loracle/rules/rl/engine/nre/NRECtx;)Loracle/rules/rl/RLObject;");
      }
      if (crType != 0) {
        if (rlc != null) {
          int i=0;
          int j=3;
          while(i<num) {
            mv.visitInsn(DUP);
            mv.visitLdcInsn(i++);
            generate(funcall.get(j++), ctx, cgCtx, methodCtx, stmtCtx, null);
            mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/RLArray", "set", "(Loracle/rules/rl/RLObject;ILoracle/rules/rl/RLObject;)V");
          }
        } else {
          int instr = AASTORE;
          Class expectedTypeForArrayInit = null;
          if (primHelper != null) {
            // The store opcode follows the element type; for example, double gives DASTORE.
            // Primitive elements also get the component type as their expected type.
            instr = Type.getType(primHelper.getType()).getOpcode(IASTORE);
            expectedTypeForArrayInit = rtype.getComponentType();
          }
          int i=0;
          int j=3;
          while(i<num) {
            mv.visitInsn(DUP);
            mv.visitLdcInsn(i);
            generate(funcall.get(j), ctx, cgCtx, methodCtx, stmtCtx, expectedTypeForArrayInit);
            mv.visitInsn(instr);
            i++;
            j++;
          }
        }
      }
      res.setTypeOnStack(rtype);

	  } else if (uf.getName().equals("get-array-element")) {
      Value ar = funcall.get(1);
      Class type = ar.javaType(ctx);
      generate(ar, ctx, cgCtx, methodCtx, stmtCtx, null);
      // checkArrayAccess consumes a copy of the array reference.
      mv.visitInsn(DUP);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkArrayAccess", "(Ljava/lang/Object;Loracle/rules/rl/engine/nre/NRECtx;)V");
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
      // RLObject arrays are read through RLArray.get, not an array load instruction.
      if (type == RLObject.class) {
        mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/RLArray", "get", "(Loracle/rules/rl/RLObject;I)Loracle/rules/rl/RLObject;");
        res.setTypeOnStack(RLObject.class);
      } else {
        int op = AALOAD;
        type = type.getComponentType();
        Primitive primHelper = PrimitiveHelper.getPrimitive(type.getName());
        if (primHelper != null) {
          op = Type.getType(primHelper.getType()).getOpcode(IALOAD);
        }
        mv.visitInsn(op);
        res.setTypeOnStack(type);
      }

	  } else if (uf.getName().equals("set-array-element")) {
      Value ar = funcall.get(1);
      generate(ar, ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitInsn(DUP);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkArrayAccess", "(Ljava/lang/Object;Loracle/rules/rl/engine/nre/NRECtx;)V");
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
      LVar temp = null;
      Value val = funcall.get(3);
      Class valType = val.javaType(ctx);
      int asld = 0;
      generate(val, ctx, cgCtx, methodCtx, stmtCtx, null);
      // Outside action mode the value is kept in a temp and reloaded after the store, which
      // consumes it, so it can be left as the result.
      if (!actionMode) {
        String varName = methodCtx.nextTempVarName();
        temp = methodCtx.addLocalVar(varName, valType, false);
        int asto = Type.getType(valType).getOpcode(ISTORE);
        asld = Type.getType(valType).getOpcode(ILOAD);
        mv.visitVarInsn(asto, temp.getIndex());
        mv.visitVarInsn(asld, temp.getIndex());
      }
      Class type = ar.javaType(ctx);
      if (type == RLObject.class) {
        mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/RLArray", "set", "(Loracle/rules/rl/RLObject;ILoracle/rules/rl/RLObject;)V");
      } else {
        int op = AASTORE;
        // The store opcode follows the array's component type; reference components use AASTORE.
        Primitive primHelper = PrimitiveHelper.getPrimitive(type.getComponentType().getName());
        if (primHelper != null) {
          op = Type.getType(primHelper.getType()).getOpcode(IASTORE);
        }
        mv.visitInsn(op);
      }
      if (!actionMode) {
        mv.visitVarInsn(asld, temp.getIndex());
        methodCtx.removeLocalVar(temp.getName());
        res.setTypeOnStack(valType);
      }

    } else if (uf.getName().equals("array-length")) {
      Value ar = funcall.get(1);
      Class type = ar.javaType(ctx);
      generate(ar, ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitInsn(DUP);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkArrayAccess", "(Ljava/lang/Object;Loracle/rules/rl/engine/nre/NRECtx;)V");
      if (type == RLObject.class) {
        mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/RLArray", "getLength", "(Loracle/rules/rl/RLObject;)I");
      } else {
        mv.visitInsn(ARRAYLENGTH);
      }
      res.setTypeOnStack(int.class);

    } else if (uf.getName().equals("agenda")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "showAgenda", "(Loracle/rules/rl/engine/shrt/RTCtx;)V");

	  } else if (uf.getName().equals("facts")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "showFacts", "(Loracle/rules/rl/engine/shrt/RTCtx;)V");

	  } else if (uf.getName().equals("getRulesetStack")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "getRulesetStack", "(Loracle/rules/rl/engine/shrt/RTCtx;)[Ljava/lang/String;");
      res.setTypeOnStack(String[].class);

	  } else if (uf.getName().equals("setRulesetStack")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "setRulesetStack", "([Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)V");

    } else if (uf.getName().equals("getCurrentDate")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "getCurrentDate", "(Loracle/rules/rl/engine/shrt/RTCtx;)Ljava/util/Calendar;");
      res.setTypeOnStack(Calendar.class);

    } else if (uf.getName().equals("setCurrentDate")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "setCurrentDate", "(Ljava/util/Calendar;Loracle/rules/rl/engine/shrt/RTCtx;)V");

    } else if (uf.getName().equals("getEffectiveDate")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "getEffectiveDate", "(Loracle/rules/rl/engine/shrt/RTCtx;)Ljava/util/Calendar;");
      res.setTypeOnStack(Calendar.class);

    } else if (uf.getName().equals("setEffectiveDate")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "setEffectiveDate", "(Ljava/util/Calendar;Loracle/rules/rl/engine/shrt/RTCtx;)V");

    } else if (uf.getName().equals("contains")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "rlContains", "(Ljava/util/Collection;Ljava/lang/Object;)Z");
      res.setTypeOnStack(boolean.class);

    } else if (uf.getName().equals("setDecisionTraceLevel")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "setDecisionTraceLevel", "(I)V");

    } else if (uf.getName().equals("getDecisionTraceLevel")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "getDecisionTraceLevel", "()I");
      res.setTypeOnStack(int.class);

    } else if (uf.getName().equals("setDecisionTraceLimit")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "setDecisionTraceLimit", "(I)V");

    } else if (uf.getName().equals("getDecisionTraceLimit")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "getDecisionTraceLimit", "()I");
      res.setTypeOnStack(int.class);

    } else if (uf.getName().equals("getDecisionTrace")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "getDecisionTrace", "()Loracle/rules/rl/trace/DecisionTrace;");
      res.setTypeOnStack(DecisionTrace.class);

    } else if (uf.getName().equals("getRuleSession")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "getRLSession", "()Loracle/rules/rl/RuleSession;");
      res.setTypeOnStack(RuleSession.class);

    } else if (uf.getName().equals("assertXPath")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "getRLSession", "()Loracle/rules/rl/RuleSession;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
      generate(funcall.get(3), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RuleSession", "assertXPath", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");

    } else if (uf.getName().equals("setErrorInRuleConditionSuppressed")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      // The RT is duplicated so one copy reads the current flag and the other receives the setter.
      // SWAP puts RT back on top above the old flag, and after setSuppressErrors the old flag
      // stays on the stack as the boolean result.
      mv.visitInsn(DUP);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "suppressErrors", "()Z");
      mv.visitInsn(SWAP);
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "setSuppressErrors", "(Z)V");
      res.setTypeOnStack(boolean.class);

    } else if (uf.getName().equals("isErrorInRuleConditionSuppressed")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "suppressErrors", "()Z");
      res.setTypeOnStack(boolean.class);

    } else if (uf.getName().equals("getFiringRuleName")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "getFiringRuleName", "(Loracle/rules/rl/engine/nre/NRECtx;)Ljava/lang/String;");
      res.setTypeOnStack(String.class);

    } else if (uf.getName().equals("setRulesetsOnStackOnce")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitInsn(DUP);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", ".isRulesetsOnStackOnce", "()Z");
      mv.visitInsn(SWAP);
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", ".setRulesetsOnStackOnce", "(Z)V");
      res.setTypeOnStack(boolean.class);

    } else if (uf.getName().equals("isRulesetsOnStackOnce")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", ".isRulesetsOnStackOnce", "()Z");
      res.setTypeOnStack(boolean.class);

	  } else if (uf.getName().equals("instanceof")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "instanceOf", "(Ljava/lang/Object;Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)Z");
      res.setTypeOnStack(boolean.class);

	  } else if (uf.getName().equals("object-to-id")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      // checkNull consumes a copy, so the original stays for getFactId.
      mv.visitInsn(DUP);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkNull", "(Ljava/lang/Object;Loracle/rules/rl/engine/nre/NRECtx;)V");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "getFactId", "(Ljava/lang/Object;)I");
      res.setTypeOnStack(int.class);

	  } else if (uf.getName().equals("id-to-object")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "getObject", "(I)Ljava/lang/Object;");
      res.setTypeOnStack(Object.class);

	  } else if (uf.getName().equals("clear-ruleset-stack")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "clearRulesetStack", "()V");

    } else {
      // Any function name not matched above aborts generation.
      throw new RuntimeException("BCG: unhandled funcall: " + funcall);
    }

    // This guarantees callers always get a non-null GeneratedInfo, even if a helper returned null.
    if (res == null)
      res = new GeneratedInfo();

    return res;
  }


}
