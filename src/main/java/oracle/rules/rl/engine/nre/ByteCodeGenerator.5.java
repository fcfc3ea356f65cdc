package oracle.rules.rl.engine.nre;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.FuncallValue;
import oracle.rules.rl.engine.shrt.SymbolValue;
import oracle.rules.rl.engine.shrt.Userfunction;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

public class ByteCodeGenerator implements Opcodes {

  /*
   * LVar holds information about a local variable, such as its name, type and index
   */
  private static class LVar {

    private String name;
    private int index;
    private Class type;

    LVar(String name, Class type, int index) {
      super();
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

  /*
   * Exception table entry
   */
  private static class ExTblEntry {

    Label start;
    Label end;
    Label target;
    String type;
  }

  /*
   * Root for block classes used to map out the high level structure of rl statements and expression which (can) have sub
   * statements and expressions
   */
  private static class Block {

    Block parent;
    List<Object> code = new ArrayList<Object>();
    /**
     * Tells whether more actions follow in this block. A return uses it to decide whether to
     * reopen the protected ranges.
     */
    boolean lastAction;

    void addBlock(Block block) {
      block.parent = this;
      code.add(block);
    }

    void addValue(Value funcall) {
      code.add(funcall);
    }
  }

  /*
   * Generic block containing arbitrary code
   */
  private static class ActionsBlock extends Block {

  }

  /*
   * Block for a (rl-for (init <expr>) (while <expr>) (update <expr>) <actions>) rl expression
   */
  private static class ForBlock extends Block {

    Value init;
    Value test;
    Value update;
  }

  /*
   * Block for a (while <expr> <actions)
   */
  private static class WhileBlock extends Block {

    Value test;
  }

  /*
   * Block for a (if <expr> <actions> (else <actions>)) statement
   */
  private static class IfElseBlock extends Block {

    Value condition;
    ActionsBlock ifBlock;
    ActionsBlock elseBlock;
  }

  /*
   * Try Block
   */
  private static class TryBlock extends ActionsBlock {

  }

  /*
   * Catch Block
   */
  private static class CatchBlock extends ActionsBlock {

  }

  /*
   * Finally Block
   */
  private static class FinallyBlock extends ActionsBlock {

  }

  /**
   * exIndex and anyIndex point to the next entry whose labels generation will visit. Each return
   * inside the try or catch closes one range and opens the next.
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

  /**
   * monitor is the local that holds the locked object for MONITOREXIT. Its range handling mirrors
   * TCFBlock's catch-all entries.
   */
  private static class SynchBlock extends ActionsBlock {

    Value lock;
    LVar monitor;
    Label anyHandler;
    int anyIndex;
    List<ExTblEntry> anyEntries = new ArrayList<ExTblEntry>();
  }

  /*
   * Context Information about the rl statement or expression being generated
   */
  private static class StmtCtx implements Cloneable {

    Block currentBlock;
    /**
     * null means the context emits no return instruction.
     */
    Integer op;
    LVar returnValue;

    /**
     * Object.clone is shallow. The copy shares currentBlock and returnValue with the original.
     */
    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }
  }

  /*
   * Information about the code generated, such as the type left on the operand stack so that, for example, the code can
   * be pushed into a boxed type, if appropriate
   */
  private static class GeneratedInfo {

    private Class typeOnStack;
    private boolean actionWasReturn;
    private boolean actionWasThrow;

    GeneratedInfo() {
      // void means nothing is on the stack, so generateAction pops nothing.
      typeOnStack = void.class;
    }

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

  /*
   * Select the [DF]CMPG or [DF]CMPL op for a floating point comparison, given the comparison operator and the operand
   * class.
   */
  static int getFPCompareOp(String type, Class cls) {

    int op = 0;

    if (type.equals("<") || type.equals("<=") || type.equals("==")) {
      op = cls == double.class ? DCMPG : FCMPG;

    } else {
      op = cls == double.class ? DCMPL : FCMPL;
    }

    return op;
  }

