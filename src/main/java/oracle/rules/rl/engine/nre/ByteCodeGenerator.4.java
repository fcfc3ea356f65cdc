package oracle.rules.rl.engine.nre;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import oracle.rules.rl.engine.shrt.ByteValue;
import oracle.rules.rl.engine.shrt.CharValue;
import oracle.rules.rl.engine.shrt.DoubleValue;
import oracle.rules.rl.engine.shrt.FloatValue;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.IntValue;
import oracle.rules.rl.engine.shrt.LongValue;
import oracle.rules.rl.engine.shrt.ShortValue;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

public class ByteCodeGenerator implements Opcodes {

    private static class LVar {
        private String name;
        private Class type;
        private int index;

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
     * code holds Values and nested Blocks in emission order; addBlock also links the child to this
     * block as parent.
     */
    static private class Block {
        Block parent;
        List<Object> code = new ArrayList<Object>();
        boolean lastAction;
        
        void addBlock(Block block) {
            block.parent = this;
            code.add(block);
        }
        
        void addValue(Value value) {
            code.add(value);
        }
    }

    private static class ActionsBlock extends Block {
    }

    static private class ForBlock extends Block {
        Value init, test, update;
    }

    static private class WhileBlock extends Block {
        Value test;
    }

    /**
     * Both branches are ActionsBlocks; elseBlock may be null.
     */
    private static class IfElseBlock extends Block {
        Value condition;
        ActionsBlock ifBlock, elseBlock;
    }

    /**
     * exIndex and anyIndex select the current entry in exEntries and anyEntries.
     */
    private static class TCFBlock extends Block {
        Label exHandler;
        Label anyHandler;
        TryBlock tryBlock;
        CatchBlock catchBlock;
        FinallyBlock finallyBlock;
        int exIndex;
        List<ExTblEntry> exEntries = new ArrayList<ExTblEntry>();
        int anyIndex;
        List<ExTblEntry> anyEntries = new ArrayList<ExTblEntry>();
    }

    private static class SynchBlock extends ActionsBlock {
        Value lock;
        LVar monitor;
        Label anyHandler;
        int anyIndex;
        List<ExTblEntry> anyEntries = new ArrayList<ExTblEntry>();
    }

