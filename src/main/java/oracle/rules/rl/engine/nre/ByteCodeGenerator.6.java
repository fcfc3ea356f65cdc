package oracle.rules.rl.engine.nre;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import oracle.rules.rl.engine.shrt.Deffunction;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.JavaPropertyFunction;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

public class ByteCodeGenerator implements Opcodes {

  private static class ClassCtx {
    private ClassWriter cw;
    private int classNumber = 0;
    private String internalName;
    ClassCtx(ClassWriter cw, int classNumber, String internalName) {
      this.cw = cw;
      this.classNumber = classNumber;
      this.internalName = internalName;
    }
    ClassWriter getClassWriter() {
      return cw;
    }
    int getClassNumber() {
      return classNumber;
    }
    String getInternalName() {
      return internalName;
    }
  }
  
  /**
   * A null type marks a catch-any entry, as used for finally and monitor exit.
   */
  private static class ExTblEntry {
    Label start;
    Label end;
    Label target;
    String type;
  }

  private static class Block {
    Block parent;
    List<Object> code = new ArrayList<Object>();
    boolean lastAction;

    void addBlock(Block b) {
      b.parent = this;
      code.add(b);
    }
    
    void addValue(Value value) {
      code.add(value);
    }
  }
  
  private static class ActionsBlock extends Block {
  }

  private static class TryBlock extends ActionsBlock {
  }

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