  /*
   * Map from RL type names to a load op
   */
  static int getLoadOp(String cls) {

    int op = 0;

    // The JVM keeps boolean, byte, short and char locals as int, so they share ILOAD. Any other
    // name, including class names, gets ALOAD.
    if (cls.equals("boolean") || cls.equals("byte") || cls.equals("short") || cls.equals("char") || cls.equals("int")) {
      op = ILOAD;

    } else if (cls.equals("long")) {
      op = LLOAD;

    } else if (cls.equals("float")) {
      op = FLOAD;

    } else if (cls.equals("double")) {
      op = DLOAD;

    } else {
      op = ALOAD;
    }

    return op;
  }

  static String loadOpName(int op) {

    String name = "";

    switch (op) {
    case ILOAD:
      name = "ILOAD";
      break;
    case LLOAD:
      name = "LLOAD";
      break;
    case FLOAD:
      name = "FLOAD";
      break;
    case DLOAD:
      name = "DLOAD";
      break;
    case ALOAD:
      name = "ALOAD";
      break;
    // Store ops and any other value fall here as well.
    default:
      name = "INVALID-LOAD-OP";
    }

    return name;
  }

  /*
   * Map from RL type names to a store op
   */
  static int getStoreOp(String cls) {

    int op = 0;

    // Same mapping as getLoadOp, applied to store ops.
    if (cls.equals("boolean") || cls.equals("byte") || cls.equals("short") || cls.equals("char") || cls.equals("int")) {
      op = ISTORE;

    } else if (cls.equals("long")) {
      op = LSTORE;

    } else if (cls.equals("float")) {
      op = FSTORE;

    } else if (cls.equals("double")) {
      op = DSTORE;

    } else {
      op = ASTORE;
    }

    return op;
  }

  /*
   * Push an int constant with an ICONST_* op; returns false if the value has no such op.
   */
  private static boolean iConst(int val, MethodVisitor mv) throws RLException {

    boolean handled = true;

    // Only -1 through 5 have ICONST ops. Any other value emits nothing and returns false.
    switch (val) {
    case -1:
      mv.visitInsn(ICONST_M1);
      break;
    case 0:
      mv.visitInsn(ICONST_0);
      break;
    case 1:
      mv.visitInsn(ICONST_1);
      break;
    case 2:
      mv.visitInsn(ICONST_2);
      break;
    case 3:
      mv.visitInsn(ICONST_3);
      break;
    case 4:
      mv.visitInsn(ICONST_4);
      break;
    case 5:
      mv.visitInsn(ICONST_5);
      break;
    default:
      handled = false;
    }

    return handled;
  }

  /*
   * Generate an rl action into methodCtx and pop any value it leaves on the operand stack
   * <p/>
   * @param value - the value to generate ops for
   * @param nreCtx - the current context
   * @param cgCtx - the class generating context
   * @param methodCtx - the method to generate ops into
   * @param stmtCtx - Information about enclosing rl statements and/or expressions
   * @param returnBoxing - not used
   * @return GeneratedInfo - Information about the result of the generation step
   * @throws RLException
   */
  private static GeneratedInfo generateAction(Value value, NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx,
      StmtCtx stmtCtx, Class returnBoxing) throws RLException {

    MethodVisitor mv = methodCtx.getMethodVisitor();

    methodCtx.setAction(true);
    GeneratedInfo codeInfo = generate(value, nreCtx, cgCtx, methodCtx, stmtCtx, null);
    methodCtx.setAction(false);

    Class type = codeInfo.getTypeOnStack();

    // Actions are statements, so any result is dropped to keep the stack balanced. long and double
    // take two slots and need POP2.
    if (type != void.class) {
      if (type == long.class || type == double.class) {
        mv.visitInsn(POP2);
      } else {
        mv.visitInsn(POP);
      }
    }

    return codeInfo;
  }