    /**
     * clone is the shallow Object.clone, so copies share currentBlock and returnValue.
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

    static GeneratedInfo generate(Block currentBlock, NRECtx ctx, CGCtx cgCtx,
                                  MethodCtx methodCtx) throws RLException {
        NRE rt = (NRE)ctx.getRT();
        MethodVisitor mv = methodCtx.getMethodVisitor();
        int ctxIndex = methodCtx.getLocalVar("ctx").getIndex();
        GeneratedInfo gi = null;
        StmtCtx stmtCtx = new StmtCtx();
        stmtCtx.currentBlock = currentBlock;
        if (currentBlock instanceof ForBlock) {
            ForBlock forBlock = (ForBlock)currentBlock;
            Value init = null, test = null, update = null;
            LVar initVar = null;
            int nActions = 1;
            Label start = new Label();
            Label blockStart = new Label(), testStart = new Label(), end = new Label();
            mv.visitLabel(start);
            if (forBlock.init != null) {
                // A snapshot of the local count; any variable the init adds gets index lvs.
                int lvs = methodCtx.getLocalVarCount();
                generateAction(forBlock.init, ctx, cgCtx, methodCtx, stmtCtx, null);
                // were there any new local variables added by the init?
                if (lvs < methodCtx.getLocalVarCount()) {
                    // YES! need to make a note for the local variable table
                    initVar = methodCtx.getLocalVar(lvs);
                }
            }
            // The loop is laid out with the test at the bottom. Jumping to it first means the body
            // runs only when the test already holds on entry.
            mv.visitJumpInsn(GOTO, testStart);
            mv.visitLabel(blockStart);
            gi = generateBlockCode(forBlock, ctx, cgCtx, methodCtx);
            if (forBlock.update != null) {
                generateAction(forBlock.update, ctx, cgCtx, methodCtx, stmtCtx, null);
            }
            mv.visitLabel(testStart);
            if (forBlock.test != null) {
                generate(forBlock.test, ctx, cgCtx, methodCtx, stmtCtx, null);
                // The test leaves 0 or 1 on the stack; nonzero loops back to the body.
                mv.visitJumpInsn(IFNE, blockStart);
            } else {
                // With no test the loop only ends through a return, a throw or other transfer out
                // of the body.
                mv.visitJumpInsn(GOTO, blockStart);
            }
            // make a note for the local variable table
            mv.visitLabel(end);
            if (initVar != null) {
                // The init variable is recorded in the local variable table for the whole loop,
                // start to end. It is then removed so its name is out of scope after the loop.
                mv.visitLocalVariable(initVar.getName(), Type.getDescriptor(initVar.getType()), null, start, end, initVar.getIndex());
                methodCtx.removeLocalVar(initVar.getName());
            }
        } else if (currentBlock instanceof WhileBlock) {
            WhileBlock whileBlock = (WhileBlock)currentBlock;
            Label blockStart = new Label(), testStart = new Label();
            // A while loop uses the same bottom-test layout as the for loop.
            mv.visitJumpInsn(GOTO, testStart);
            mv.visitLabel(blockStart);
            gi = generateBlockCode(whileBlock, ctx, cgCtx, methodCtx);
            mv.visitLabel(testStart);
            generate(whileBlock.test, ctx, cgCtx, methodCtx, stmtCtx, null);
            mv.visitJumpInsn(IFNE, blockStart);
        } else if (currentBlock instanceof IfElseBlock) {
            IfElseBlock ieBlock = (IfElseBlock)currentBlock;
            Label elseStart = new Label(), end = new Label();
            generate(ieBlock.condition, ctx, cgCtx, methodCtx, stmtCtx, null);
            // The condition leaves 0 or 1; zero branches to the else part, or straight to end when
            // there is none.
            mv.visitJumpInsn(IFEQ, elseStart);
            gi = generateBlockCode(ieBlock.ifBlock, ctx, cgCtx, methodCtx);
            mv.visitJumpInsn(GOTO, end);
            mv.visitLabel(elseStart);
            if (ieBlock.elseBlock != null) {
                // When an else part exists, its info replaces that of the if part.
                gi = generateBlockCode(ieBlock.elseBlock, ctx, cgCtx, methodCtx);
            }
            mv.visitLabel(end);
        } else if (currentBlock instanceof TCFBlock) {
            TCFBlock tcfBlock = (TCFBlock)currentBlock;
            generateTryCatchFinally(tcfBlock, ctx, cgCtx, methodCtx);
        } else if (currentBlock instanceof SynchBlock) {
            SynchBlock synchBlock = (SynchBlock)currentBlock;
            LVar monitor = methodCtx.addLocalVar(methodCtx.nextTempVarName(),
                                                 synchBlock.lock.javaType(ctx),
                                                 false);
            synchBlock.monitor = monitor;
            generate(synchBlock.lock, ctx, cgCtx, methodCtx, stmtCtx, null);
            // One copy of the lock reference goes to MONITORENTER and one to the monitor local.
            // Both exits reload that local rather than evaluating the lock expression again.
            mv.visitInsn(DUP);
            mv.visitVarInsn(ASTORE, monitor.getIndex());
            mv.visitInsn(MONITORENTER);
            // The guarded range opens only after MONITORENTER, so a throwable raised while
            // acquiring the lock never reaches the handler that releases it.
            mv.visitLabel(synchBlock.anyEntries.get(synchBlock.anyIndex).start);
            gi = generateBlockCode(synchBlock, ctx, cgCtx, methodCtx);
            mv.visitVarInsn(ALOAD, monitor.getIndex());
            mv.visitInsn(MONITOREXIT);
            // The guarded range also includes the normal-path MONITOREXIT. anyIndex then advances,
            // so a later range takes the next entry of anyEntries.
            mv.visitLabel(synchBlock.anyEntries.get(synchBlock.anyIndex).end);
            synchBlock.anyIndex++;
            Label done = new Label();
            // The normal path jumps over the handler code.
            mv.visitJumpInsn(GOTO, done);
            Label anyHandlerEnd = new Label();
            // The catch-any entry (null type) covers the handler's own code, so a throwable raised
            // while releasing the monitor there is caught by the same handler again.
            mv.visitTryCatchBlock(synchBlock.anyHandler, anyHandlerEnd, synchBlock.anyHandler, null);
            mv.visitLabel(synchBlock.anyHandler);
            LVar anyStore = methodCtx.addLocalVar(methodCtx.nextTempVarName(),
                                                  Throwable.class,
                                                  false);
            // The throwable is parked in a temp so the monitor can be loaded, released and the
            // throwable reloaded for the rethrow.
            mv.visitVarInsn(ASTORE, anyStore.getIndex());
            mv.visitVarInsn(ALOAD, monitor.getIndex());
            mv.visitInsn(MONITOREXIT);
            mv.visitVarInsn(ALOAD, anyStore.getIndex());
            // The self-guarded range ends before ATHROW, so rethrowing the saved throwable leaves
            // the handler instead of re-entering it.
            mv.visitLabel(anyHandlerEnd);
            mv.visitInsn(ATHROW);
            // Both temps are dropped once the handler is emitted, so their names are free for
            // later code.
            methodCtx.removeLocalVar(anyStore.getName());
            methodCtx.removeLocalVar(monitor.getName());
            mv.visitLabel(done);
        } else if (currentBlock instanceof ActionsBlock) {
            gi = generateBlockCode((ActionsBlock)currentBlock, ctx, cgCtx, methodCtx);
        } else {
            throw new RuntimeException("Unhandled block: " + currentBlock);
        }
        // A TCF block returns no info. Callers then get void on the stack and neither return nor
        // throw flagged.
        if (gi == null) {
            gi = new GeneratedInfo();
        }
        return gi;
    }

    static GeneratedInfo generateBlockCode(Block currentBlock, NRECtx ctx, CGCtx cgCtx,
                                           MethodCtx methodCtx) throws RLException {
        GeneratedInfo gi = null;
        int nActions = currentBlock.code.size();
        for (int i = 0; i < nActions; i++) {
            Object action = currentBlock.code.get(i);
            // Set on the containing block before each entry is generated. It is true only for the
            // final entry, and never when that entry is a TCFBlock or IfElseBlock.
            currentBlock.lastAction = (i == (nActions - 1)) && !(action instanceof TCFBlock) && !(action instanceof IfElseBlock);
            if (action instanceof Block) {
                gi = generate((Block)action, ctx, cgCtx, methodCtx);
            } else {
                StmtCtx stmtCtx = new StmtCtx();
                stmtCtx.currentBlock = currentBlock;
                 // The result is that of the last entry; an empty block yields a fresh
                 // GeneratedInfo.
                 gi = generateAction((Value)action, ctx, cgCtx, methodCtx, stmtCtx, null);
            }
        }
        if (gi == null) {
            gi = new GeneratedInfo();
        }
        return gi;
    }

    static void generateNumericLiteral(Value literal, NRECtx ctx, CGCtx cgCtx, MethodCtx methodCtx, Class type) throws RLException {
        MethodVisitor mv = methodCtx.getMethodVisitor();
        // A null or void target means the literal is emitted in its own type.
        if ((type == null) || (type == void.class)) {
            if (literal instanceof ByteValue) {
                type = byte.class;
            } else if (literal instanceof ShortValue) {
                type = short.class;
            } else if (literal instanceof CharValue) {
                type = char.class;
            } else if (literal instanceof IntValue) {
                type = int.class;
            } else if (literal instanceof LongValue) {
                type = long.class;
            } else if (literal instanceof FloatValue) {
                type = float.class;
            } else if (literal instanceof DoubleValue) {
                type = double.class;
            } else {
                throw new RuntimeException();
            }
        }
        if (type == float.class) {
            float f = literal.floatValue(ctx);
            // Only 0, 1 and 2 have single-opcode float constants; other values go through LDC.
            if (f == 0.0) {
                mv.visitInsn(FCONST_0);
            } else if (f == 1.0) {
                mv.visitInsn(FCONST_1);
            } else if (f == 2.0) {
                mv.visitInsn(FCONST_2);
            } else {
                mv.visitLdcInsn(f);
            }
        } else if (type == double.class) {
            double d = literal.doubleValue(ctx);
            // Double and long have short forms only for 0 and 1.
            if (d == 0.0) {
                mv.visitInsn(DCONST_0);
            } else if (d == 1.0) {
                mv.visitInsn(DCONST_1);
            } else {
                mv.visitLdcInsn(d);
            }
        } else if (type == long.class) {
            long l = literal.longValue(ctx);
            if (l == 0) {
                mv.visitInsn(LCONST_0);
            } else if (l == 1) {
                mv.visitInsn(LCONST_1);
            } else {
                mv.visitLdcInsn(l);
            }
        } else if (type == byte.class) {
            byte b = literal.byteValue(ctx);
            // When iConst returns false, the byte still fits BIPUSH's signed 8-bit operand.
            if (!iConst(b, mv)) {
                mv.visitIntInsn(BIPUSH, b);
            }
        } else if (type == short.class) {
            short s = literal.shortValue(ctx);
            // When iConst returns false, SIPUSH takes a signed 16-bit operand, which holds any
            // short.
            if (!iConst(s, mv)) {
                mv.visitIntInsn(SIPUSH, s);
            }
        } else if ((type == int.class) || (type == char.class)) {
            int i = literal.intValue(ctx);
            if (!iConst(i, mv)) {
                mv.visitLdcInsn(i);
            }
        } else {
            throw new RuntimeException("Unhandled numeric literal: " + literal);
        }
    }

    /**
     * Some binary numeric comparisons e.g. '=', '<' and '>' have
     * widening numeric conversion performed before they are
     * evaluated.
     */
    static Class implicitNumericConversionType(Class type1, Class type2) {
        // Widest type wins, e.g. (int, long) gives long and (long, float) gives float. Any pair of
        // byte, short, char or int gives int.
        if ((type1 == double.class) || (type2 == double.class)) {
            return double.class;
        }
        if ((type1 == float.class) || (type2 == float.class)) {
            return float.class;
        }
        if ((type1 == long.class) || (type2 == long.class)) {
            return long.class;
        }
        return int.class;
    }

