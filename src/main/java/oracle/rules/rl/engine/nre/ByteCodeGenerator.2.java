package oracle.rules.rl.engine.nre;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.Defglobal;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.FuncallValue;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.StringValue;
import oracle.rules.rl.engine.shrt.SymbolValue;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.Variable;
import oracle.rules.rl.exceptions.RLException;

/**
 * class containing the byte code generator
 */
public class ByteCodeGenerator implements Opcodes {

    private static class PrimitiveHelper {
        static Map<String, Primitive> primitives = new HashMap<String, Primitive>();

        static {
            // The last argument matches the JVM NEWARRAY element type codes, from T_BOOLEAN = 4 to
            // T_LONG = 11. The name part builds accessor names such as "getInt", and the char is
            // the descriptor letter.
            primitives.put("byte", new Primitive(byte.class, "Byte", 'B', 8));
            primitives.put("char", new Primitive(char.class, "Char", 'C', 5));
            primitives.put("short", new Primitive(short.class, "Short", 'S', 9));
            primitives.put("int", new Primitive(int.class, "Int", 'I', 10));
            primitives.put("long", new Primitive(long.class, "Long", 'J', 11));
            primitives.put("float", new Primitive(float.class, "Float", 'F', 6));
            primitives.put("double", new Primitive(double.class, "Double", 'D', 7));
            primitives.put("boolean", new Primitive(boolean.class, "Boolean", 'Z', 4));
        }

        static Primitive getPrimitive(String name) {
            return primitives.get(name);
        }
    }    

    private static class Primitive {
        private Class type;
        private String cc;
        private char code;
        private int atype;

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
     * The clone is shallow, so a copy shares the block and the LVar with the original.
     */
    private static class StmtCtx implements Cloneable {
        Block currentBlock;
        Integer op;
        LVar returnValue;

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    private static class GeneratedInfo {
        private Class typeOnStack;
        private boolean actionWasReturn;
        private boolean actionWasThrow;

        public GeneratedInfo() {
            // void.class means nothing has been pushed yet.
            typeOnStack = void.class;
        }

        Class getTypeOnStack() {
            return typeOnStack;
        }

        void setTypeOnStack(Class type) {
            typeOnStack = type;
        }

        boolean actionWasReturn() {
            return actionWasReturn;
        }

        void setActionWasReturn(boolean b) {
            actionWasReturn = b;
        }

        boolean actionWasThrow() {
            return actionWasThrow;
        }

        void setActionWasThrow(boolean b) {
            actionWasThrow = b;
        }
    }

    /**
     * method to represent this TestCE as a method that returns boolean
     */
    static void generateTestMethod(TestCE testce, NRECtx nctx, CGCtx cgctx, MethodCtx mctx)
            throws RLException {
        
        Value tests = testce.getTests();

        MethodVisitor mv = mctx.getMethodVisitor();

        StmtCtx ctx = new StmtCtx();
        ctx.currentBlock = mctx.getBlock();
        if (tests instanceof FuncallValue) {
            Funcall funcall = ((FuncallValue) tests).funcallValue(nctx);
            new HashMap<Object, Object>();
            // Bindings must be stored into locals before the test is generated, because generate
            // only loads existing locals by name. A binding without a local would make getLocalVar
            // return null there.
            generateBindings(funcall, nctx, cgctx, mctx);
            generate((FuncallValue) tests, nctx, cgctx, mctx, ctx, null);
        } else {
            System.out.println("TestCE: HMMM: tests is a "+tests.getClass());
            generate(tests, nctx, cgctx, mctx, ctx, null);
        }

        // Ensure 1 boolean on TOS
        Label l0 = new Label();
        // IFEQ pops the int the test left on the stack, and the branches push exactly 1 or 0 in
        // its place. Any nonzero result, such as 5, becomes 1, so the method always returns a
        // clean boolean.
        mv.visitJumpInsn(IFEQ, l0);
        mv.visitInsn(ICONST_1);
        Label l1 = new Label();
        mv.visitJumpInsn(GOTO, l1);
        mv.visitLabel(l0);
        mv.visitInsn(ICONST_0);
        mv.visitLabel(l1);

        return;
    }