  /*
   * Handle try, catch(, finally) clauses
   * <p/>
   * Each exception table entry has the form: from, to, target, type. If an exception of the class denoted by type (or
   * a subclass) is thrown by an instruction between from (inclusive) and to (exclusive), target is used as its handler.
   * A null type means any exception activates the handler, as used for finally.
   * <p/>
   * @param tcf - the try/catch/finally block to generate ops for
   * @param nreCtx - the current context
   * @param cgCtx - the class generating context
   * @param methodCtx - the method to generate ops into
   * @throws RLException
   */
  private static void generateTryCatchFinally(TCFBlock tcf, NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx)
      throws RLException {

    MethodVisitor mv = methodCtx.getMethodVisitor();
    int ctxArg = methodCtx.getLocalVar("ctx").getIndex();

    // label after the whole try/catch/finally
    Label END_TRY = new Label();

    // -------------------- Try --------------------
    if (tcf.catchBlock != null) {
      Label start = tcf.exEntries.get(tcf.exIndex).start;
      mv.visitLabel(start);
    }
    if (tcf.finallyBlock != null) {
      Label start = tcf.anyEntries.get(tcf.anyIndex).start;
      mv.visitLabel(start);
    }

    GeneratedInfo tryInfo;
    // An empty try still emits one instruction. The exception range from start to end must then
    // cover at least one op, since a zero-length range is not valid.
    if (tcf.tryBlock.code.size() == 0) {
      mv.visitInsn(NOP);
      tryInfo = new GeneratedInfo();
    } else {
      tryInfo = generateBlockCode(tcf.tryBlock, nreCtx, cgCtx, methodCtx);
      tcf.tryBlock.lastAction = false;
    }

    // if there was a funcall return, no need for
    // branches
    if (!tryInfo.actionWasReturn()) {

      // TRY END BLOCK for exception table
      if (tcf.catchBlock != null) {
        Label end = tcf.exEntries.get(tcf.exIndex).end;
        mv.visitLabel(end);
        tcf.exIndex++;
      }

      if (tcf.finallyBlock != null) {
        Label end = tcf.anyEntries.get(tcf.anyIndex).end;
        mv.visitLabel(end);
        tcf.anyIndex++;

        StmtCtx stmtCtx = new StmtCtx();
        stmtCtx.currentBlock = tcf.tryBlock;
        addFinallyBlock(nreCtx, cgCtx, methodCtx, stmtCtx);
      }

      if (!tryInfo.actionWasReturn() && !tryInfo.actionWasThrow()) {
        mv.visitJumpInsn(GOTO, END_TRY);
      }
    }

    // -------------------- Catch --------------------
    if (tcf.catchBlock != null) {

      // exception handler
      mv.visitLabel(tcf.exHandler);

      LVar errorVar = methodCtx.addLocalVar("ERROR", RLException.class, false);

      // The catch body is covered by the second catch-all entry, so its range opens before the
      // handler code runs.
      if (tcf.finallyBlock != null) {
        Label start = tcf.anyEntries.get(tcf.anyIndex).start;
        mv.visitLabel(start);
      }

      // The caught throwable is on the stack on entry. userException turns it, together with ctx,
      // into an RLException held in ERROR for the catch body.
      mv.visitVarInsn(ALOAD, ctxArg);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "userException",
          "(Ljava/lang/Throwable;Loracle/rules/rl/engine/shrt/RTCtx;)Loracle/rules/rl/exceptions/RLException;");
      mv.visitVarInsn(ASTORE, errorVar.getIndex());

      GeneratedInfo catchInfo = generateBlockCode(tcf.catchBlock, nreCtx, cgCtx, methodCtx);

      // CATCH END - if there was a funcall return, no need for
      // the finally code here
      if (!catchInfo.actionWasReturn()) {

        if (tcf.finallyBlock != null) {
          Label end = tcf.anyEntries.get(tcf.anyIndex).end;
          mv.visitLabel(end);
          tcf.anyIndex++;

          StmtCtx stmtCtx = new StmtCtx();
          stmtCtx.currentBlock = tcf.catchBlock;
          addFinallyBlock(nreCtx, cgCtx, methodCtx, stmtCtx);
        }
      }

      // Go to the end of the try statement
      mv.visitJumpInsn(GOTO, END_TRY);

      // Remove ERROR from local var
      methodCtx.removeLocalVar("ERROR");
    }