    static GeneratedInfo compareNumeric(String op, Funcall func, NRECtx ctx, CGCtx cgCtx, MethodCtx methodCtx,
                                        StmtCtx stmtCtx) throws RLException {
        MethodVisitor mv = methodCtx.getMethodVisitor();
        GeneratedInfo gi = new GeneratedInfo();
        Value x = func.get(1);
        Value y = func.get(2);
        Class widestType = implicitNumericConversionType(x.javaType(ctx), y.javaType(ctx));
        int cmpOp;
        // Int-sized operands are compared directly with an IF_ICMP branch, so they need no
        // conversion.
        if (widestType == int.class) {
            generate(x, ctx, cgCtx, methodCtx, stmtCtx, null);
            generate(y, ctx, cgCtx, methodCtx, stmtCtx, null);
            cmpOp = getIntCompareOp(op, false);
        } else if (widestType == long.class) {
            generate(x, ctx, cgCtx, methodCtx, stmtCtx, widestType);
            generate(y, ctx, cgCtx, methodCtx, stmtCtx, widestType);
            // LCMP leaves -1, 0 or 1, which the IF branch from ifConds then tests against zero.
            mv.visitInsn(LCMP);
            cmpOp = getIfCondOp(op, false);
        } else if ((widestType == double.class) || (widestType == float.class)) {
            generate(x, ctx, cgCtx, methodCtx, stmtCtx, widestType);
            generate(y, ctx, cgCtx, methodCtx, stmtCtx, widestType);
            mv.visitInsn(getFPCompareOp(op, widestType));
            cmpOp = getIfCondOp(op, false);
        } else {
            throw new RuntimeException("ERROR: CMP not handled");
        }
        // The branch result is turned into a boolean value: 1 on the true path, 0 otherwise.
        Label truepath = new Label();
        Label done = new Label();
        mv.visitJumpInsn(cmpOp, truepath);
        mv.visitInsn(ICONST_0);
        mv.visitJumpInsn(GOTO, done);
        mv.visitLabel(truepath);
        mv.visitInsn(ICONST_1);
        mv.visitLabel(done);
        gi.setTypeOnStack(boolean.class);
        return gi;
    }