  private static class StmtCtx implements Cloneable {
    Block currentBlock;
    Integer op;
    LVar returnValue;
    @Override
    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }
  }

  private static class GeneratedInfo {
    /**
     * Starts as void.class, meaning nothing is on the stack until a type is set.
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

  // Closes the current exception-table ranges of the enclosing synchronized and try/finally blocks
  // and opens new ones, walking up to the outermost block.
  private static void setupForFinallyMonitorExit(Funcall actionOrCall, Block block, NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx) throws RLException {
    MethodVisitor mv = methodCtx.getMethodVisitor();
    
    // A synchronized block always needs its catch-any range split, so the open entry is emitted as
    // it stands and a fresh one targeting the same handler is started. anyEntries must hold at
    // least one entry here or get(size()-1) throws.
    if (block instanceof SynchBlock) {
      SynchBlock synchBlock = (SynchBlock)block;
      ExTblEntry prevExEntry = synchBlock.anyEntries.get(synchBlock.anyEntries.size()-1);
      mv.visitTryCatchBlock(prevExEntry.start, prevExEntry.end, prevExEntry.target, null);
      ExTblEntry anyEntry = new ExTblEntry();
      anyEntry.start = new Label();
      anyEntry.end = new Label(); 
      anyEntry.target = synchBlock.anyHandler;
      anyEntry.type = null;
      synchBlock.anyEntries.add(anyEntry);
    } else if (block.parent instanceof TCFBlock) {
      TCFBlock parent = (TCFBlock)block.parent;
      // For the block's last action the open ranges are left as they are; only earlier actions
      // split them.
      if (!block.lastAction) {
        if (block instanceof TryBlock) {
          // The open Exception range is written to the table and a new one is opened with fresh
          // labels that go to the same handler.
          ExTblEntry prevExEntry = parent.exEntries.get(parent.exEntries.size()-1);
          mv.visitTryCatchBlock(prevExEntry.start, prevExEntry.end, prevExEntry.target, prevExEntry.type);
  
          ExTblEntry exEntry = new ExTblEntry();
          exEntry.start = new Label();
          exEntry.end = new Label(); 
          exEntry.target = parent.exHandler;
          exEntry.type = "java/lang/Exception";
          parent.exEntries.add(exEntry);
        }
        // Only a try/catch with a finally part keeps catch-any entries to split.
        if (parent.finallyBlock != null) {
          ExTblEntry prevAnyEntry = parent.anyEntries.get(parent.anyEntries.size()-1);
          mv.visitTryCatchBlock(prevAnyEntry.start, prevAnyEntry.end, prevAnyEntry.target, prevAnyEntry.type);
  
          ExTblEntry anyEntry = new ExTblEntry();
          anyEntry.start = new Label();
          anyEntry.end = new Label(); 
          anyEntry.target = parent.anyHandler;
          anyEntry.type = null;
          parent.anyEntries.add(anyEntry);
        }
      }
    }
    // Recurses to the root, so every enclosing synchronized and try/finally block is split too.
    if (block.parent != null) {
      setupForFinallyMonitorExit(actionOrCall, block.parent, nreCtx, cgCtx, methodCtx);
    }
  }

  static void valueWrap(Value value, NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx, StmtCtx stmtCtx) throws RLException {
    MethodVisitor mv = methodCtx.getMethodVisitor();
    Class<?> type = value.javaType(nreCtx);
    // A void-typed value is accepted only when it calls a JavaPropertyFunction; its third argument
    // (index 2) then gives the type to wrap. Any other void value throws.
    if (type == void.class) {
      Funcall funcall = value.funcallValue(nreCtx);
      if (!(funcall.getUserfunction(nreCtx.getRT()) instanceof JavaPropertyFunction)) {
        throw new RuntimeException("valueWrap: " + type + " " + value);
      }
      type = funcall.get(2).javaType(nreCtx);
    }
    // A boolean is boxed through the static BooleanValue.valueOf, not through a constructor.
    if (type == boolean.class) {
      generate(value, nreCtx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/shrt/BooleanValue", "valueOf", "(Z)Loracle/rules/rl/engine/shrt/BooleanValue;");
    } else if (type.isPrimitive()) {
      String internalClassName = null;
      String invokeSpecialDesc = null;
      // byte, short and char use an (I)V constructor because the JVM holds these values as int on
      // the operand stack.
      if (type == byte.class) {
        invokeSpecialDesc = "(I)V";
        internalClassName = "oracle/rules/rl/engine/shrt/ByteValue";
      } else if (type == short.class) {
        invokeSpecialDesc = "(I)V";
        internalClassName = "oracle/rules/rl/engine/shrt/ShortValue";
      } else if (type == char.class) {
        invokeSpecialDesc = "(I)V";
        internalClassName = "oracle/rules/rl/engine/shrt/CharValue";
      } else if (type == int.class) {
        invokeSpecialDesc = "(I)V";
        internalClassName = "oracle/rules/rl/engine/shrt/IntValue";
      } else if (type == long.class) {
        invokeSpecialDesc = "(J)V";
        internalClassName = "oracle/rules/rl/engine/shrt/LongValue";
      } else if (type == float.class) {
        invokeSpecialDesc = "(F)V";
        internalClassName = "oracle/rules/rl/engine/shrt/FloatValue";
      } else if (type == double.class) {
        invokeSpecialDesc = "(D)V";
        internalClassName = "oracle/rules/rl/engine/shrt/DoubleValue";
      }
      // NEW and DUP come before the value is generated, so the value sits above the uninitialized
      // reference that INVOKESPECIAL consumes. The copy left by DUP is the result.
      mv.visitTypeInsn(NEW, internalClassName);
      mv.visitInsn(DUP);
      generate(value, nreCtx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKESPECIAL, internalClassName, "<init>", invokeSpecialDesc);
    } else if (type == String.class) {
      String internalClassName = "oracle/rules/rl/engine/shrt/StringValue";
      mv.visitTypeInsn(NEW, internalClassName);
      mv.visitInsn(DUP);
      generate(value, nreCtx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKESPECIAL, internalClassName, "<init>", "(Ljava/lang/String;)V");
    } else {
      String internalClassName = "oracle/rules/rl/engine/shrt/ObjectValue";
      mv.visitTypeInsn(NEW, internalClassName);
      mv.visitInsn(DUP);
      generate(value, nreCtx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKESPECIAL, internalClassName, "<init>", "(Ljava/lang/Object;)V");
    }
  }

  private static void generateFunctionMethod(Deffunction function, NRECtx nreCtx, CGCtx cgCtx) throws RLException { 
    // Dots are not allowed in JVM method names, so "a.b" becomes "a_b".
    String methodName = function.getName().replace('.', '_');
    cgCtx.addFunctionMethodName(methodName);
    
    ClassWriter cw = cgCtx.getClassCtx().getClassWriter(); 
    
    // Slot 0 holds the NRECtx parameter, so both arrays have the argument count plus one. Two
    // arguments give a length of 3.
    Type[] argTypes = new Type[function.getArgumentCount()+1];
    Class<?>[] argClasses = new Class[function.getArgumentCount()+1];
    Iterator<Deffunction.Argument> i = function.getArguments();
    argClasses[0] = NRECtx.class;
    argTypes[0] = Type.getType(argClasses[0]);
    for (int k = 0; k<function.getArgumentCount();k++) {
      argClasses[k+1] = i.next().javaType();
      argTypes[k+1] = Type.getType(argClasses[k+1]);
    }
    MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, methodName, 
        Type.getMethodDescriptor(Type.getType(function.getReturnJavaType()), argTypes), null, new String[] { "oracle/rules/rl/exceptions/RLException" });

    mv.visitCode();
    
    MethodCtx methodCtx = new MethodCtx();
    methodCtx.setMethodVisitor(mv);
    
    // "ctx" is added before the arguments so local slots follow the order of the descriptor.
    methodCtx.addLocalVar("ctx", NRECtx.class, true);
    
    // A fresh iterator is taken because the one used for the descriptor is already used up.
    Iterator<Deffunction.Argument> args = function.getArguments();
    for (int k = 0; k<function.getArgumentCount();k++) {
      Deffunction.Argument arg = args.next();
      methodCtx.addLocalVar(arg.getName(), arg.javaType(), true);
    }
    
    int ctxIndex = methodCtx.getLocalVar("ctx").getIndex();
    
    Iterator<Value> actions = function.getActions(); 
    methodCtx.setHasCode(actions.hasNext());
    
    Label exStart = null;
    Label exEnd = null;
    Label exTarget = null;
    ExTblEntry exEntry = null;
    ActionsBlock rootBlock = new ActionsBlock();
    methodCtx.setBlock(rootBlock);
    // An empty body gets no exception-table entry, so no zero-length protected range is produced.
    if (methodCtx.hasCode()) {
      exEntry = new ExTblEntry();
      exStart = exEntry.start = new Label();
      exEnd = exEntry.end = new Label();
      exTarget = exEntry.target = new Label();
      exEntry.type = "java/lang/Exception";
      analyzeBlocks(actions, rootBlock, nreCtx, cgCtx, methodCtx);
      // ASM needs visitTryCatchBlock before its labels are visited, so this call comes ahead of
      // visitLabel(exStart).
      mv.visitTryCatchBlock(exStart, exEnd, exTarget, exEntry.type);
      mv.visitLabel(exStart);
    }
    
    GeneratedInfo info = generateBlockCode(rootBlock, nreCtx, cgCtx, methodCtx);
    
    if (methodCtx.hasCode()) {
      mv.visitLabel(exEnd);
    }
    
    // The trailing RETURN is left out when the last generated action already returned.
    if (!info.actionWasReturn()) {
      mv.visitInsn(Opcodes.RETURN);
    }
    
    if (methodCtx.hasCode()) {
      // Any Exception from the body is converted by ByteCodeSupport.userException, using ctx, and
      // the result is thrown. This handler sits after the RETURN, so normal flow never reaches it.
      mv.visitLabel(exTarget); // exception handler
      mv.visitVarInsn(ALOAD, ctxIndex);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "userException", "(Ljava/lang/Throwable;Loracle/rules/rl/engine/shrt/RTCtx;)Loracle/rules/rl/exceptions/RLException;");
      mv.visitInsn(Opcodes.ATHROW);
    }
    
    mv.visitMaxs(-1, -1); // this figures out how much stack and local vars
    mv.visitEnd();
    
    NRE nre = (NRE)nreCtx.getRT();
    
    // The function is registered against GeneratedCode0 together with this class's number.
    // argClasses includes the leading NRECtx.
    nre.addOptimizedFunction(
        function.getName(), 
        methodName, 
        "oracle.rules.rl.engine.nre.bytecode.GeneratedCode0", 
        argClasses, function.getReturnJavaType(), cgCtx.getClassCtx().getClassNumber());
  }

  /**
   * Local 1 is the NRECtx and local 2 the int action index. Index i calls the i-th action method
   * on this and then returns.
   */
  static void generateExecuteActionsMethod(CGCtx cgCtx, ClassCtx classCtx, int model) throws RLException {
    ClassWriter cw = classCtx.getClassWriter(); 
    MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "executeRuleActions", "(Loracle/rules/rl/engine/nre/NRECtx;I)V", null, new String[] { "oracle/rules/rl/exceptions/RLException" });
    mv.visitCode();
    if (model>0) {
      mv.visitVarInsn(ILOAD, 2);
      Label[] actionLabels = new Label[model];
      for (int i = 0; i< model;i++) {
        actionLabels[i] = new Label();
      }
      Label defaultLabel = new Label();
      // The cases cover 0 to model-1, and any other index falls through to the RuntimeException
      // below.
      mv.visitTableSwitchInsn(0, model-1, defaultLabel, actionLabels);
      for (int i = 0; i< model;i++) {
        mv.visitLabel(actionLabels[i]);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/bytecode/GeneratedCode0", cgCtx.getActionMethodName(i), "(Loracle/rules/rl/engine/nre/NRECtx;)V");
        mv.visitInsn(Opcodes.RETURN);
      }
      mv.visitLabel(defaultLabel);
      mv.visitTypeInsn(NEW, "java/lang/RuntimeException");
      mv.visitInsn(DUP);
      mv.visitMethodInsn(INVOKESPECIAL, "java/lang/RuntimeException", "<init>", "()V");
      mv.visitInsn(ATHROW);
    } else {
      mv.visitTypeInsn(NEW, "java/lang/RuntimeException");
      mv.visitInsn(DUP);
      mv.visitMethodInsn(INVOKESPECIAL, "java/lang/RuntimeException", "<init>", "()V");
      mv.visitInsn(ATHROW);
    }
    mv.visitMaxs(-1, -1); // this figures out how much stack and local vars
    mv.visitEnd();
  }
  
  static int generateRuleActionMethod(NRRule rule, NRECtx nreCtx, CGCtx cgCtx) throws RLException {
    Funcall[] rhs = rule.getActions();
    int newActionMethodNumber = cgCtx.getNewActionMethodNumber();
    int len = rhs.length;
    MethodCtx methodCtx = createActionMethod(cgCtx, newActionMethodNumber, rhs, nreCtx);
    // Bindings for all actions are generated before any block code.
    for (int i=0; i < len; i++) {
      Funcall funcall = rhs[i];
      generateBindings(funcall, nreCtx, cgCtx, methodCtx);
    }
    Block block = methodCtx.getBlock();
    generateBlockCode(block, nreCtx, cgCtx, methodCtx);
    completeActionMethod(nreCtx, cgCtx, methodCtx);
    return newActionMethodNumber;
  }

  static MethodCtx createActionMethod(CGCtx cgCtx, int actionMethodNumber, Funcall[] rhs, NRECtx nreCtx) throws RLException {
    String rulesetName = cgCtx.rule.getRuleset().getName().replace('.', '_');
    String ruleName = cgCtx.rule.getName();
    String ruleBasePath = rulesetName + '_' + ruleName;
      
    // Ruleset "a.b", rule "r" and number 3 give "obr_a_b_r_actions3". Only the ruleset name has
    // its dots replaced.
    String methodName = "obr_" + ruleBasePath + "_actions" + actionMethodNumber;
    cgCtx.addActionMethodName(methodName);
    
    ClassWriter cw = cgCtx.getClassCtx().getClassWriter(); 
    MethodCtx methodCtx = new MethodCtx();
    methodCtx.setHasCode(rhs.length>0);
    MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, methodName, "(Loracle/rules/rl/engine/nre/NRECtx;)V", null, new String[] { "oracle/rules/rl/exceptions/RLException" });
    mv.visitCode();
    methodCtx.setMethodVisitor(mv);
    methodCtx.setInRuleActions(true);
    
    ActionsBlock rootBlock = new ActionsBlock();
    methodCtx.setBlock(rootBlock);
    
    // As with functions, a rule with no actions gets no try range or handler.
    if (methodCtx.hasCode()) {
      ExTblEntry exEntry = new ExTblEntry();
      exEntry.start = new Label();
      exEntry.end = new Label();
      exEntry.target = new Label();
      exEntry.type = "java/lang/Exception";
      methodCtx.setExTblEntry(exEntry);
      
      analyzeBlocks(rhs, rootBlock, nreCtx, cgCtx, methodCtx);

      mv.visitTryCatchBlock(exEntry.start, exEntry.end, exEntry.target, exEntry.type);
      mv.visitLabel(exEntry.start);
    }    

    methodCtx.addLocalVar("ctx", NRECtx.class, true);
    
    return methodCtx;
  }
  
  static void completeActionMethod(NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx) throws RLException {
    MethodVisitor mv = methodCtx.getMethodVisitor();
    
    LVar ctxVar = methodCtx.getLocalVar("ctx");
    
    int ctxIndex = ctxVar.getIndex();
    
    ExTblEntry exEntry = null;
    if (methodCtx.hasCode()) {
      exEntry = methodCtx.getExTblEntry();
      // The end label is exclusive, so the RETURN below falls outside the protected range.
      mv.visitLabel(exEntry.end);
    }
    mv.visitInsn(Opcodes.RETURN);
    if (methodCtx.hasCode()) {
      // The handler comes after RETURN, so only a thrown Exception reaches it.
      mv.visitLabel(exEntry.target); // exception handler
      mv.visitVarInsn(ALOAD, ctxIndex);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "userException", "(Ljava/lang/Throwable;Loracle/rules/rl/engine/shrt/RTCtx;)Loracle/rules/rl/exceptions/RLException;");
      mv.visitInsn(Opcodes.ATHROW);
    }
    
    mv.visitMaxs(-1, -1); // this figures out how much stack and local vars
    mv.visitEnd();
  }
}