    // -------------------- Finally --------------------
    if (tcf.finallyBlock != null) {

      // thrown exception handler
      mv.visitLabel(tcf.anyHandler);

      // Any throwable lands here. It is saved, the finally code runs, and then it is rethrown.
      LVar thrownVar = methodCtx.addLocalVar("THROWN", RLException.class, false);
      mv.visitVarInsn(ASTORE, thrownVar.getIndex());

      StmtCtx stmtCtx = new StmtCtx();
      stmtCtx.currentBlock = tcf.finallyBlock;
      addFinallyBlock(nreCtx, cgCtx, methodCtx, stmtCtx);

      mv.visitVarInsn(ALOAD, thrownVar.getIndex());
      mv.visitInsn(ATHROW);

      methodCtx.removeLocalVar("THROWN");
    }

    mv.visitLabel(END_TRY);
  }

  /*
   * Generate code for the <finally> block
   */
  private static void addFinallyBlock(NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx, StmtCtx stmtCtx)
      throws RLException {

    methodCtx.getMethodVisitor();
    methodCtx.getLocalVar("ctx").getIndex();

    // currentBlock must be a direct child of a TCFBlock: its try, catch or finally block. The
    // finally block itself qualifies, because its parent is the TCFBlock.
    TCFBlock tcfBlock = (TCFBlock) stmtCtx.currentBlock.parent;
    generateBlockCode(tcfBlock.finallyBlock, nreCtx, cgCtx, methodCtx);
  }

  /*
   * Push all the finally code and MONITOREXIT code relative to the current block and its enclosing blocks. Such code
   * needs to be inserted due to a return rl expression.
   * <p/>
   * @param funcall - the return funcall
   * @param nreCtx - the current context
   * @param cgCtx - the class generating context
   * @param methodCtx - the method to generate ops into
   * @param stmtCtx - Information about enclosing rl statements and/or expressions
   * @throws RLException
   */
  private static void dupFinallyAndMonitorExit(Funcall funcall, NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx,
      StmtCtx stmtCtx) throws RLException {

    MethodVisitor mv = methodCtx.getMethodVisitor();

    Block block = stmtCtx.currentBlock;

    // -------------------- Synchronized --------------------
    if (block instanceof SynchBlock) {

      SynchBlock synchBlock = (SynchBlock) block;

      // Each early exit splits the synchronized range, so one entry must exist per split. They are
      // consumed in order through anyIndex.
      ExTblEntry exEntry = synchBlock.anyEntries.get(synchBlock.anyIndex);
      synchBlock.anyIndex++;

      // Exit all monitors last first, then parent
      mv.visitVarInsn(ALOAD, synchBlock.monitor.getIndex());
      // The end label sits between the load and MONITOREXIT. Because range ends are exclusive, the
      // exit itself is outside the catch-all and cannot re-enter the synchronized handler.
      mv.visitLabel(exEntry.end);
      mv.visitInsn(MONITOREXIT);

      // -------------------- Try/Catch/Finally --------------------
    } else if (block instanceof TryBlock || block instanceof CatchBlock) {

      TCFBlock tcfBlock = (TCFBlock) block.parent;

      // if there is a finally block, its code has to be pushed
      // before the return
      if (tcfBlock.finallyBlock != null) {

        if (block instanceof TryBlock) {
          // if there is a catch, deal with it
          if (tcfBlock.catchBlock != null) {

            // Close the try's catch range before inlining the finally copy, so that copy is not
            // covered by the catch handler.
            Label catchEnd = tcfBlock.exEntries.get(tcfBlock.exIndex).end;
            mv.visitLabel(catchEnd);
            tcfBlock.exIndex++;
          }
        }

        // end of finally block
        Label finalEnd = tcfBlock.anyEntries.get(tcfBlock.anyIndex).end;
        mv.visitLabel(finalEnd);
        tcfBlock.anyIndex++;

        // ----------------------------------------
        // do we need "{FINALLY BLOCK}"?
        // ----------------------------------------
        if (block instanceof TryBlock || block instanceof CatchBlock) {
          // end try/catch and we've found finally, push finally block here
          addFinallyBlock(nreCtx, cgCtx, methodCtx, stmtCtx);
        }

        // ----------------------------------------
        // No finallyBlock
        // ----------------------------------------
      } else if (block instanceof TryBlock) {

        Label end = tcfBlock.exEntries.get(tcfBlock.exIndex).end;
        mv.visitLabel(end);
        tcfBlock.exIndex++;
      }
    }

    // walk back to the top of the tree
    if (block.parent != null) {
      StmtCtx newCtx = new StmtCtx();
      newCtx.currentBlock = block.parent;
      dupFinallyAndMonitorExit(funcall, nreCtx, cgCtx, methodCtx, newCtx);
    }

    // finally on our way down, generate the "return X"
    if (stmtCtx.op != null) {
      if (stmtCtx.returnValue != null) {
        // Type.getOpcode(ILOAD) adapts the load to the stored type. For example, a long return
        // value gives LLOAD, a double gives DLOAD and any object gives ALOAD.
        mv.visitVarInsn(Type.getType(stmtCtx.returnValue.getType()).getOpcode(ILOAD), stmtCtx.returnValue.getIndex());
      }
      mv.visitInsn(stmtCtx.op);
    }

    // A block with further actions after this return gets a fresh start label. This resumes its
    // protected range for the code that follows.
    if (block instanceof SynchBlock) {
      SynchBlock synchBlock = (SynchBlock) block;
      if (!synchBlock.lastAction) {
        Label start = synchBlock.anyEntries.get(synchBlock.anyIndex).start;
        mv.visitLabel(start);
      }
    } else if (block.parent instanceof TCFBlock) {
      TCFBlock tcfBlock = (TCFBlock) block.parent;
      if (!block.lastAction) {
        if (block instanceof TryBlock) {
          Label catchStart = tcfBlock.exEntries.get(tcfBlock.exIndex).start;
          mv.visitLabel(catchStart);
        }
        if (tcfBlock.finallyBlock != null) {
          Label start = tcfBlock.anyEntries.get(tcfBlock.anyIndex).start;
          mv.visitLabel(start);
        }
      }
    }
  }