    static void binOps(String op, Funcall func, Class type, NRECtx ctx, CGCtx cgCtx, MethodCtx methodCtx,
                       StmtCtx stmtCtx, GeneratedInfo gi) throws RLException {
        MethodVisitor mv = methodCtx.getMethodVisitor();
        Value x = func.get(1);
        Value y = func.get(2);
        // Both operands are converted to type before the op, e.g. int 7 and long 2 with type long
        // become LDIV on 7L and 2L.
        generate(x, ctx, cgCtx, methodCtx, stmtCtx, type);
        generate(y, ctx, cgCtx, methodCtx, stmtCtx, type);
        mv.visitInsn(getBinOp(op, type));
        gi.setTypeOnStack(type);
    }

    static void binPlusOps(String op, Funcall func, Class type, NRECtx ctx, CGCtx cgCtx, MethodCtx methodCtx,
                           StmtCtx stmtCtx, GeneratedInfo gi) throws RLException {
        MethodVisitor mv = methodCtx.getMethodVisitor();
        // Operands start at index 1 and fold left. For (+ a b c) this pushes a, pushes b, adds,
        // pushes c, adds: (a+b)+c.
        for (int i = 1; i < func.size(); i++) {
            Class argType = null;
            if ((i + 1) < func.size()) {
                argType = func.get(i + 1).javaType(ctx);
            }
            generate(func.get(i), ctx, cgCtx, methodCtx, stmtCtx, type);
            if (i > 1) {
                mv.visitInsn(getBinPlusOp(op, type));
            }
        }
        gi.setTypeOnStack(type);
    }