    /**
     * method to represent this ExistsCE as a method that returns boolean
     */
   static void generateTestMethod(ExistsCE existsce, NRECtx nctx, CGCtx cgctx, MethodCtx mctx)
            throws RLException {
        
        Value tests = existsce.getTests();

        MethodVisitor mv = mctx.getMethodVisitor();

        Label l0 = new Label();
        StmtCtx ctx = new StmtCtx();
        ctx.currentBlock = mctx.getBlock();
        if (tests instanceof FuncallValue) {
            Funcall funcall = ((FuncallValue) tests).funcallValue(nctx);
            new HashMap<Object, Object>();
            generateBindings(funcall, nctx, cgctx, mctx);
            generate((FuncallValue) tests, nctx, cgctx, mctx, ctx, null);
        } else {
            System.out.println("ExistsCE: HMMM: tests is a "+tests.getClass());
            generate(tests, nctx, cgctx, mctx, ctx, null);
        }

        // Ensure 1 boolean on TOS
        mv.visitJumpInsn(IFEQ, l0);
        mv.visitInsn(ICONST_1);
        Label l1 = new Label();
        mv.visitJumpInsn(GOTO, l1);
        mv.visitLabel(l0);
        mv.visitInsn(ICONST_0);
        mv.visitLabel(l1);

        return;
    }

    /**
     * method to generate this NotCE as a method that returns boolean
     */
    static void generateTestMethod(NotCE notce, NRECtx nctx, CGCtx cgctx, MethodCtx mctx) throws RLException {
        Value tests = notce.getTests();

        MethodVisitor mv = mctx.getMethodVisitor();

        Label l0 = new Label();
        StmtCtx ctx = new StmtCtx();
        ctx.currentBlock = mctx.getBlock();
        if (tests instanceof FuncallValue) {
            Funcall funcall = ((FuncallValue) tests).funcallValue(nctx);
            new HashMap<Object, Object>();
            generateBindings(funcall, nctx, cgctx, mctx);
            generate((FuncallValue) tests, nctx, cgctx, mctx, ctx, null);
        } else {
            System.out.println("NotCE: HMMM: tests is a "+tests.getClass());
            generate(tests, nctx, cgctx, mctx, ctx, null);
        }

        // Ensure 1 boolean on TOS
        mv.visitJumpInsn(IFEQ, l0);
        mv.visitInsn(ICONST_1);
        Label l1 = new Label();
        mv.visitJumpInsn(GOTO, l1);
        mv.visitLabel(l0);
        mv.visitInsn(ICONST_0);
        mv.visitLabel(l1);

        return;
    }