  /*
   * Map the structure of a sequence of rl actions into blocks
   */
  static void analyzeBlocks(Iterator<Value> data, Block block, NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx)
      throws RLException {

    Value value = null;
    while (data.hasNext()) {

      value = data.next();

      block.lastAction = data.hasNext();
      analyzeBlocks(value, block, nreCtx, cgCtx, methodCtx);
    }
    block.lastAction = false;
  }

  /*
   * Map the structure of an array of rl funcalls into blocks
   */
  static void analyzeBlocks(Funcall[] funcalls, Block block, NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx)
      throws RLException {

    int end = funcalls.length;
    for (int i = 0; i < end; i++) {

      // True only for the final funcall. An empty array leaves lastAction unchanged.
      block.lastAction = i == end - 1;
      Funcall funcall = funcalls[i];
      Value value = new FuncallValue(funcall, void.class);
      analyzeBlocks(value, block, nreCtx, cgCtx, methodCtx);
    }
  }

  /*
   * Map the structure of an rl action into blocks, setting up the exception table entries for try and synchronized
   * <p/>
   * @param value - the action to analyze
   * @param block - the enclosing block
   * @param nreCtx - the current context
   * @param cgCtx - the class generating context
   * @param methodCtx - the method to generate ops into
   * @return GeneratedInfo - Information about the analyzed action, such as whether it was a return
   * @throws RLException
   */
  static GeneratedInfo analyzeBlocks(Value value, Block block, NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx)
      throws RLException {

    GeneratedInfo codeInfo = null;

    // DONT DO ANYTHING if this isn't a function...
    //
    if (!(value instanceof FuncallValue)) {
      // Non-funcall values are not added to the block at all.
      codeInfo = new GeneratedInfo();
      return codeInfo;
    }

    Funcall funcall = ((FuncallValue) value).funcallValue(nreCtx);
    Value action = value;
    NRE rt = (NRE) nreCtx.getRT();
    MethodVisitor mv = methodCtx.getMethodVisitor();

    // special case
    //
    Userfunction uFunction = funcall.getUserfunction(rt);
    String uFunctionName = uFunction.getName();

    // -------------------- for --------------------
    if (uFunctionName.equals("rl-for")) {
      ForBlock forBlock = new ForBlock();
      block.addBlock(forBlock);
      // ----------------------------------------------------------
      // skip the tags
      // ----------------------------------------------------------
      int index = 1;
      // Element 0 is the function name. The tags init, while and update are optional but, when
      // present, must come in that order, each followed by one expression.
      Value clause = funcall.get(index);
      // ---------- Init Clause ----------
      if (clause instanceof SymbolValue && clause.stringValue(nreCtx).equals("init")) {
        index++;
        forBlock.init = funcall.get(index);
        index++;
        clause = funcall.get(index);
      }

      // ---------- For/While Clause ----------
      if (clause instanceof SymbolValue && clause.stringValue(nreCtx).equals("while")) {
        index++;
        forBlock.test = funcall.get(index);
        index++;
        clause = funcall.get(index);
      }

      // ---------- Update Clause ----------
      if (clause instanceof SymbolValue && clause.stringValue(nreCtx).equals("update")) {
        index++;
        forBlock.update = funcall.get(index);
        index++;
        clause = funcall.get(index);
      }

      // This skips the element at index, so the body starts one past the last element examined.
      index++;

      // ----------------------------------------
      // analyze the loop body
      // ----------------------------------------
      for (int i = index; i < funcall.size(); i++) {
        Value action2 = funcall.get(i);
        forBlock.lastAction = i == funcall.size() - 1;
        codeInfo = analyzeBlocks(action2, forBlock, nreCtx, cgCtx, methodCtx);
      }
      forBlock.lastAction = false;

      // -------------------- While --------------------
    } else if (uFunctionName.equals("while")) {

      WhileBlock whileBlock = new WhileBlock();
      block.addBlock(whileBlock);

      // --- conditional (while Exprs) ---
      whileBlock.test = funcall.get(1);

      // ----------------------------------------
      // analyze the loop body
      // ----------------------------------------
      for (int i = 3; i < funcall.size(); i++) {
        Value action2 = funcall.get(i);
        whileBlock.lastAction = i == funcall.size() - 1;
        codeInfo = analyzeBlocks(action2, whileBlock, nreCtx, cgCtx, methodCtx);
      }
      whileBlock.lastAction = false;

      // ------------------- If -------------------
    } else if (uFunctionName.equals("if")) {

      IfElseBlock ifElseBlock = new IfElseBlock();

      // --- conditional ---

      ifElseBlock.condition = funcall.get(1);
      block.addBlock(ifElseBlock);
      // ---------- IF ----------
      ActionsBlock ifBlock = new ActionsBlock();
      ifElseBlock.ifBlock = ifBlock;
      ifBlock.parent = ifElseBlock;

      // iterate over the if block; elseStart is the first action after "else"
      int elseStart = funcall.size();
      for (int i = 3; i < funcall.size(); i++) {
        Value action2 = funcall.get(i);
        if (action2 instanceof SymbolValue && action2.stringValue(nreCtx).equals("else")) {
          elseStart = i + 1;
          break;
        }
        codeInfo = analyzeBlocks(action2, ifBlock, nreCtx, cgCtx, methodCtx);
      }

      // ---------- ELSE ----------
      if (elseStart < funcall.size()) {
        ActionsBlock elseBlock = new ActionsBlock();
        ifElseBlock.elseBlock = elseBlock;
        elseBlock.parent = ifElseBlock;

        // iterate over the else block
        for (int i = elseStart; i < funcall.size(); i++) {
          Value action2 = funcall.get(i);
          codeInfo = analyzeBlocks(action2, elseBlock, nreCtx, cgCtx, methodCtx);
        }
      }

      // -------------------- Try --------------------
    } else if (uFunctionName.equals("try")) {

      TCFBlock tcfBlock = new TCFBlock();
      block.addBlock(tcfBlock);

      // ----------------------------------------
      // search through the Try/Catch/Finally
      // ----------------------------------------
      int paramSize = funcall.size();
      int tryStart = 1;
      int tryEnd = -1;
      int catchStart = -1;
      int catchEnd = -1;
      int anyStart = -1;
      int anyEnd = -1;
      for (int i = 1; i < paramSize; i++) {
        Value param = funcall.get(i);
        // Only elements with type() 1 are checked for the catch and finally tags.
        if (param.type() == 1) {
          // is this a catch?
          if (param.stringValue(null).equals("catch")) {
            tryEnd = i;
            catchStart = i + 1;
            catchEnd = paramSize;

            // finally has to be last, so we can stop at this point
          } else if (param.stringValue(null).equals("finally")) {
            if (catchStart == -1) {
              tryEnd = i;
            } else {
              catchEnd = i;
            }
            anyStart = i + 1;
            anyEnd = paramSize;
            break;
          }
        }
      }

      // ----------------------------------------
      // set up the try block and, if there is
      // a catch, its exception handler
      // ----------------------------------------

      tcfBlock.tryBlock = new TryBlock();
      tcfBlock.tryBlock.parent = tcfBlock;

      // A catch or finally tag with no actions after it creates no block and no handler.
      if (catchStart != -1 && catchStart < catchEnd) {
        tcfBlock.catchBlock = new CatchBlock();
        tcfBlock.catchBlock.parent = tcfBlock;
        tcfBlock.exHandler = new Label();
        ExTblEntry entry = new ExTblEntry();
        entry.start = new Label();
        entry.end = new Label();
        entry.target = tcfBlock.exHandler;
        // Throwables that are not Exceptions, such as Errors, skip the catch but still hit the
        // null-typed finally entry.
        entry.type = "java/lang/Exception";
        tcfBlock.exEntries.add(entry);
      }

      // ----------------------------------------
      // the finally handler catches anything
      // thrown in the try block
      // ----------------------------------------
      if (anyStart != -1 && anyStart < anyEnd) {
        tcfBlock.finallyBlock = new FinallyBlock();
        tcfBlock.finallyBlock.parent = tcfBlock;
        tcfBlock.anyHandler = new Label();
        ExTblEntry entry = new ExTblEntry();
        entry.start = new Label();
        entry.end = new Label();
        entry.target = tcfBlock.anyHandler;
        entry.type = null;
        tcfBlock.anyEntries.add(entry);
      }

      // ----------------------------------------
      // analyze the try body
      // ----------------------------------------
      for (int i = tryStart; i < tryEnd; i++) {
        tcfBlock.tryBlock.lastAction = i == tryEnd - 1;
        Value action2 = funcall.get(i);
        codeInfo = analyzeBlocks(action2, tcfBlock.tryBlock, nreCtx, cgCtx, methodCtx);
      }
      tcfBlock.tryBlock.lastAction = false;

      // exception table entry of the try block for the catch
      if (tcfBlock.catchBlock != null) {
        ExTblEntry catchEntry = tcfBlock.exEntries.get(tcfBlock.exEntries.size() - 1);
        // This is registered before the catch-all entry for the same range, so java/lang/Exception
        // reaches the catch first and the finally handler sees only what the catch does not take.
        mv.visitTryCatchBlock(catchEntry.start, catchEntry.end, catchEntry.target, catchEntry.type);
      }

      // if there is a finally catch_all
      if (tcfBlock.finallyBlock != null) {
        ExTblEntry anyEntry = tcfBlock.anyEntries.get(tcfBlock.anyEntries.size() - 1);
        mv.visitTryCatchBlock(anyEntry.start, anyEntry.end, anyEntry.target, anyEntry.type);

        // setup monitor
        if (codeInfo != null && !codeInfo.actionWasReturn) {
          setupForFinallyMonitorExit(funcall, block, nreCtx, cgCtx, methodCtx);
        }
      }

      // ----------------------------------------
      // do we have a catch block?
      // ----------------------------------------
      if (tcfBlock.catchBlock != null) {

        // ----------------------------------------
        // catches the exceptions thrown in the
        // catch block
        // ----------------------------------------
        if (tcfBlock.finallyBlock != null) {
          // A second catch-all entry covers the catch body, so exceptions from the catch also run
          // the finally. It follows the try's entries, matching the order in which anyIndex
          // advances during generation.
          ExTblEntry entry = new ExTblEntry();
          entry.start = new Label();
          entry.end = new Label();
          entry.target = tcfBlock.anyHandler;
          entry.type = null;
          tcfBlock.anyEntries.add(entry);
        }

        // ----------------------------------------
        // analyze the catch body
        // ----------------------------------------
        for (int i = catchStart; i < catchEnd; i++) {
          Value action2 = funcall.get(i);
          tcfBlock.catchBlock.lastAction = i == catchEnd - 1;
          codeInfo = analyzeBlocks(action2, tcfBlock.catchBlock, nreCtx, cgCtx, methodCtx);
        }
        tcfBlock.catchBlock.lastAction = false;

        // if there is a finally catch_all
        if (tcfBlock.finallyBlock != null) {
          // catch block finally exception table
          ExTblEntry entry = tcfBlock.anyEntries.get(tcfBlock.anyEntries.size() - 1);
          mv.visitTryCatchBlock(entry.start, entry.end, entry.target, entry.type);
        }
      }

      // ----------------------------------------
      // finally block
      // ----------------------------------------
      if (tcfBlock.finallyBlock != null) {

        // ----------------------------------------
        // analyze the finally body
        // ----------------------------------------
        for (int i = anyStart; i < anyEnd; i++) {
          tcfBlock.finallyBlock.lastAction = i == anyEnd - 1;
          Value action2 = funcall.get(i);
          codeInfo = analyzeBlocks(action2, tcfBlock.finallyBlock, nreCtx, cgCtx, methodCtx);
        }
        tcfBlock.finallyBlock.lastAction = false;
      }

      // -------------------- Return --------------------
    } else if (uFunctionName.equals("return")) {
      setupForFinallyMonitorExit(funcall, block, nreCtx, cgCtx, methodCtx);
      block.addValue(action);
      // codeInfo is still null in this branch. The return is recorded as an action and flagged so
      // enclosing analysis can tell the block ended in a return.
      if (codeInfo == null) {
        codeInfo = new GeneratedInfo();
      }
      codeInfo.setActionWasReturn(true);

      // -------------------- Synchronized --------------------
    } else if (uFunctionName.equals("synchronized")) {

      SynchBlock synchBlock = new SynchBlock();
      block.addBlock(synchBlock);

      // lock for lock stack
      synchBlock.lock = funcall.get(1);

      // Setup remaining labels for exception table
      synchBlock.anyHandler = new Label();
      ExTblEntry entry = new ExTblEntry();
      entry.start = new Label();
      entry.end = new Label();
      entry.target = synchBlock.anyHandler;
      entry.type = null;
      synchBlock.anyEntries.add(entry);

      // ----------------------------------------
      // iterate over the body inside the
      // synchronized block
      // ----------------------------------------
      int paramSize = funcall.size();
      for (int i = 2; i < paramSize; i++) {
        synchBlock.lastAction = i == paramSize - 1;
        Value action2 = funcall.get(i);
        analyzeBlocks(action2, synchBlock, nreCtx, cgCtx, methodCtx);
      }
      synchBlock.lastAction = false;

      // ----------------------------------------
      // exception table entry covering the
      // synchronized body
      // ----------------------------------------
      ExTblEntry synchEntry = synchBlock.anyEntries.get(synchBlock.anyIndex);
      mv.visitTryCatchBlock(synchEntry.start, synchEntry.end, synchEntry.target, null);

      // -------------------- User Defined Funcall --------------------
    } else {
      // Any other funcall is recorded unchanged for generation.
      block.addValue(action);
    }

    if (codeInfo == null) {
      codeInfo = new GeneratedInfo();
    }
    return codeInfo;
  }
}