    static void generateStringConcat(Funcall func, NRECtx ctx, CGCtx cgCtx, MethodCtx methodCtx,
                                     StmtCtx stmtCtx) throws RLException {
        MethodVisitor mv = methodCtx.getMethodVisitor();
        mv.visitTypeInsn(NEW, "java/lang/StringBuilder");
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/StringBuilder", "<init>", "()V");
        for (int i = 1; i < func.size(); i++) {
            GeneratedInfo gi = generate(func.get(i), ctx, cgCtx, methodCtx, stmtCtx, null);
            Class argType = gi.getTypeOnStack();
            String methodDesc;
            if (argType.isPrimitive()) {
                // StringBuilder has no byte or short append, so these use append(int). Reference
                // types use append(Object).
                if ((argType == byte.class) || (argType == short.class)) {
                    argType = int.class;
                }
                methodDesc = Type.getDescriptor(argType);
            } else {
                methodDesc = "Ljava/lang/Object;";
            }
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(" + methodDesc + ")Ljava/lang/StringBuilder;");
        }
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "toString", "()Ljava/lang/String;");
    }

    /**
     * Boxes the primitive on top of the stack through valueOf; a reference type is left as it is.
     */
    static void generateWrapperFor(Class type, MethodVisitor mv) {
        if (type.isPrimitive()) {
            String methodDescriptor = null;
            String wrapperTypeName = null;
            if (type == byte.class) {
                methodDescriptor = "(B)Ljava/lang/Byte;";
                wrapperTypeName = "java/lang/Byte";
            } else if (type == short.class) {
                methodDescriptor = "(S)Ljava/lang/Short;";
                wrapperTypeName = "java/lang/Short";
            } else if (type == char.class) {
                methodDescriptor = "(C)Ljava/lang/Character;";
                wrapperTypeName = "java/lang/Character";
            } else if (type == int.class) {
                methodDescriptor = "(I)Ljava/lang/Integer;";
                wrapperTypeName = "java/lang/Integer";
            } else if (type == long.class) {
                methodDescriptor = "(J)Ljava/lang/Long;";
                wrapperTypeName = "java/lang/Long";
            } else if (type == float.class) {
                methodDescriptor = "(F)Ljava/lang/Float;";
                wrapperTypeName = "java/lang/Float";
            } else if (type == double.class) {
                methodDescriptor = "(D)Ljava/lang/Double;";
                wrapperTypeName = "java/lang/Double";
            } else if (type == boolean.class) {
                methodDescriptor = "(Z)Ljava/lang/Boolean;";
                wrapperTypeName = "java/lang/Boolean";
            }
            mv.visitMethodInsn(INVOKESTATIC, wrapperTypeName, "valueOf", methodDescriptor);
        }
    }

    private static void generateExplicitNumericConversion(Class javaType, Class iisType, NRECtx ctx, CGCtx cgCtx, MethodCtx methodCtx) throws RLException {
        MethodVisitor mv = methodCtx.getMethodVisitor();
        if (javaType == iisType) {
            return;
        } else {
            if (iisType == double.class) {
                mv.visitInsn(getConversionOp(javaType, iisType));
            } else if (iisType == float.class) {
                // getConversionOp has no narrowing entries, so double to float is handled here.
                if (javaType == double.class) {
                    mv.visitInsn(D2F);
                } else {
                    mv.visitInsn(getConversionOp(javaType, iisType));
                }
            } else if (iisType == long.class) {
                if (javaType == double.class) {
                    mv.visitInsn(D2L);
                } else if (javaType == float.class) {
                    mv.visitInsn(F2L);
                } else {
                    mv.visitInsn(getConversionOp(javaType, iisType));
                }
            } else {
                // Narrowing to an int-sized type first reduces to int, then truncates. Example:
                // long 300 to byte gives L2I 300, then I2B 44.
                if (javaType == double.class) {
                    mv.visitInsn(D2I);
                } else if (javaType == float.class) {
                    mv.visitInsn(F2I);
                } else if (javaType == long.class) {
                    mv.visitInsn(L2I);
                }
                if (iisType == byte.class) {
                    mv.visitInsn(I2B);
                } else if (iisType == char.class) {
                    mv.visitInsn(I2C);
                } else if (iisType == short.class) {
                    mv.visitInsn(I2S);
                }
            }
        }
    }