    /**
     * generate the designated pattern binding as byte code and stuff in to
     * the method.
     */
    static void generateBindings(Funcall funcall, NRECtx nctx, CGCtx cgctx, MethodCtx mctx)
            throws RLException {

        MethodVisitor mv = mctx.getMethodVisitor();
        int ctxid = mctx.getLocalVar("ctx").getIndex();

        // Element 0 is never scanned. Only elements from index 1 on are examined for bindings.
        for (int i = 1; i < funcall.size(); i++) {
            Value v = funcall.get(i);

            if (v instanceof PatternBinding) {
                PatternBinding pb = (PatternBinding) v;
                int index = pb.getIndex();
                /*** SHOULD BE JUST ONCE PER LHS ***/
                String pbName = "obr_pb_fact" + index;

                // One local is kept per fact index per method, named, for example, "obr_pb_fact2"
                // for index 2. The fact is loaded only when the local is first created, and later
                // bindings of the same fact reuse it.
                LVar pbVar = mctx.getLocalVar(pbName);

                if (pbVar == null) {
                    pbVar = mctx.addLocalVar(pbName, pb.javaType(nctx), false);
                    generateFactLocalVar(pbVar, index, mctx);
                }
                mctx.addBinding(pb, pbVar);
            } else if (v instanceof RLFactPropertyBinding) {
                RLFactPropertyBinding pb = (RLFactPropertyBinding) v;
                int index = pb.getIndex();
                Class type = pb.getPropertyType();
                type.getName();

                String pbName = "obr_pb_fact" + index;
                String pdName = pbName + "_" + pb.getPropertyName();

                LVar pbVar = mctx.getLocalVar(pbName);
                if (pbVar == null) {
                    // An RL fact is held as RLObject, so generateFactLocalVar casts the fact
                    // object to RLObject.
                    pbVar = mctx.addLocalVar(pbName, RLObject.class, false);
                    generateFactLocalVar(pbVar, index, mctx);
                }
                int obrid = pbVar.getIndex();

                // A property local is named after its fact local, as in "obr_pb_fact2_age", so
                // each property of a fact is read at most once per method.
                LVar pdVar = mctx.getLocalVar(pdName);
                if (pdVar == null) {
                    pdVar = mctx.addLocalVar(pdName, type, false);

                    Primitive p = PrimitiveHelper.getPrimitive(type.getName());

                    // read the property through its RLProperty
                    mv.visitVarInsn(ALOAD, obrid);
                    mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLObject", 
                                       "getRLClass", "()Loracle/rules/rl/RLClass;");
                    mv.visitLdcInsn(pb.getPropertyName());
                    mv.visitMethodInsn(INVOKEVIRTUAL,
                                       "oracle/rules/rl/RLClass", "getProperty", "(Ljava/lang/String;)Loracle/rules/rl/RLProperty;");
                    // The stack now holds the RLProperty and then the object, which is the
                    // receiver and argument order of RLProperty's get methods.
                    mv.visitVarInsn(ALOAD, obrid);
                    // getOpcode picks the store matching the type: ISTORE for int, boolean, byte,
                    // char and short, and LSTORE, FSTORE, DSTORE or ASTORE for the rest.
                    int op = Type.getType(type).getOpcode(ISTORE);
                    if (p != null) {
                        // A primitive property uses a typed getter. For int this is getInt with
                        // descriptor "(Loracle/rules/rl/RLObject;)I", so the value is never boxed.
                        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty", 
                                           "get" + p.getCC(), "(Loracle/rules/rl/RLObject;)" + p.getCode());
                    } else {
                        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty",
                                "get", "(Loracle/rules/rl/RLObject;)Ljava/lang/Object;");
                        // Other types go through the Object getter and are cast to the property
                        // type before storing.
                        mv.visitTypeInsn(CHECKCAST, Type.getInternalName(type));
                    }
                    mv.visitVarInsn(op, pdVar.getIndex());
                }
                mctx.addBinding(pb, pdVar);
            } else if (v instanceof AggregateResultBinding){
                AggregateResultBinding rb = (AggregateResultBinding) v;
                int index = rb.getIndex();
                String rbName = "obr_aggregate_" + index;

                LVar rVar = mctx.getLocalVar(rbName);
                if (rVar == null) {
                    Class type = rb.javaType(nctx);
                    rVar = mctx.addLocalVar(rbName, type, false);

                    mv.visitVarInsn(ALOAD, ctxid);
                    mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getFactTuple", "()Loracle/rules/rl/engine/nre/FactTuple;");
                    // When iConst does not emit the index, it is pushed as an LDC integer
                    // constant.
                    if (!iConst(index, mv)) {
                        mv.visitLdcInsn(new Integer(index));
                    }
                    mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/FactTuple", "getFact", "(I)Loracle/rules/rl/engine/nre/Fact;");
                    // The fact at this index must be an AggregateFact, or the cast fails at run
                    // time.
                    mv.visitTypeInsn(CHECKCAST, "oracle/rules/rl/engine/nre/AggregateFact");
                    mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/AggregateFact", "getResult", "()Ljava/lang/Object;");
		    // unbox the result when the binding has a primitive type
			if (type==int.class) { 
				// A primitive binding type is unboxed through Number, so any numeric result can be
				// narrowed. For example, a Long result bound as int goes through intValue. A null
				// result fails here at run time.
				mv.visitTypeInsn(CHECKCAST,"java/lang/Number");
				mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/Number","intValue","()I");
			} else if (type==long.class) { 
				mv.visitTypeInsn(CHECKCAST,"java/lang/Number");
				mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/Number","longValue","()J");
			} else if (type==short.class) { 
				mv.visitTypeInsn(CHECKCAST,"java/lang/Number");
				mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/Number","shortValue","()S");
			} else if (type==byte.class) { 
				mv.visitTypeInsn(CHECKCAST,"java/lang/Number");
				mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/Number","byteValue","()B");
			} else if (type==float.class) { 
				mv.visitTypeInsn(CHECKCAST,"java/lang/Number");
				mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/Number","floatValue","()F");
			} else if (type==double.class) { 
				mv.visitTypeInsn(CHECKCAST,"java/lang/Number");
				mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/Number","doubleValue","()D");
			} else if (type==char.class) {
				mv.visitTypeInsn(CHECKCAST,"java/lang/Character");
				mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/Character","charValue","()C");
			} else if (type==boolean.class) {
				mv.visitTypeInsn(CHECKCAST,"java/lang/Boolean");
				mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/Boolean","booleanValue","()Z");
			}
                    // Reference types skip the unboxing and store the Object result as it is.
                    mv.visitVarInsn(Type.getType(type).getOpcode(ISTORE), rVar.getIndex());
                }
                mctx.addBinding(rb, rVar);

            } else if (v instanceof JavaFactPropertyBinding) {
                JavaFactPropertyBinding pb = (JavaFactPropertyBinding) v;
                int index = pb.getIndex();
                Class type = pb.javaType(nctx);
                type.getName();

                String pbName = "obr_pb_fact" + index;
                String pdName = pbName + "_" + pb.getPropertyName();

                LVar pbVar = mctx.getLocalVar(pbName);
                if (pbVar == null) {
                    RT rt = nctx.getRT();
                    // The fact local is typed by the loaded fact class, so the cast in
                    // generateFactLocalVar and the read method call below both see that class.
                    pbVar = mctx.addLocalVar(pbName, rt.getClassRegister().getLoadedClass(pb.getFactTypeName(), rt).getJavaClass(), false);
                    generateFactLocalVar(pbVar, index, mctx);
                }
                int obrid = pbVar.getIndex();

                LVar pdVar = mctx.getLocalVar(pdName);
                if (pdVar == null) {
                    String factTypeName = pb.getFactTypeName();
                    Method readMethod = pb.getReadMethod((NRE) nctx.getRT());
                    pdVar = mctx.addLocalVar(pdName, type, false);
                    int op = Type.getType(type).getOpcode(ISTORE);

                    mv.visitVarInsn(ALOAD, obrid);
                    // Interface-declared read methods need INVOKEINTERFACE. The owner is the fact
                    // type name in internal form, so "a.b.Person" becomes "a/b/Person".
                    mv.visitMethodInsn((readMethod.getDeclaringClass().isInterface()) ?
                                           INVOKEINTERFACE : INVOKEVIRTUAL,
                                       factTypeName.replace('.', '/'), readMethod.getName(),
                                       Type.getMethodDescriptor(readMethod));
                    mv.visitVarInsn(op, pdVar.getIndex());
                }
                mctx.addBinding(pb, pdVar);
            } else if (v instanceof FuncallValue) {
                // Nested calls are scanned recursively, so bindings used inside inner calls also
                // have locals before any test code runs.
                generateBindings(((FuncallValue)v).funcallValue(nctx), nctx, cgctx, mctx);
            }
        }
    }

    /**
     * Loads the fact object at the given tuple index from the "ctx" local, casts it to the local's
     * type and stores it. ASTORE is always used, so the local must have a reference type.
     */
    static void generateFactLocalVar(LVar pbVar, int index, MethodCtx mctx)
            throws RLException {

        MethodVisitor mv = mctx.getMethodVisitor();
        int ctxid = mctx.getLocalVar("ctx").getIndex();

        mv.visitVarInsn(ALOAD, ctxid);
        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getFactTuple", "()Loracle/rules/rl/engine/nre/FactTuple;");
        if (!iConst(index, mv)) {
            mv.visitLdcInsn(new Integer(index));
        }
        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/FactTuple", "getFact", "(I)Loracle/rules/rl/engine/nre/Fact;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/Fact", "getObject", "()Ljava/lang/Object;");
        mv.visitTypeInsn(CHECKCAST, Type.getInternalName(pbVar.getType()));
        mv.visitVarInsn(ASTORE, pbVar.getIndex());
    }

    /**
     * Pushes the code for one value and records its type in the returned GeneratedInfo. When ptype
     * is non-null, a conversion instruction to ptype is appended where one is needed.
     */
    static GeneratedInfo generate(Value v, NRECtx nctx, CGCtx cgctx, MethodCtx mctx, StmtCtx ctx, Class ptype)
            throws RLException {

        MethodVisitor mv = mctx.getMethodVisitor();
        int ctxid = mctx.getLocalVar("ctx").getIndex();

        if (v instanceof FuncallValue) {
            GeneratedInfo gi = generate((FuncallValue)v, nctx, cgctx, mctx, ctx, ptype);
            if (ptype != null) {
                // Integer.MIN_VALUE means no conversion instruction is needed.
                int op = getConversionOp(v.javaType(nctx), ptype);
                if (op != Integer.MIN_VALUE) {
                    mv.visitInsn(op);
                }
            }
            return gi;
        }

        GeneratedInfo gi = new GeneratedInfo();
        boolean converted = false;
        // The action flag is consumed here. Only the first call after it is set pushes nothing and
        // reports void, and later calls generate normally.
        if (mctx.isAction()) {
            mctx.setAction(false);
            // do nothing
            gi.setTypeOnStack(Void.TYPE);
            return gi;

        } else if (v instanceof PatternBinding) {
            PatternBinding pb = (PatternBinding) v;
            Class type = v.javaType(nctx);
            String pbName;
            int index = pb.getIndex();
            pbName = "obr_pb_fact" + index;

            // Every binding branch only loads a local, so it relies on generateBindings having
            // created it first.
            LVar lv = mctx.getLocalVar(pbName);
            // getOpcode(ILOAD) selects the load matching the type, for example ALOAD for objects
            // and DLOAD for double.
            mv.visitVarInsn(Type.getType(type).getOpcode(ILOAD), lv.getIndex());
            gi.setTypeOnStack(type);
        } else if (v instanceof JavaFactPropertyBinding) {
            JavaFactPropertyBinding pb = (JavaFactPropertyBinding) v;
            int index = pb.getIndex();
            Class type = pb.javaType(nctx);
            type.getName();

            String pbName = "obr_pb_fact" + index;

            LVar lv = mctx.getLocalVar(pbName + "_" + pb.getPropertyName());
            mv.visitVarInsn(Type.getType(type).getOpcode(ILOAD), lv.getIndex());
            gi.setTypeOnStack(type);
        } else if (v instanceof RLFactPropertyBinding) {
            RLFactPropertyBinding pb = (RLFactPropertyBinding) v;
            int index = pb.getIndex();
            Class type = pb.getPropertyType();

            String pbName = "obr_pb_fact" + index;

            LVar lv = mctx.getLocalVar(pbName + "_" + pb.getPropertyName());
            mv.visitVarInsn(Type.getType(type).getOpcode(ILOAD), lv.getIndex());
            gi.setTypeOnStack(type);
        } else if (v instanceof AggregateResultBinding) {
            AggregateResultBinding rb = (AggregateResultBinding) v;
            int index = rb.getIndex();
            String rbName = "obr_aggregate_" + index;

            Class type = rb.javaType(nctx);
            LVar lv = mctx.getLocalVar(rbName);
            mv.visitVarInsn(Type.getType(type).getOpcode(ILOAD), lv.getIndex());
            gi.setTypeOnStack(type);
        } else if (v instanceof StringValue || v instanceof SymbolValue) {
            mv.visitLdcInsn(v.stringValue(nctx));
            gi.setTypeOnStack(String.class);

        } else if (v.isNumeric(nctx)) {
            // generateNumericLiteral is given ptype itself, so converted is set to skip the
            // conversion at the end. The recorded type stays the literal's own type, not ptype.
            generateNumericLiteral(v, nctx, cgctx, mctx, ptype);
            gi.setTypeOnStack(v.javaType(nctx));
            converted = true;

        } else if (v instanceof BooleanValue) {
            // Booleans are pushed as int 1 or 0, the JVM form of boolean.
            if (((BooleanValue) v).booleanValue(nctx)) {
                mv.visitInsn(ICONST_1);
            } else {
                mv.visitInsn(ICONST_0);
            }
            gi.setTypeOnStack(v.javaType(nctx));

        } else if (v instanceof Variable) {
            Variable var = (Variable) v;
            String vname = var.variableValue(nctx);
            Class vtype = var.javaType(nctx);
            LVar lv;
            // Globals and slot variables are read by name at run time through ByteCodeSupport. The
            // name is pushed before ctx to match the parameter order.
            if (Defglobal.isADefglobalName(vname) || var.isSlotVariable()) {
                /* todo if it is a local defglobal just treat it like a local variable */
                /* is a global or slot variable */
                mv.visitLdcInsn(vname);
                mv.visitVarInsn(ALOAD, ctxid);
                Primitive p = PrimitiveHelper.getPrimitive(vtype.getName());
                if (p != null) {
                    // For an int variable this calls getIntVar with descriptor
                    // "(Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)I".
                    mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "get" + p.getCC() + "Var",
                                       "(Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)"+p.getCode());
                } else {
                    mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "getObjectVar",
                                       "(Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)Ljava/lang/Object;");
                    // Non-primitive values come back as Object and are cast to the variable's
                    // class in internal form.
                    mv.visitTypeInsn(CHECKCAST, vtype.getName().replace('.', '/'));
                }
            } else {
                // local variable
                lv = mctx.getLocalVar(vname);
                mv.visitVarInsn(Type.getType(v.javaType(nctx)).getOpcode(ILOAD), lv.getIndex());
            }
            gi.setTypeOnStack(vtype);
        } else {
            if (v.equals(Funcall.NULL)) {
                // Funcall.NULL becomes a null reference, recorded as Object.
                mv.visitInsn(ACONST_NULL);
                gi.setTypeOnStack(Object.class);
            } else {
                throw new RuntimeException("NYI: Value " + v + " is a " + v.getClass());
            }
        }

        // Conversion to ptype happens once, here, for every non-literal, non-call value.
        if (!converted && ptype != null) {
            int op = getConversionOp(v.javaType(nctx), ptype);
            if (op != Integer.MIN_VALUE) {
                mv.visitInsn(op);
            }
        }
        return gi;
    }    
}