    /**
     * Byte, short, char and boolean all compute as int on the JVM operand stack.
     */
    private static Class computationType(Class type) {
        if ((type == double.class) || (type == float.class) || (type == long.class)) {
            return type;
        }
        return int.class;
    }

    private static int getConversionOp(Class javaType, Class iisType) {
        // Integer.MIN_VALUE is returned when no widening opcode applies, e.g. same computation
        // type or a narrowing pair.
        int conv = Integer.MIN_VALUE;
        Class compType = computationType(javaType);
        if (compType == iisType) {
            return conv;
        }
        if (iisType == double.class) {
            if (compType == int.class) {
                conv = I2D;
            } else if (compType == long.class) {
                conv = L2D;
            } else if (compType == float.class) {
                conv = F2D;
            }
        } else if (iisType == float.class) {
            if (compType == int.class) {
                conv = I2F;
            } else if (compType == long.class) {
                conv = L2F;
            }
        } else if (iisType == long.class) {
            if (compType == int.class) {
                conv = I2L;
            }
        }
        return conv;
    }

    static int getNumericNegationOp(Class type) {
        if (type == double.class) {
            return DNEG;
        } else if (type == float.class) {
            return FNEG;
        } else if (type == long.class) {
            return LNEG;
        } else {
            return INEG;
        }
    }

    static int getBinOp(String op, Class type) {
        if (op.equals("-")) {
            if (type == double.class) {
                return DSUB;
            } else if (type == float.class) {
                return FSUB;
            } else if (type == long.class) {
                return LSUB;
            } else {
                return ISUB;
            }
        } else if (op.equals("/")) {
            if (type == double.class) {
                return DDIV;
            } else if (type == float.class) {
                return FDIV;
            } else if (type == long.class) {
                return LDIV;
            } else {
                return IDIV;
            }
        } else if (op.equals("%")) {
            if (type == double.class) {
                return DREM;
            } else if (type == float.class) {
                return FREM;
            } else if (type == long.class) {
                return LREM;
            } else {
                return IREM;
            }
        } else {
            // Only "-", "/" and "%" are handled; "+" and "*" go through getBinPlusOp.
            throw new RuntimeException("Uggh");
        }
    }

    static int getBinPlusOp(String op, Class type) {
        if (op.equals("+")) {
            if (type == double.class) {
                return DADD;
            } else if (type == float.class) {
                return FADD;
            } else if (type == long.class) {
                return LADD;
            } else {
                return IADD;
            }
        } else if (op.equals("*")) {
            if (type == double.class) {
                return DMUL;
            } else if (type == float.class) {
                return FMUL;
            } else if (type == long.class) {
                return LMUL;
            } else {
                return IMUL;
            }
        } else {
            throw new RuntimeException("GPO: unexpected op: " + op);
        }
    }

    // tables for branch conditions
    static Map<String, Integer> ifConds = new HashMap<String, Integer>();
    /**
     * The inverted tables map each operator to the branch taken when the comparison is false.
     */
    static Map<String, Integer> ifCondsInverted = new HashMap<String, Integer>();

    static Map<String, Integer> iCmps = new HashMap<String, Integer>();
    static Map<String, Integer> iCmpsInverted = new HashMap<String, Integer>();

    /**
     * op must be a key of the table. A missing key unboxes null and throws NullPointerException.
     */
    static int getIfCondOp(String op, boolean inverse) {
        if (inverse) {
            return ifCondsInverted.get(op).intValue();
        } else {
            return ifConds.get(op).intValue();
        }
    }

    static int getIntCompareOp(String op, boolean inverse) {
        if (inverse) {
            return iCmpsInverted.get(op).intValue();
        } else {
            return iCmps.get(op).intValue();
        }
    }

}
