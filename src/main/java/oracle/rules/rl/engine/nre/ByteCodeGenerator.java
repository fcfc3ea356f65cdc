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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.rules.rl.RLClass;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.RLProperty;
import oracle.rules.rl.Rule;
import oracle.rules.rl.RuleSession;
import oracle.rules.rl.engine.RLRuleset;
import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.ByteValue;
import oracle.rules.rl.engine.shrt.CharValue;
import oracle.rules.rl.engine.shrt.ConstructorFunction;
import oracle.rules.rl.engine.shrt.Deffunction;
import oracle.rules.rl.engine.shrt.Defglobal;
import oracle.rules.rl.engine.shrt.DoubleValue;
import oracle.rules.rl.engine.shrt.FieldFunction;
import oracle.rules.rl.engine.shrt.FloatValue;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.FuncallValue;
import oracle.rules.rl.engine.shrt.IntValue;
import oracle.rules.rl.engine.shrt.JavaPropertyFunction;
import oracle.rules.rl.engine.shrt.LoadedClass;
import oracle.rules.rl.engine.shrt.LocalPD;
import oracle.rules.rl.engine.shrt.LongValue;
import oracle.rules.rl.engine.shrt.MethodFunction;
import oracle.rules.rl.engine.shrt.ObjectValue;
import oracle.rules.rl.engine.shrt.RLPropertyFunction;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.ShortValue;
import oracle.rules.rl.engine.shrt.StringValue;
import oracle.rules.rl.engine.shrt.SymbolValue;
import oracle.rules.rl.engine.shrt.TLV;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.engine.shrt.Userfunction;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.Variable;
import oracle.rules.rl.engine.shrt.WatchConstants;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.trace.DecisionTrace;

/**
 * class containing the byte code generator
 */
public class ByteCodeGenerator implements Opcodes {

    /**
     * Binary name of the generated class without its number; generateByteCode appends the class
     * number, so class 0 is named ...GeneratedCode0.
     */
    static final String baseName = "oracle.rules.rl.engine.nre.bytecode.GeneratedCode";
    /**
     * The same name in the slash-separated internal form that ASM expects for class names and
     * method owners.
     */
    static final String baseNameInternal =
        "oracle/rules/rl/engine/nre/bytecode/GeneratedCode";
    /**
     * Internal name and field descriptor of TLV, computed once through ASM's Type.
     */
    static final String TLV_INTERNAL_NAME = Type.getInternalName(TLV.class);
    static final String TLV_DESCRIPTOR = Type.getDescriptor(TLV.class);
    /**
     * Method descriptor for a call that takes two TLV arguments and returns a TLV; the OR form
     * shares it, and the NOT form takes a single TLV.
     */
    static final String TLV_AND_DESCRIPTOR =
        "(" + TLV_DESCRIPTOR + TLV_DESCRIPTOR + ")" + TLV_DESCRIPTOR;
    static final String TLV_OR_DESCRIPTOR = TLV_AND_DESCRIPTOR;
    static final String TLV_NOT_DESCRIPTOR = "(" + TLV_DESCRIPTOR + ")" + TLV_DESCRIPTOR;

    /**
     * Per-primitive facts needed to emit code: the Class, the capitalised fragment that completes
     * method names such as getInt or setIntVar, the JVM descriptor character used inside method
     * descriptors, and the NEWARRAY type code.
     */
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

        Class getType() { return type; }
        String getCC() { return cc; }
        char getCode() { return code; }
        int getAType() { return atype; }
    }

    private static class PrimitiveHelper {

        /**
         * Keyed by the primitive's Class.getName() text, so a lookup with a reference type's name
         * such as java.lang.String, or with void, yields null; callers take null to mean the
         * Object form of an accessor.
         */
        static Map<String,Primitive> primitives = new HashMap<>();

        static {
            primitives.put("byte", new Primitive(byte.class, "Byte", 'B', T_BYTE));
            primitives.put("char",  new Primitive(char.class, "Char", 'C', T_CHAR));
            primitives.put("short", new Primitive(short.class, "Short", 'S', T_SHORT));
            primitives.put("int", new Primitive(int.class, "Int", 'I', T_INT));
            primitives.put("long", new Primitive(long.class, "Long", 'J', T_LONG));
            primitives.put("float", new Primitive(float.class, "Float", 'F', T_FLOAT));
            primitives.put("double", new Primitive(double.class, "Double", 'D', T_DOUBLE));
            primitives.put("boolean", new Primitive(boolean.class, "Boolean", 'Z', T_BOOLEAN));
        }

        static Primitive getPrimitive(String name) { return primitives.get(name); }
    }

    /**
     * A local variable of a generated method: index is the JVM local slot handed out by
     * MethodCtx.addLocalVar, and type picks the load and store opcodes through ASM's
     * Type.getOpcode.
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

        String getName() { return name; }
        Class getType() { return type; }
        int getIndex() { return index; }
    }

    /**
     * Holds the single ClassWriter together with the number and internal name of the class it
     * writes; every method and field of the run is visited through it.
     */
    private static class ClassCtx {

        private int classNumber = 0;
        private String internalName;
        private ClassWriter cw;

        ClassCtx(ClassWriter cw, int classNumber, String internalName) {
            this.cw = cw;
            this.classNumber = classNumber;
            this.internalName = internalName;
        }

        ClassWriter getClassWriter() { return cw; }
        int getClassNumber() { return classNumber; }
        String getInternalName() { return internalName; }
    }

    /**
     * Generation-wide state shared by all the methods of one class. Each getNew* method returns
     * the current count and then increments it, so the first number is 0, and the matching
     * add*Name call must follow in the same order, because the dispatch methods look names up by
     * those numbers.
     */
    private static class CGCtx {

        /**
         * Counter behind nextClassNumber; a fresh CGCtx makes the first class number 0.
         */
        private int classNum = 0;
        private ClassCtx classCtx;

        /**
         * The constructor stays open during the whole run so that later steps, such as the anyOf
         * set initialisers, can append calls to it.
         */
        private MethodCtx constructorCtx;

        /**
         * Number of test methods handed out so far; after generation it is the size of the
         * evaluateCETests switch.
         */
        private int testMethodNum = 0;
        /**
         * Counter that gives each generated field, the anyOf sets, a distinct name such as anyOf0.
         */
        private int fieldNum = 0;
        private ArrayList<String> testMethodNames = new ArrayList<>();

        private int functionMethNum = 0;
        private ArrayList<String> functionMethodNames = new ArrayList<>();

        /**
         * Number of action methods; generateExecuteActionsMethod sizes its switch from it.
         */
        private int actionMethodNum = 0;
        private ArrayList<String> actionMethodNames = new ArrayList<>();

        /**
         * The rule or subrule being compiled; createTestMethod and createActionMethod read its
         * ruleset and name, through the field directly, to build method names.
         */
        private NRRule rule;

        void setClassCtx(ClassCtx classCtx) { this.classCtx = classCtx; }
        ClassCtx getClassCtx() { return classCtx; }

        int nextClassNumber() { return classNum++; }

        void setRule(NRRule r) { this.rule = r; }

        /**
         * Returns the number to use and then advances; getFieldNumber only reports how many have
         * been handed out.
         */
        int getNewFieldNumber() { return fieldNum++; }
        int getFieldNumber() { return fieldNum; }

        int getNewTestMethodNumber() { return testMethodNum++; }
        int getTestMethodNumber() { return testMethodNum; }
        void addTestMethodName(String name) { testMethodNames.add(name); }
        String getTestMethodName(int n) { return testMethodNames.get(n); }

        int getNewFunctionMethodNumber() { return functionMethNum++; }
        int getFunctionMethodNumber() { return functionMethNum; }
        void addFunctionMethodName(String name) { functionMethodNames.add(name); }
        String getFunctionMethodName(int n) { return functionMethodNames.get(n); }

        int getNewActionMethodNumber() { return actionMethodNum++; }
        int getActionMethodNumber() { return actionMethodNum; }
        void addActionMethodName(String name) { actionMethodNames.add(name); }
        String getActionMethodName(int n) { return actionMethodNames.get(n); }

        void setConstructorMethodContext(MethodCtx ctx) { this.constructorCtx = ctx; }
        MethodCtx getConstructorMethodContext() { return constructorCtx; }
    }

    /**
     * One exception table row in the form ASM's visitTryCatchBlock takes: the handler at target
     * covers the code from start up to, not including, end; type is an internal class name, or
     * null to catch every throwable.
     */
    private static class ExTblEntry {

        Label start;
        Label end;
        Label target;
        String type;
    }

    /**
     * What generating one value produced, passed back up so the caller can decide what to pop and
     * whether code after it can be reached.
     */
    private static class GeneratedInfo {

        /**
         * void.class means nothing was left on the stack; generateAction pops one or two slots by
         * this type, so every branch that leaves a value has to record its type here.
         */
        private Class typeOnStack = void.class;

        /**
         * Set when the generated code ends in a return or a throw; callers use the flags to leave
         * out jumps and finally copies that could never run.
         */
        private boolean actionWasReturn = false;
        private boolean actionWasThrow = false;

        Class getTypeOnStack() { return typeOnStack; }
        void setTypeOnStack(Class type) { typeOnStack = type; }

        boolean actionWasReturn() { return actionWasReturn; }
        void setActionWasReturn(boolean b) { actionWasReturn = b; }

        boolean actionWasThrow() { return actionWasThrow; }
        void setActionWasThrow(boolean b) { actionWasThrow = b; }
    }

    /**
     * A node of the statement tree that analyzeBlocks builds before any instruction is emitted;
     * parent links let the exit paths walk outward through enclosing synchronized and try blocks.
     */
    private static class Block {

        Block parent;
        /**
         * Entries in source order: Values for plain actions and Blocks for nested statements.
         */
        List<Object> code = new ArrayList<>();
        /**
         * True while the entry being analysed or generated is the final one of this block; the
         * exit handling reads it to decide whether new protected ranges must open after an exit.
         */
        boolean lastAction;
        // On a loop, the targets of continue and break, set while its code is generated.
        Label continueLabel;
        Label breakLabel;

        /**
         * Sets the parent link; a child attached any other way has to set parent itself, as the if
         * and try cases do.
         */
        void addBlock(Block block) {
            block.parent = this;
            code.add(block);
        }

        void addValue(Value val) {
            code.add(val);
        }
    }

    /**
     * A plain sequence of actions generated in order by generateBlockCode; also the root block of
     * each function and action method.
     */
    private static class ActionsBlock extends Block {
        private ActionsBlock() {
            super();
        }
    }

    /**
     * A for loop: init, test and update may each be null; with no test the loop only ends through
     * a break, a return or a throw.
     */
    private static class ForBlock extends Block {

        Value init;
        Value test;
        Value update;

        private ForBlock() {
            super();
        }
    }

    private static class WhileBlock extends Block {

        Value test;

        private WhileBlock() {
            super();
        }
    }

    /**
     * An if statement: ifBlock holds the actions before the else symbol and elseBlock those after
     * it, or null when there is no else.
     */
    private static class IfElseBlock extends Block {

        Value condition;
        ActionsBlock ifBlock;
        ActionsBlock elseBlock;

        private IfElseBlock() {
            super();
        }
    }

    /**
     * Marker subclass, as are CatchBlock and FinallyBlock, so the exit handling can tell by type
     * which part of a try statement an exit sits in.
     */
    private static class TryBlock extends ActionsBlock {

        private TryBlock() {
            super();
        }
    }

    private static class CatchBlock extends ActionsBlock {

        private CatchBlock() {
            super();
        }
    }

    private static class FinallyBlock extends ActionsBlock {

        private FinallyBlock() {
            super();
        }
    }

    /**
     * Its parts are TryBlock, CatchBlock and FinallyBlock children whose parent is this block.
     */
    private static class TCFBlock extends Block { // try/catch/finally block

        /**
         * Handler label of the catch part, shared by every range in exEntries.
         */
        Label exHandler;
        /**
         * Handler label of the finally part, shared by every range in anyEntries.
         */
        Label anyHandler;

        TryBlock tryBlock;
        CatchBlock catchBlock;
        FinallyBlock finallyBlock;

        /**
         * exEntries and anyEntries are appended during analysis, one more each time an exit splits
         * a range; exIndex and anyIndex then count which entry's start and end labels generation
         * places next, so analysis and generation must meet the same exits in the same order.
         */
        int exIndex;
        List<ExTblEntry> exEntries = new ArrayList<>();
        int anyIndex;
        List<ExTblEntry> anyEntries = new ArrayList<>();

        private TCFBlock() {
            super();
        }
    }

    /**
     * A synchronized statement; the lock expression runs once and the object is kept in monitor so
     * the very same reference is both entered and exited.
     */
    private static class SynchBlock extends ActionsBlock { // synchronized block

        Value lock;

        LVar monitor;

        /**
         * Handler that releases the monitor and rethrows when anything escapes the body.
         */
        Label anyHandler;

        int anyIndex;
        List<ExTblEntry> anyEntries = new ArrayList<>();

        private SynchBlock() {
            super();
        }
    }

    /**
     * State of one generated method: the ASM visitor, the local variable layout, the bindings and
     * the block tree being generated.
     */
    private static class MethodCtx {

        private MethodVisitor mv;

        /**
         * Next free local slot, the sum of the widths of the variables in lvMap.
         */
        private int lvarsSize = 0;
        /**
         * Insertion order is kept so that getLocalVar(int) can find the n-th variable added;
         * adding an existing name replaces its entry while lvarsSize still grows.
         */
        private Map<String,LVar> lvMap = new LinkedHashMap<>();

        /**
         * Maps each pattern binding value to the local that generateBindings loaded it into.
         */
        private Map<Value,LVar> bindings = new HashMap<>();

        /**
         * Suffix counter for nextTempVarName; never reset, so temporaries in one method get
         * distinct names.
         */
        private int tempVarCount = 0;

        /**
         * One-shot flag: generateAction sets it, and the first generate call that reads it clears
         * it, so only the outermost value is treated as a statement.
         */
        private boolean isAction;
        /**
         * True only for rule action methods; a bare return, or a break outside a loop, then ends
         * the actions instead of failing.
         */
        private boolean inRuleActions;

        /**
         * The declared return type of a function's method, which a returned value is widened to;
         * null for the other methods.
         */
        private Class returnType;

        /**
         * Whether the method has any actions; when false no method-wide protected range or handler
         * is emitted, since a range must cover at least one instruction.
         */
        private boolean hasCode;

        private Set<Value> checkedForNull = new HashSet<>();

        /**
         * Root of the method's block tree.
         */
        private Block block;
        /**
         * The method-wide range whose handler turns any Exception into an RLException through
         * ByteCodeSupport.userException.
         */
        private ExTblEntry exTblEntry;

        MethodCtx() {
            // reserves local slot 0 for the receiver of the generated method
            addLocalVar("methodObject", Object.class, false);
        }

        MethodVisitor getMethodVisitor() { return mv; }
        void setMethodVisitor(MethodVisitor mv) { this.mv = mv; }

        /**
         * Counts variables, not slots: a long counts once though it takes two slots.
         */
        int getLocalVarCount() { return lvMap.size(); }

        /**
         * The slot is the current lvarsSize, which then grows by the width. Example: with the
         * receiver at 0 and ctx at 1, adding a long gives it slot 2 and the next variable gets
         * slot 4.
         */
        LVar addLocalVar(String name, Class type, boolean u) {
            LVar lvar = new LVar(name, type, lvarsSize);
            lvMap.put(name, lvar);
            lvarsSize += lvSize(type);
            return lvar;
        }

        /**
         * Skips n entries in insertion order and returns the next one; n must be below
         * getLocalVarCount or the iterator throws NoSuchElementException.
         */
        LVar getLocalVar(int n) {
            Iterator<LVar> lvars = lvMap.values().iterator();
            int count = 0;
            while(count++ < n) lvars.next();
            return lvars.next();
        }

        LVar getLocalVar(String name) { return lvMap.get(name); }

        /**
         * Lowers lvarsSize by the removed variable's width so later additions reuse the freed
         * slots; an unknown name changes nothing.
         */
        void removeLocalVar(String name) {
            LVar lvar = lvMap.remove(name);
            if(lvar != null) lvarsSize -= lvSize(lvar.getType());
        }

        /**
         * A later binding for the same value replaces the earlier one.
         */
        void addBinding(Value val, LVar lvar) { bindings.put(val, lvar); }
        LVar getBinding(Value val) { return bindings.get(val); }

        /**
         * long and double take two local slots, every other type one.
         */
        private int lvSize(Class type) { return type == long.class | type == double.class ? 2 : 1; }

        /**
         * Yields _obrTemp0, _obrTemp1 and so on within one method.
         */
        String nextTempVarName() { return "_obrTemp" + tempVarCount++; }

        boolean isAction() { return isAction; }
        void setAction(boolean action) { isAction = action; }

        boolean inRuleActions() { return inRuleActions; }
        void setInRuleActions(boolean val) { inRuleActions = val; }

        boolean hasCode() { return hasCode; }
        void setHasCode(boolean code) { hasCode = code; }

        Class getReturnType() { return returnType; }
        void setReturnType(Class type) { returnType = type; }

        boolean alreadyCheckedForNull(Value val) { return checkedForNull.contains(val); }

        void checkedForNull(Value val) { checkedForNull.add(val); }

        void setBlock(Block block) { this.block = block; }
        Block getBlock() { return block; }

        void setExTblEntry(ExTblEntry entry) { exTblEntry = entry; }
        ExTblEntry getExTblEntry() { return exTblEntry; }
    }

    /**
     * Context for the statement being generated: the block it sits in and, for an exit, what to
     * emit once the finally and monitor-exit code is out.
     */
    private static class StmtCtx implements Cloneable {

        Block currentBlock;
        /**
         * Return opcode to emit at the end of an exit path, such as IRETURN or RETURN; null for
         * code that only jumps or falls through.
         */
        Integer op;
        /**
         * Local holding the value to return, loaded just before op.
         */
        LVar returnValue;
        // A break or continue jumps here instead of returning.
        Label jump;

        /**
         * Object.clone gives a shallow copy: the copy shares the block, label and return-variable
         * objects.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Opcodes that compare an int against zero; used after LCMP, FCMPx or DCMPx, which push -1, 0
     * or 1, so "<" after LCMP jumps exactly when the first long was smaller.
     */
    static Map<String,Integer> ifConds = new HashMap<>();
    static {
        ifConds.put("==", IFEQ);
        ifConds.put("!=", IFNE);
        ifConds.put(">", IFGT);
        ifConds.put(">=", IFGE);
        ifConds.put("<", IFLT);
        ifConds.put("<=", IFLE);
    }

    /**
     * The negated forms, jumping when the comparison is false: ">" maps to IFLE and "==" to IFNE.
     */
    static Map<String,Integer> ifCondsInverted = new HashMap<>();
    static {
        ifCondsInverted.put("==", IFNE);
        ifCondsInverted.put("!=", IFEQ);
        ifCondsInverted.put(">", IFLE);
        ifCondsInverted.put(">=", IFLT);
        ifCondsInverted.put("<", IFGE);
        ifCondsInverted.put("<=", IFGT);
    }

    /**
     * Opcodes that compare the two ints on top of the stack directly, with no compare instruction
     * first.
     */
    static Map<String,Integer> iCmps = new HashMap<>();
    static {
        iCmps.put("==", IF_ICMPEQ);
        iCmps.put("!=", IF_ICMPNE);
        iCmps.put(">", IF_ICMPGT);
        iCmps.put(">=", IF_ICMPGE);
        iCmps.put("<", IF_ICMPLT);
        iCmps.put("<=", IF_ICMPLE);
    }

    /**
     * Negated forms of iCmps, for example ">=" maps to IF_ICMPLT.
     */
    static Map<String,Integer> iCmpsInverted = new HashMap<>();
    static {
        iCmpsInverted.put("==", IF_ICMPNE);
        iCmpsInverted.put("!=", IF_ICMPEQ);
        iCmpsInverted.put(">", IF_ICMPLE);
        iCmpsInverted.put(">=", IF_ICMPLT);
        iCmpsInverted.put("<", IF_ICMPGE);
        iCmpsInverted.put("<=", IF_ICMPGT);
    }

    /**
     * Entry point: generates the whole class for the given functions and rulesets, then defines
     * and loads it through the NRE. Each step relies on what the earlier ones registered or
     * opened.
     */
    static void generateByteCode(NRE nre, 
                                 Collection<Userfunction> userfunctions,
                                 Collection<RLRuleset> rulesets) 
        throws RLException {
        // The global context is passed down because generating a value needs it to resolve types
        // and funcalls at generation time.
        NRECtx globalContext = (NRECtx) nre.getGlobalContext();
        CGCtx cgCtx = new CGCtx();
        // cgCtx is new, so this is always 0 and the class is always GeneratedCode0, the name that
        // registerFunctionMethod and generateExecuteActionsMethod write out directly.
        int classNumber = cgCtx.nextClassNumber();
        String generatedClassName = baseName + classNumber;
        String generatedClassNameInternal = baseNameInternal + classNumber;

        // COMPUTE_FRAMES makes ASM compute the stack map frames and also the maximum stack and
        // locals, which is why every method ends with visitMaxs(-1, -1).
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        cgCtx.setClassCtx(new ClassCtx(cw, classNumber, generatedClassNameInternal));

        // A public class extending Object and implementing the GeneratedCode interface, in the
        // Java 6 class format; ACC_SUPER selects the modern invokespecial semantics.
        cw.visit(V1_6, ACC_PUBLIC + ACC_SUPER, generatedClassNameInternal, null, "java/lang/Object",
            new String[] { "oracle/rules/rl/engine/nre/GeneratedCode" });

        MethodVisitor mv;
        // Only the start of the constructor, the super call, is written here; it is finished at
        // the very end, after other steps have appended to it.
        mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V");

        // The constructor's MethodCtx is kept in cgCtx so that anyOf can reach its visitor while
        // another method is being written.
        MethodCtx methodCtx = new MethodCtx();
        methodCtx.setMethodVisitor(mv);
        cgCtx.setConstructorMethodContext(methodCtx);

        // Every function is registered before any body is generated, so a body can call itself
        // or a function generated after it.
        for (Userfunction userfunction : userfunctions) {
            // Functions whose name starts with main.init- are skipped here and in the body loop
            // below, so they get neither a registration nor a method.
            if(userfunction instanceof Deffunction && !userfunction.getName().startsWith("main.init-")) {
                registerFunctionMethod((Deffunction) userfunction, nre, cgCtx);
            }
        }

        // create user defined functions into methods
        Iterator<Userfunction> userfunctionsIt = userfunctions.iterator();
        // Each body becomes its own method of the same class; calls inside it are compiled against
        // the registrations made above.
        while(userfunctionsIt.hasNext()) {
            Userfunction userfunction = userfunctionsIt.next();
            if(userfunction instanceof Deffunction && !userfunction.getName().startsWith("main.init-")) {
                generateFunctionMethod((Deffunction) userfunction, globalContext, cgCtx);
            }
        }

        // generate code on a per rule basis
        Iterator<RLRuleset> rulesetsIt = rulesets.iterator();
        // Rulesets come after the functions, so rule actions and tests can call any registered
        // function.
        while(rulesetsIt.hasNext()) {
            generatePerRule((NRRuleset) rulesetsIt.next(), globalContext, cgCtx);
        }

        // generate method to evaluate all CEs
        generateEvaluateMethod(cgCtx, cgCtx.getClassCtx());

        // generate method to execute all rule actions
        generateExecuteActionsMethod(cgCtx, cgCtx.getClassCtx(), cgCtx.getActionMethodNumber());

        //
        // finish up code
        //

        mv = cgCtx.getConstructorMethodContext().getMethodVisitor();
        // Closes the constructor last, after every anyOf set initialiser has added its call to it.
        mv.visitInsn(RETURN);
        mv.visitMaxs(-1, -1);
        mv.visitEnd();

        cw.visitEnd();

        // Every method has been visited, so the class bytes are complete; NRE stores them under
        // the binary name and then loads them.
        byte[] buf = cw.toByteArray();
        nre.addGeneratedByteCode(buf, generatedClassName);
        nre.loadClassesFromByteCode();
    }

    /**
     * Builds evaluateCETests(NRECtx ctx, int testNum), which dispatches testNum to the test method
     * with that number; slot 0 is this, 1 is ctx and 2 is testNum.
     */
    static void generateEvaluateMethod(CGCtx cgCtx, ClassCtx classCtx) throws RLException {
        ClassWriter cw = classCtx.getClassWriter();
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "evaluateCETests",
            "(Loracle/rules/rl/engine/nre/NRECtx;I)Loracle/rules/rl/engine/shrt/BooleanValue;",
            null, new String[] { "oracle/rules/rl/exceptions/RLException" });
        mv.visitCode();
        //   switch(testNum) {
        //   case 0:
        //     return restR1C1tests(ctx);
        //   }
        //   throw new RuntimeException();
        int numTestMethods = cgCtx.getTestMethodNumber();
        // With no test methods the body is only the throw below, so every call fails.
        if(numTestMethods > 0) {
            mv.visitVarInsn(ILOAD, 2); // load testNum
            // One case label per test method, numbered from 0; for 3 test methods the table covers
            // 0 to 2 and any other value goes to the default label.
            Label[] caseLabels = new Label[numTestMethods];
            int nlab = 0;
            while(nlab < numTestMethods) caseLabels[nlab++] = new Label();
            Label dfltLabel = new Label();
            // Case n calls the n-th name added to testMethodNames, the method whose number
            // generateCE stored on the CE, and returns its BooleanValue.
            mv.visitTableSwitchInsn(0, numTestMethods - 1, dfltLabel, caseLabels);
            int n = 0;
            while(n < numTestMethods) {
                mv.visitLabel(caseLabels[n]);
                mv.visitVarInsn(ALOAD, 0); // load this
                mv.visitVarInsn(ALOAD, 1); // load ctx
                String methodName = cgCtx.getTestMethodName(n++);
                mv.visitMethodInsn(INVOKEVIRTUAL, classCtx.getInternalName(), methodName, 
                    "(Loracle/rules/rl/engine/nre/NRECtx;)Loracle/rules/rl/engine/shrt/BooleanValue;");
                mv.visitInsn(ARETURN);
            }
            // The default case falls into the RuntimeException throw below.
            mv.visitLabel(dfltLabel);
        }

        mv.visitTypeInsn(NEW, "java/lang/RuntimeException");
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/RuntimeException", "<init>", "()V");
        mv.visitInsn(ATHROW);

        mv.visitMaxs(-1, -1);
        mv.visitEnd();
    }

///
// manage the compilation of all RL Rulesets
///

    static void generatePerRule(NRRuleset ruleset, NRECtx nreCtx, CGCtx cgCtx)
        throws RLException {
        // Each rule gets one action method first; its number is then stored on the rule, or on
        // every subrule of a multi-CE rule, together with the class number.
        Iterator<Rule> rulesIt = ruleset.getRules().values().iterator();
        while(rulesIt.hasNext()) {
            NRRule rule = (NRRule) rulesIt.next();
            cgCtx.setRule(rule);

            // Generated before the tests, while cgCtx.rule still names the rule itself.
            int actionMethodNumber = generateRuleActionMethod(rule, nreCtx, cgCtx);

            // A rule without a subrule has all its tests under its own CE.
            if(rule.getSubrule() == null) { // single ce rule
                CE topCE = rule.getCE();
                generateCE(topCE, nreCtx, cgCtx);
                rule.setClassNumber(cgCtx.getClassCtx().getClassNumber());
                rule.setActionMethodNumber(actionMethodNumber);
            } else { // multi ce rule
                // Walks the subrule chain; each subrule becomes the current rule so its test
                // methods carry its name, but all of them share the parent's action method number.
                NRRule subrule = rule.getSubrule();
                do {
                    cgCtx.setRule(subrule);
                    CE topCE = subrule.getCE();
                    generateCE(topCE, nreCtx, cgCtx);
                    subrule.setClassNumber(cgCtx.getClassCtx().getClassNumber());
                    subrule.setActionMethodNumber(actionMethodNumber);
                    subrule = subrule.getSubrule();
                } while(subrule != null);
            }
        }
    }

    /**
     * Walks the CE tree: a CE with no tests only groups children and is recursed into; a CE with
     * tests gets the next test method number and a method of its own.
     */
    static void generateCE(CE ce, NRECtx nreCtx, CGCtx cgCtx)
        throws RLException {
        if(ce.getTests() == null) {
            Iterator<CE> CEsIt = ce.getCEs().iterator();
            while(CEsIt.hasNext()) {
                CE subCE = CEsIt.next();
                generateCE(subCE, nreCtx, cgCtx);
            }
        } else {
            // The number is stored on the CE before generateTestMethod runs, because
            // createTestMethod reads it back to name the method and the runtime uses it to pick
            // the switch case.
            int testMethodNumber = cgCtx.getNewTestMethodNumber();
            ce.setClassNumber(cgCtx.getClassCtx().getClassNumber());
            ce.setMethodNumber(testMethodNumber);
            generateTestMethod(ce, nreCtx, cgCtx);
        }
    }

/**
       generate the actual test method
*/
    static void generateTestMethod(CE ce, NRECtx nreCtx, CGCtx cgCtx)
        throws RLException {
        // Opens the method with its protected range and ctx local, lets the CE-specific overload
        // leave an int on the stack, then boxes and returns it.
        MethodCtx methodCtx = createTestMethod(cgCtx, ce);
        if(ce instanceof AndCE) {
            generateTestMethod((AndCE) ce, nreCtx, cgCtx, methodCtx);
        } else if(ce instanceof TestCE) {
            generateTestMethod((TestCE) ce, nreCtx, cgCtx, methodCtx);
        } else if(ce instanceof ExistsCE) {
            generateTestMethod((ExistsCE) ce, nreCtx, cgCtx, methodCtx);
        } else if(ce instanceof NotCE) {
            generateTestMethod((NotCE) ce, nreCtx, cgCtx, methodCtx);
        } else {
            // Any other CE subclass is rejected.
            throw new RuntimeException("Unhandled CE: " + ce.getClass().getName());
        }
        completeTestMethod(nreCtx, cgCtx, methodCtx);
    }

/**
       Create the test method.
       this is where we create the parameter and the catch clause
*/
    static MethodCtx createTestMethod(CGCtx cgCtx, CE ce) {
        // The name is obr_ plus the ruleset name with dots turned into underscores, the rule name,
        // the number and _tests. Example: ruleset a.b, rule R1, number 3 gives obr_a_b_R1_3_tests.
        int methodNumber = ce.getMethodNumber();
        NRRule rule = cgCtx.rule;
        String rsName = rule.getRuleset().getName().replace('.', '_');
        String ruleName = rsName + '_' + cgCtx.rule.getName();
        String testMethodName = "obr_" + ruleName + "_" + methodNumber + "_tests";
        // Added right after the number was taken, so the list position equals the number
        // evaluateCETests switches on.
        cgCtx.addTestMethodName(testMethodName);
        ClassWriter cw = cgCtx.getClassCtx().getClassWriter();

        MethodCtx methodCtx = new MethodCtx();
        MethodVisitor mv;

        // Signature (NRECtx) returning BooleanValue, declared to throw RLException.
        mv =
        cw.visitMethod(
            ACC_PUBLIC, testMethodName,
            "(Loracle/rules/rl/engine/nre/NRECtx;)Loracle/rules/rl/engine/shrt/BooleanValue;", 
            null, new String[] { "oracle/rules/rl/exceptions/RLException" });
            
        mv.visitCode();
        methodCtx.setMethodVisitor(mv);

        // A bare Block, so an exit inside a test body has no enclosing try or synchronized block
        // to unwind.
        methodCtx.setBlock(new Block());

        // The whole body is protected by one range catching java/lang/Exception; its end label and
        // handler are placed by completeTestMethod.
        ExTblEntry exTblEntry = new ExTblEntry();
        exTblEntry.start = new Label();
        exTblEntry.end = new Label();
        exTblEntry.target = new Label();
        exTblEntry.type = "java/lang/Exception";

        methodCtx.setExTblEntry(exTblEntry);
        mv.visitTryCatchBlock(exTblEntry.start, exTblEntry.end, exTblEntry.target, exTblEntry.type);
        mv.visitLabel(exTblEntry.start);

        // The single parameter sits in slot 1, right after the receiver slot reserved by the
        // MethodCtx constructor; every later local starts at 2.
        methodCtx.addLocalVar("ctx", NRECtx.class, true);

        return methodCtx;
    }

    static void completeTestMethod(NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx)
        throws RLException {
        // Finishes a test method: the int left by the body is boxed with BooleanValue.valueOf and
        // returned.
        MethodVisitor mv = methodCtx.getMethodVisitor();
        LVar lvCtx = methodCtx.getLocalVar("ctx");
        int ctxI = lvCtx.getIndex();

        mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/shrt/BooleanValue", "valueOf",
            "(Z)Loracle/rules/rl/engine/shrt/BooleanValue;");

        ExTblEntry exTblEntry = methodCtx.getExTblEntry();
        // The end label comes after the valueOf call and before ARETURN, so the boxing is
        // protected and the return is not.
        mv.visitLabel(exTblEntry.end);
        mv.visitInsn(ARETURN);

        // Handler: the caught exception is on the stack; with ctx it is turned into an RLException
        // by ByteCodeSupport.userException and thrown.
        mv.visitLabel(exTblEntry.target);
        mv.visitVarInsn(ALOAD, ctxI);
        mv.visitMethodInsn(INVOKESTATIC,
            "oracle/rules/rl/engine/nre/ByteCodeSupport",
            "userException",
            "(Ljava/lang/Throwable;Loracle/rules/rl/engine/shrt/RTCtx;)Loracle/rules/rl/exceptions/RLException;");
        mv.visitInsn(ATHROW);
        mv.visitMaxs(-1, -1);
        mv.visitEnd();
    }

///
// test method code generation
///

    static void generateTestMethod(AndCE ce, NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx)
        throws RLException {
        // An AndCE's tests must be a single funcall; anything else fails with a RuntimeException.
        Value val = ce.getTests();
        if(val instanceof FuncallValue) {
            FuncallValue fcv = (FuncallValue) val;
            Funcall funcall = fcv.funcallValue(nreCtx);
            new HashMap<>();
            // Every binding referenced anywhere in the expression is loaded into a local first, so
            // the expression code, including its short-circuit branches, only reads locals.
            generateBindings(funcall, nreCtx, cgCtx, methodCtx);
            StmtCtx stmtCtx = new StmtCtx();
            // No return or other exit is generated in a test, so the block only anchors the
            // statement context.
            stmtCtx.currentBlock = methodCtx.getBlock();
        
            generate((FuncallValue) val, nreCtx, cgCtx, methodCtx, stmtCtx, null);
        } else {
            throw new RuntimeException("HMMM: tests is a " + val.getClass());
        }
    }

    /**
     * method to represent this TestCE as a method that returns boolean
     */
    static void generateTestMethod(TestCE testce, NRECtx nctx, CGCtx cgctx, MethodCtx mctx)
            throws RLException {
        
        // Same shape as the AndCE form, but any value is accepted; a value that is not a funcall
        // is generated as a plain value.
        Value tests = testce.getTests();

        MethodVisitor mv = mctx.getMethodVisitor();

        StmtCtx ctx = new StmtCtx();
        ctx.currentBlock = mctx.getBlock();
        // Bindings are only gathered from funcalls; a plain value has none to load.
        if (tests instanceof FuncallValue) {
            Funcall funcall = ((FuncallValue) tests).funcallValue(nctx);
            new HashMap<Object, Object>();
            generateBindings(funcall, nctx, cgctx, mctx);
            generate((FuncallValue) tests, nctx, cgctx, mctx, ctx, null);
        } else {
            System.out.println("TestCE: HMMM: tests is a "+tests.getClass());
            generate(tests, nctx, cgctx, mctx, ctx, null);
        }

        // Ensure 1 boolean on TOS
        Label l0 = new Label();
        // Maps any non-zero int to 1 and zero to 0: IFEQ jumps to the push of 0, otherwise 1 is
        // pushed and control skips over the other push.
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
        
        // Generates the tests exactly as the TestCE form does and leaves the normalised 0 or 1.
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
        // Reached only when the tests left a non-zero value.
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
        // Generates the tests and normalises them to 0 or 1 in the same way as the TestCE form; no
        // negation instruction is emitted in this method.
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
        // Reached only when the tests left a non-zero value.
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

        // Preloads bindings into locals at the start of a method. Entry 0 of the funcall is
        // skipped and only entries from 1 are examined; nested funcalls are searched recursively,
        // so a binding deep inside an expression is loaded before any branch and is defined on
        // every path.
        MethodVisitor mv = mctx.getMethodVisitor();
        int ctxid = mctx.getLocalVar("ctx").getIndex();

        for (int i = 1; i < funcall.size(); i++) {
            Value v = funcall.get(i);

            // A whole fact: its local is named obr_pb_fact plus the binding index, for example
            // obr_pb_fact2 for index 2, and is loaded only once per method however often the
            // binding occurs.
            if (v instanceof PatternBinding) {
                PatternBinding pb = (PatternBinding) v;
                int index = pb.getIndex();
                /*** SHOULD BE JUST ONCE PER LHS ***/
                String pbName = "obr_pb_fact" + index;

                LVar pbVar = mctx.getLocalVar(pbName);

                // First use in this method: declare the local with the binding's Java type and
                // emit the code that fetches the fact from the tuple.
                if (pbVar == null) {
                    pbVar = mctx.addLocalVar(pbName, pb.javaType(nctx), false);
                    generateFactLocalVar(pbVar, index, mctx);
                }
                // The binding object is mapped to the local even when the local already existed.
                mctx.addBinding(pb, pbVar);
            } else if (v instanceof RLFactPropertyBinding) {
                // A property of an RL fact: the fact goes into obr_pb_factN typed RLObject, and
                // the property into obr_pb_factN_name, for example obr_pb_fact2_age.
                RLFactPropertyBinding pb = (RLFactPropertyBinding) v;
                int index = pb.getIndex();
                Class type = pb.getPropertyType();
                type.getName();

                String pbName = "obr_pb_fact" + index;
                String pdName = pbName + "_" + pb.getPropertyName();

                // If a whole-fact binding of the same index came first, its local is reused with
                // the type it already has.
                LVar pbVar = mctx.getLocalVar(pbName);
                if (pbVar == null) {
                    pbVar = mctx.addLocalVar(pbName, RLObject.class, false);
                    generateFactLocalVar(pbVar, index, mctx);
                }
                int obrid = pbVar.getIndex();

                LVar pdVar = mctx.getLocalVar(pdName);
                // Read once per method: later bindings of the same property reuse this local.
                if (pdVar == null) {
                    pdVar = mctx.addLocalVar(pdName, type, false);

                    // A primitive property is read with the typed accessor, e.g. getInt with
                    // descriptor (RLObject)I; any other type through get and a cast.
                    Primitive p = PrimitiveHelper.getPrimitive(type.getName());

                    // read the property through its RLProperty
                    mv.visitVarInsn(ALOAD, obrid);
                    // Builds the stack for the accessor: the RLProperty, from
                    // getRLClass().getProperty(name) at run time, then the RLObject it is read
                    // from.
                    mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLObject", 
                                       "getRLClass", "()Loracle/rules/rl/RLClass;");
                    mv.visitLdcInsn(pb.getPropertyName());
                    mv.visitMethodInsn(INVOKEVIRTUAL,
                                       "oracle/rules/rl/RLClass", "getProperty", "(Ljava/lang/String;)Loracle/rules/rl/RLProperty;");
                    mv.visitVarInsn(ALOAD, obrid);
                    // Store opcode for the property's type: ISTORE for int, boolean and the other
                    // small ints, LSTORE, FSTORE or DSTORE for the wide and floating types, ASTORE
                    // for references.
                    int op = Type.getType(type).getOpcode(ISTORE);
                    if (p != null) {
                        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty", 
                                           "get" + p.getCC(), "(Loracle/rules/rl/RLObject;)" + p.getCode());
                    } else {
                        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty",
                                "get", "(Loracle/rules/rl/RLObject;)Ljava/lang/Object;");
                        mv.visitTypeInsn(CHECKCAST, Type.getInternalName(type));
                    }
                    mv.visitVarInsn(op, pdVar.getIndex());
                }
                mctx.addBinding(pb, pdVar);
            } else if (v instanceof AggregateResultBinding){
                // An aggregate result: stored once in obr_aggregate_N, taken from the fact at
                // index N of the tuple, which has to be an AggregateFact.
                AggregateResultBinding rb = (AggregateResultBinding) v;
                int index = rb.getIndex();
                String rbName = "obr_aggregate_" + index;

                LVar rVar = mctx.getLocalVar(rbName);
                if (rVar == null) {
                    Class type = rb.javaType(nctx);
                    rVar = mctx.addLocalVar(rbName, type, false);

                    // Stack built: ctx.getFactTuple(), the index, getFact(index), a cast to
                    // AggregateFact, then getResult() as an Object.
                    mv.visitVarInsn(ALOAD, ctxid);
                    mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getFactTuple", "()Loracle/rules/rl/engine/nre/FactTuple;");
                    // Indexes from -1 to 5 use an ICONST opcode; others fall back to LDC, e.g.
                    // index 9.
                    if (!iConst(index, mv)) {
                        mv.visitLdcInsn(new Integer(index));
                    }
                    mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/FactTuple", "getFact", "(I)Loracle/rules/rl/engine/nre/Fact;");
                    mv.visitTypeInsn(CHECKCAST, "oracle/rules/rl/engine/nre/AggregateFact");
                    mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/AggregateFact", "getResult", "()Ljava/lang/Object;");
		    // unbox the result when the binding has a primitive type
			if (type==int.class) { 
				// Primitive results arrive boxed; numeric ones are cast to Number and read with
				// the xxxValue method matching the local's type, e.g. a long local uses longValue.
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
				// A char result (minimum or maximum of chars) comes as an Integer.
				mv.visitTypeInsn(CHECKCAST,"java/lang/Number");
				mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/Number","intValue","()I");
				// Narrows the int from intValue to char before the store.
				mv.visitInsn(I2C);
			} else if (type==boolean.class) {
				mv.visitTypeInsn(CHECKCAST,"java/lang/Boolean");
				mv.visitMethodInsn(INVOKEVIRTUAL,"java/lang/Boolean","booleanValue","()Z");
			}
                    // Store opcode chosen by the local's type, e.g. ISTORE for int and char,
                    // DSTORE for double.
                    mv.visitVarInsn(Type.getType(type).getOpcode(ISTORE), rVar.getIndex());
                }
                mctx.addBinding(rb, rVar);

            } else if (v instanceof JavaFactPropertyBinding) {
                // A property of a Java fact: the fact local gets the fact type's Java class from
                // the class register, and the property is read by calling its read method
                // directly.
                JavaFactPropertyBinding pb = (JavaFactPropertyBinding) v;
                int index = pb.getIndex();
                Class type = pb.javaType(nctx);
                type.getName();

                String pbName = "obr_pb_fact" + index;
                String pdName = pbName + "_" + pb.getPropertyName();

                LVar pbVar = mctx.getLocalVar(pbName);
                if (pbVar == null) {
                    RT rt = nctx.getRT();
                    pbVar = mctx.addLocalVar(pbName, rt.getClassRegister().getLoadedClass(pb.getFactTypeName(), rt).getJavaClass(), false);
                    generateFactLocalVar(pbVar, index, mctx);
                }
                int obrid = pbVar.getIndex();

                LVar pdVar = mctx.getLocalVar(pdName);
                if (pdVar == null) {
                    String factTypeName = pb.getFactTypeName();
                    // The read method is resolved once, at generation time, from the engine.
                    Method readMethod = pb.getReadMethod((NRE) nctx.getRT());
                    pdVar = mctx.addLocalVar(pdName, type, false);
                    int op = Type.getType(type).getOpcode(ISTORE);

                    mv.visitVarInsn(ALOAD, obrid);
                    // The call's owner is the fact type name with dots turned into slashes;
                    // INVOKEINTERFACE is used when the read method is declared on an interface.
                    mv.visitMethodInsn((readMethod.getDeclaringClass().isInterface()) ?
                                           INVOKEINTERFACE : INVOKEVIRTUAL,
                                       factTypeName.replace('.', '/'), readMethod.getName(),
                                       Type.getMethodDescriptor(readMethod));
                    mv.visitVarInsn(op, pdVar.getIndex());
                }
                mctx.addBinding(pb, pdVar);
            } else if (v instanceof FuncallValue) {
                // A nested funcall's entries are scanned the same way.
                generateBindings(((FuncallValue)v).funcallValue(nctx), nctx, cgctx, mctx);
            }
        }
    }

    /**
     * Emits ctx.getFactTuple().getFact(index).getObject(), casts the object to the local's
     * declared type and stores it; e.g. for index 0 the index is pushed with ICONST_0.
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
        // The cast lets later code use the local with its declared type.
        mv.visitTypeInsn(CHECKCAST, Type.getInternalName(pbVar.getType()));
        mv.visitVarInsn(ASTORE, pbVar.getIndex());
    }

    /**
     * Pushes the value of v. ptype, when not null, asks for the result widened to that primitive
     * type through getConversionOp; a literal is instead pushed directly in that type. Returns
     * what was left on the stack.
     */
    static GeneratedInfo generate(Value v, NRECtx nctx, CGCtx cgctx, MethodCtx mctx, StmtCtx ctx, Class ptype)
            throws RLException {

        MethodVisitor mv = mctx.getMethodVisitor();
        int ctxid = mctx.getLocalVar("ctx").getIndex();

        // Funcalls go to the FuncallValue overload; the widening is then based on the funcall's
        // declared Java type, e.g. an int-typed call with ptype double gets I2D.
        if (v instanceof FuncallValue) {
            GeneratedInfo gi = generate((FuncallValue)v, nctx, cgctx, mctx, ctx, ptype);
            if (ptype != null) {
                int op = getConversionOp(v.javaType(nctx), ptype);
                if (op != Integer.MIN_VALUE) {
                    mv.visitInsn(op);
                }
            }
            return gi;
        }

        GeneratedInfo gi = new GeneratedInfo();
        boolean converted = false;
        // Statement position: a plain value used as an action has no effect, so nothing is pushed
        // and the flag is cleared for what follows.
        if (mctx.isAction()) {
            mctx.setAction(false);
            // do nothing
            gi.setTypeOnStack(Void.TYPE);
            return gi;

        } else if (v instanceof PatternBinding) {
            // Loads the local that generateBindings created for this binding; generateBindings has
            // to run first or the lookup returns null.
            PatternBinding pb = (PatternBinding) v;
            Class type = v.javaType(nctx);
            String pbName;
            int index = pb.getIndex();
            pbName = "obr_pb_fact" + index;

            LVar lv = mctx.getLocalVar(pbName);
            // Load opcode by type: ALOAD for a fact object, ILOAD, LLOAD, FLOAD or DLOAD for
            // primitives.
            mv.visitVarInsn(Type.getType(type).getOpcode(ILOAD), lv.getIndex());
            gi.setTypeOnStack(type);
        } else if (v instanceof JavaFactPropertyBinding) {
            // Loads the property local obr_pb_factN_name filled by generateBindings.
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
            // Loads obr_aggregate_N, filled by generateBindings.
            AggregateResultBinding rb = (AggregateResultBinding) v;
            int index = rb.getIndex();
            String rbName = "obr_aggregate_" + index;

            Class type = rb.javaType(nctx);
            LVar lv = mctx.getLocalVar(rbName);
            mv.visitVarInsn(Type.getType(type).getOpcode(ILOAD), lv.getIndex());
            gi.setTypeOnStack(type);
        } else if (v instanceof StringValue || v instanceof SymbolValue) {
            // Strings and symbols are pushed as string constants.
            mv.visitLdcInsn(v.stringValue(nctx));
            gi.setTypeOnStack(String.class);

        } else if (v.isNumeric(nctx)) {
            // Pushed already in ptype, so converted suppresses the generic widening below.
            // Example: an IntValue 3 with ptype long is pushed as the long constant 3 by LDC, not
            // as ICONST_3 followed by I2L.
            generateNumericLiteral(v, nctx, cgctx, mctx, ptype);
            gi.setTypeOnStack(v.javaType(nctx));
            converted = true;

        } else if (v instanceof BooleanValue) {
            // true is pushed as 1 and false as 0.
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
            // Globals and slot variables live outside the method and are read through
            // ByteCodeSupport: a primitive through a typed accessor such as getIntVar with
            // descriptor (String, RTCtx)I, anything else through getObjectVar and a cast.
            if (Defglobal.isADefglobalName(vname) || var.isSlotVariable()) {
                /* todo if it is a local defglobal just treat it like a local variable */
                /* is a global or slot variable */
                mv.visitLdcInsn(vname);
                mv.visitVarInsn(ALOAD, ctxid);
                Primitive p = PrimitiveHelper.getPrimitive(vtype.getName());
                if (p != null) {
                    mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "get" + p.getCC() + "Var",
                                       "(Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)"+p.getCode());
                } else {
                    mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "getObjectVar",
                                       "(Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)Ljava/lang/Object;");
                    // The cast's class name comes from the variable's Java type with dots turned
                    // into slashes.
                    mv.visitTypeInsn(CHECKCAST, vtype.getName().replace('.', '/'));
                }
            } else {
                // local variable
                lv = mctx.getLocalVar(vname);
                // A local variable has to exist already in this method, made for example by a bind
                // or as a function parameter.
                mv.visitVarInsn(Type.getType(v.javaType(nctx)).getOpcode(ILOAD), lv.getIndex());
            }
            gi.setTypeOnStack(vtype);
        } else {
            // The NULL constant becomes ACONST_NULL, typed Object; any other kind of value fails
            // with a RuntimeException.
            if (v.equals(Funcall.NULL)) {
                mv.visitInsn(ACONST_NULL);
                gi.setTypeOnStack(Object.class);
            } else {
                throw new RuntimeException("NYI: Value " + v + " is a " + v.getClass());
            }
        }

        // Generic widening for values that are not literals, e.g. an int local with ptype double
        // gets I2D; getConversionOp returns Integer.MIN_VALUE when no instruction is needed.
        if (!converted && ptype != null) {
            int op = getConversionOp(v.javaType(nctx), ptype);
            if (op != Integer.MIN_VALUE) {
                mv.visitInsn(op);
            }
        }
        return gi;
    }


  /**
   * Generates one funcall by the name or class of its function; the first matching branch wins, so
   * the name checks above the MethodFunction branch take precedence. actionMode captures the
   * statement flag and clears it at once, so arguments are always generated as expressions;
   * branches that would leave a copy of their result for an enclosing expression skip it in
   * actionMode and record void instead.
   */
  static GeneratedInfo generate(FuncallValue fcv, NRECtx ctx, CGCtx cgCtx, MethodCtx methodCtx, StmtCtx stmtCtx, Class expectedType) throws RLException {
    Funcall funcall = fcv.funcallValue(ctx);
    NRE rt = (NRE) ctx.getRT();
    MethodVisitor mv = methodCtx.getMethodVisitor();
    // Slot of the ctx parameter, loaded whenever a runtime helper needs the context.
    int my_ctx = methodCtx.getLocalVar("ctx").getIndex();
    Userfunction uf = funcall.getUserfunction(rt);
    GeneratedInfo res = new GeneratedInfo();
    boolean actionMode = methodCtx.isAction();
    methodCtx.setAction(false);
    Block b = stmtCtx.currentBlock;
    // Short-circuit and: each operand is tested as soon as it is pushed, and a zero jumps straight
    // to the push of 0. Example: with a = 1 and b = 0, a passes, b jumps to getout and the result
    // is 0.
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
      // Short-circuit or: the first non-zero operand jumps to the push of 1; if none does, 0 is
      // pushed.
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
      // XOR with 1 flips the low bit, so 1 becomes 0 and 0 becomes 1.
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, expectedType);
      mv.visitInsn(ICONST_1);
      mv.visitInsn(IXOR);
      res.setTypeOnStack(boolean.class);

    } else if (uf.getName().equals("==") || uf.getName().equals("!=") ||
               uf.getName().equals(">") || uf.getName().equals("<") || uf.getName().equals(">=") || uf.getName().equals("<=")) {
      // Numeric comparisons are widened to a common type and compared in compareNumeric.
      res = compareNumeric(uf.getName(), funcall, ctx, cgCtx, methodCtx, stmtCtx);

    } else if (uf.getName().equals("eq") || uf.getName().equals("neq")) {
      // eq and neq compare by value: two booleans are compared as ints, anything else through
      // ByteCodeSupport.objectEquality; neq then flips the result.
      Value left = funcall.get(1);
      Value right = funcall.get(2);
      Class leftType = left.javaType(ctx);
      Class rightType = right.javaType(ctx);
      if (leftType == boolean.class && rightType == boolean.class) {
        if (left instanceof BooleanValue && right instanceof BooleanValue) {
            // Both literals: decided at generation time by comparing the two value objects by
            // reference, pushing a constant 1 or 0.
            if (left == right) {
                mv.visitInsn(ICONST_1);
            } else {
                mv.visitInsn(ICONST_0);
            }
        } else if (left instanceof BooleanValue) {
          // A literal on one side reduces to the other side: against TRUE the operand is the
          // result, against FALSE it is flipped with XOR 1.
          generate(right, ctx, cgCtx, methodCtx, stmtCtx, expectedType);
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
          // Two boolean expressions: a XOR b is 0 when they agree, and XOR 1 turns that into 1.
          // Example: 1 and 1 give 0, then 1; 1 and 0 give 1, then 0.
          generate(left, ctx, cgCtx, methodCtx, stmtCtx, expectedType);
          generate(right, ctx, cgCtx, methodCtx, stmtCtx, expectedType);
          mv.visitInsn(IXOR);
          mv.visitInsn(ICONST_1);
          mv.visitInsn(IXOR);
        }
      } else {
        generate(left, ctx, cgCtx, methodCtx, stmtCtx, expectedType);
        generate(right, ctx, cgCtx, methodCtx, stmtCtx, expectedType);
        // Operands are generated without widening; objectEquality receives them as Objects.
        mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "objectEquality", "(Ljava/lang/Object;Ljava/lang/Object;)Z");
      }
      // neq is the flipped eq result.
      if (uf.getName().equals("neq")) {
        mv.visitInsn(ICONST_1);
        mv.visitInsn(IXOR);
      }
      res.setTypeOnStack(boolean.class);

    } else if (uf.getName().contains("(comparable)")) {
      String op = "Oops"; // to force a break if we have a control flow problem
      // Picks the ByteCodeSupport comparison helper named after the operator, e.g. >=(comparable)
      // calls comparableGE.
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
      // Both operands go to the helper as Objects together with ctx; the helper's boolean is the
      // result.
      generate(funcall.get(1), ctx, cgCtx, methodCtx,stmtCtx, null);
      generate(funcall.get(2), ctx, cgCtx, methodCtx,stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", op, "(Ljava/lang/Object;Ljava/lang/Object;Loracle/rules/rl/engine/nre/NRECtx;)Z");
      res.setTypeOnStack(boolean.class);

    } else if (uf instanceof MethodFunction) {
      // A Java method call. For an instance method entry 1 is the receiver and the arguments start
      // at entry 2; for a static method they start at entry 1.
      MethodFunction mf = (MethodFunction)uf;
      Method m = mf.getMethod(rt);
      Class containingClass = m.getDeclaringClass();
      int startIndex = 2;
      if (mf.isStatic()) {
        startIndex = 1;
      } else {
        Value obj = funcall.get(1);
        generate(obj, ctx, cgCtx, methodCtx, stmtCtx, null);
        // A receiver that is not a pattern binding is access-checked at run time;
        // checkMethodAccess consumes a duplicate, leaving the receiver for the call.
        if (!(obj instanceof PatternBinding)) {
          mv.visitInsn(DUP);
          mv.visitLdcInsn(containingClass.getName());
          mv.visitLdcInsn(m.getName());
          mv.visitVarInsn(ALOAD, my_ctx);
          mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkMethodAccess", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Loracle/rules/rl/engine/nre/NRECtx;)V");
        }
      }
      Class[] parms = m.getParameterTypes();
      // Parameter i comes from entry i + startIndex; a primitive parameter asks for widening, e.g.
      // an int argument for a long parameter gets I2L, while reference arguments are pushed as
      // they are.
      for (int i=0; i<funcall.size()-startIndex; i++) {
        Class expectedParmType = null;
        if (parms[i].isPrimitive())
          expectedParmType = parms[i];
        generate(funcall.get(i+startIndex), ctx, cgCtx, methodCtx, stmtCtx, expectedParmType);
      }
      // INVOKESTATIC for static methods, INVOKEINTERFACE when the declaring class is an interface,
      // INVOKEVIRTUAL otherwise; the owner is always the declaring class.
      int invokeType;
      if (mf.isStatic())
        invokeType = INVOKESTATIC;
      else if (containingClass.isInterface())
        invokeType = INVOKEINTERFACE;
      else
        invokeType = INVOKEVIRTUAL;
      mv.visitMethodInsn(invokeType, Type.getInternalName(containingClass), m.getName(), Type.getMethodDescriptor(m));
      // The method's return type, possibly void, tells generateAction what to pop.
      res.setTypeOnStack(m.getReturnType());

    } else if (uf instanceof FieldFunction) {
      // A field read or write. An object operand is present for an instance field, or for a static
      // field when the funcall has one more entry than the bare form: 2 entries for a get, 3 for a
      // set.
      FieldFunction ff = (FieldFunction)uf;
      Class containingClass = ff.getContainingClass();
      String fieldName = ff.getFieldName();
      Class fieldType = ff.getFieldType(rt);
      boolean isStatic = ff.isStatic();
      boolean isGet = ff.isGet();
      int arg = 1;
      boolean checkAccess = false;
      if (!isStatic || funcall.size()==(isGet?2:3)) {
        checkAccess = true;
      }
      if (checkAccess) {
        Value fieldObj = funcall.get(arg++);
        generate(fieldObj, ctx, cgCtx, methodCtx, stmtCtx, null);
        // Only objects that are not pattern bindings get the run-time checkFieldAccess, which
        // consumes a duplicate.
        if (!(fieldObj instanceof PatternBinding)) {
          mv.visitInsn(DUP);
          mv.visitLdcInsn(containingClass.getName());
          mv.visitLdcInsn(fieldName);
          mv.visitVarInsn(ALOAD, my_ctx);
          mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkFieldAccess", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Loracle/rules/rl/engine/nre/NRECtx;)V");
        }
      }
      int oper;
      // Reads use GETFIELD or GETSTATIC and leave the field's value.
      if (isGet) {
        if (isStatic)
          oper = GETSTATIC;
        else
          oper = GETFIELD;
        res.setTypeOnStack(fieldType);
      } else {
        if (actionMode) {
          // Do nothing
        } else {
          // As an expression the receiver is duplicated, so that after the store the field can be
          // read back as the result.
          mv.visitInsn(DUP);
        } 
        if (isStatic)
          oper = PUTSTATIC;
        else
          oper = PUTFIELD;
        // The value to store follows the receiver; it is generated without widening.
        generate(funcall.get(arg++), ctx, cgCtx, methodCtx,stmtCtx, null);
      }
      mv.visitFieldInsn(oper, Type.getInternalName(containingClass), fieldName, Type.getDescriptor(fieldType));
      // Expression writes re-read the field just stored, so the result is the stored value in the
      // field's type.
      if (! actionMode && !isGet) {
        if (isStatic)
          oper = GETSTATIC;
        else
          oper = GETFIELD;
        mv.visitFieldInsn(oper, Type.getInternalName(containingClass), fieldName, Type.getDescriptor(fieldType));
        res.setTypeOnStack(fieldType);
      }

    } else if (uf instanceof RLPropertyFunction) {
      // An RL property access. The object goes into a local named rlo; for a set, a temporary of
      // the property type keeps the stored value for the result. Both locals are dropped again at
      // the end of the branch.
      RLPropertyFunction rpf = (RLPropertyFunction)uf;
      Class propertyType = rpf.getPropertyType();
      String propertyName = rpf.getPropertyName();
      RLClass containingClass = rpf.getContainingClass();
      boolean isGet = rpf.isGet();
      Value rlcObj = funcall.get(1);
      generate(rlcObj, ctx, cgCtx, methodCtx, stmtCtx, null);

      LVar rlo = methodCtx.addLocalVar("rlo", RLObject.class, false);
      mv.visitVarInsn(ASTORE, rlo.getIndex());

      LVar v = methodCtx.addLocalVar(methodCtx.nextTempVarName(), propertyType, false);

      // An object that is not a pattern binding is access-checked with checkPropertyAccess, loaded
      // from rlo so the stack is untouched.
      if (!(rlcObj instanceof PatternBinding)) {
        mv.visitVarInsn(ALOAD, rlo.getIndex());
        mv.visitLdcInsn(containingClass.getName());
        mv.visitLdcInsn(propertyName);
        mv.visitVarInsn(ALOAD, my_ctx);
        mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkPropertyAccess", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Loracle/rules/rl/engine/nre/NRECtx;)V");
      }
      Primitive primHelper = PrimitiveHelper.getPrimitive(propertyType.getName());

      // Pushes rlo.getRLClass().getProperty(name) and then rlo, the receiver and first argument of
      // the accessor.
      mv.visitVarInsn(ALOAD, rlo.getIndex());
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLObject", "getRLClass", "()Loracle/rules/rl/RLClass;");

      mv.visitLdcInsn(propertyName);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLClass", "getProperty", "(Ljava/lang/String;)Loracle/rules/rl/RLProperty;");
      mv.visitVarInsn(ALOAD, rlo.getIndex());
      if (isGet) {
        res.setTypeOnStack(propertyType);
      } else {
        // For a set, the value joins the stack as the accessor's second argument.
        generate(funcall.get(2), ctx, cgCtx, methodCtx,stmtCtx, null); // The value to set the property to
        if (actionMode) {
            res.setTypeOnStack(void.class);
        } else {
          // Store and reload keep a copy of the value in the temporary while leaving it on the
          // stack for the setter.
          mv.visitVarInsn(Type.getType(propertyType).getOpcode(ISTORE), v.getIndex());
          mv.visitVarInsn(Type.getType(propertyType).getOpcode(ILOAD), v.getIndex());
          res.setTypeOnStack(propertyType);
        }
      }
      // Typed accessors for primitives, e.g. setInt with descriptor (RLObject, I)V; get or set
      // with Object otherwise, a get then being cast to the property type.
      if (primHelper != null) {
        if (isGet) {
          mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty", "get"+primHelper.getCC(), "(Loracle/rules/rl/RLObject;)"+primHelper.getCode());
        } else {
          mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty", "set"+primHelper.getCC(), "(Loracle/rules/rl/RLObject;"+primHelper.getCode()+")V");
        }
      } else {
        if (isGet) {
          mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty", "get", "(Loracle/rules/rl/RLObject;)Ljava/lang/Object;");
          mv.visitTypeInsn(CHECKCAST, Type.getInternalName(propertyType));
        } else {
          mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty", "set", "(Loracle/rules/rl/RLObject;Ljava/lang/Object;)V");
        }
      }
      // An expression set leaves the stored value, reloaded from the temporary, since the setter
      // returns nothing.
      if (!isGet && !actionMode) {
          mv.visitVarInsn(Type.getType(propertyType).getOpcode(ILOAD), v.getIndex());
      }
      methodCtx.removeLocalVar(v.getName());
      methodCtx.removeLocalVar(rlo.getName());

    } else if (uf instanceof JavaPropertyFunction) {
      // A Java bean property read or written through its accessor method; entry 1 is the object
      // and, for a set, entry 2 is the value.
      JavaPropertyFunction jpf = (JavaPropertyFunction)uf;
      Class propertyType = jpf.getPropertyType(rt);
      String propertyName = jpf.getPropertyName();
      Method m = jpf.getMethod(rt);
      Class containingClass = m.getDeclaringClass();

      Value obj = funcall.get(1);

      generate(obj, ctx, cgCtx, methodCtx, stmtCtx, null);
      // An object that is not a pattern binding is access-checked on a duplicate, as for fields.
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
          // As an expression the value is copied under the receiver so it stays after the setter
          // returns: obj, v becomes v, obj, v. long and double take two slots, so DUP2_X1 is
          // needed for them.
          if (propertyType==Long.TYPE || propertyType==Double.TYPE) {
            mv.visitInsn(DUP2_X1);
          } else {
            mv.visitInsn(DUP_X1);
          }
        }
      }
      // INVOKEINTERFACE when the accessor is declared on an interface, INVOKEVIRTUAL otherwise.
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
      // A constructor call: NEW and DUP, the arguments, then INVOKESPECIAL <init>, which consumes
      // one reference and leaves the other as the new object.
      ConstructorFunction cf = (ConstructorFunction)uf;
      Class containingClass = cf.getContainingClass();
      Constructor c = cf.getConstructor(rt);
      mv.visitTypeInsn(NEW, Type.getInternalName(containingClass));
      mv.visitInsn(DUP);
      Class[] parms = c.getParameterTypes();
      // Entry i fills parameter i - 1; primitive parameters ask for widening as in a method call.
      for (int i=1; i<funcall.size(); i++) {
        Class expectedParmType = null;
        if (parms[i-1].isPrimitive())
          expectedParmType = parms[i-1];
        generate(funcall.get(i), ctx, cgCtx, methodCtx, stmtCtx, expectedParmType);
      }
      mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(containingClass), "<init>", Type.getConstructorDescriptor(c));
      res.setTypeOnStack(containingClass);

    } else if (uf.getName().equals("anyOf")) {

      // anyOf(x, values) is 1 when x equals one of the candidates, which are read from entry 2 at
      // generation time. The strategy depends on x's type and the candidate count: an inline chain
      // of numeric compares, a HashSet field, or a chain of objectEquality calls.
      Value op = funcall.get(1);
      Class type = op.javaType(ctx);
      Collection<Value> values = (Collection<Value>)((ObjectValue)funcall.get(2)).javaObjectValue(ctx);

      // A primitive x with at most 52 candidates is compared inline. Example: an int x against 1,
      // 2 and 3 gives three load, push, compare and jump sequences.
      if (type.isPrimitive() && values.size() <= 52) {

        // primitive-type handling

        generate(op, ctx, cgCtx, methodCtx,stmtCtx, null);
        
        // x is stored once in a temporary and reloaded for each candidate.
        String varName = methodCtx.nextTempVarName();
        LVar lVar = methodCtx.addLocalVar(varName, type, false);
        int asto = Type.getType(type).getOpcode(ISTORE);
        int asld = Type.getType(type).getOpcode(ILOAD);
        mv.visitVarInsn(asto, lVar.getIndex());

        Label lTRUE = new Label();
        Label lFALSE = new Label();

        for (Value value: values) {

          // Each comparison runs in the wider of x's type and the candidate's, e.g. an int x
          // against a long candidate is compared as long.
          Class testType = value.javaType(ctx);
          testType = implicitNumericConversionType(type, testType);

          mv.visitVarInsn(asld, lVar.getIndex());

          // Widens the reloaded x to that type; the candidate is generated directly in it.
          int conversion = getConversionOp(type, testType);
          if (conversion != Integer.MIN_VALUE)
            mv.visitInsn(conversion);

          generate(value, ctx, cgCtx, methodCtx,stmtCtx, testType);

          int jmpInstr;
          // int compares with IF_ICMPEQ; long with LCMP then IFEQ; float and double with the CMPG
          // op then IFEQ.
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

          mv.visitJumpInsn(jmpInstr, lTRUE);

        }

        // No candidate matched: push 0 and skip the push of 1.
        mv.visitInsn(ICONST_0);

        mv.visitJumpInsn(GOTO, lFALSE);
        mv.visitLabel(lTRUE);
        mv.visitInsn(ICONST_1);

        mv.visitLabel(lFALSE);

        res.setTypeOnStack(boolean.class);

        // The temporary is released after its last use.
        methodCtx.removeLocalVar(varName);

      } else if (Enum.class.isAssignableFrom(type)) {

        // Enum operands are rejected.
        throw new RuntimeException("ERROR: AnyOf Enums not handled");

      } else if (type.isPrimitive() || values.size() > 4) {

        // HashSet Handling

        String setname = "anyOf"+cgCtx.getNewFieldNumber();
        // A primitive x with more than 52 candidates, or a reference x with more than 4: the
        // candidates go into a HashSet built once, in a public field such as anyOf0 filled by a
        // method such as init_anyOf0.
        String setinit = "init_"+setname;

        // Build the set.

        ClassWriter rf = cgCtx.getClassCtx().getClassWriter();
        rf.visitField(Opcodes.ACC_PUBLIC, setname, Type.getDescriptor(java.util.HashSet.class), null, null).visitEnd();

        // The constructor gets a call to the initialiser, so the set exists before any test or
        // action method of the instance runs.
        MethodCtx mc = cgCtx.getConstructorMethodContext();
        MethodVisitor mv6 = mc.getMethodVisitor();
        mv6.visitVarInsn(Opcodes.ALOAD, 0);
        mv6.visitMethodInsn(Opcodes.INVOKEVIRTUAL, cgCtx.getClassCtx().getInternalName(), setinit, "()V");

        // The initialiser is a separate method of the class, written while the current method is
        // still open.
        MethodVisitor mv5 = rf.visitMethod(Opcodes.ACC_PUBLIC, setinit, "()V", null, null);
        // A throwaway context that only supplies the initialiser's visitor to
        // generateNumericLiteral.
        MethodCtx initCtx = new MethodCtx();
        initCtx.setMethodVisitor(mv5);

        mv5.visitCode();

        String hashSet = Type.getType(java.util.HashSet.class).getInternalName();

        // Creates the set and adds each candidate; the DUP before each add keeps the set, and the
        // add's boolean is popped.
        mv5.visitTypeInsn(Opcodes.NEW, hashSet);
        mv5.visitInsn(Opcodes.DUP);
        mv5.visitMethodInsn(Opcodes.INVOKESPECIAL, hashSet, "<init>", "()V");

        for (Value value: values) {
          mv5.visitInsn(Opcodes.DUP);
          // A numeric candidate is pushed in its own type and boxed, e.g. IntValue 3 becomes
          // Integer.valueOf(3); a string is pushed as a constant; anything else fails.
          if (value.isNumeric(ctx)) {
            generateNumericLiteral(value, ctx, cgCtx, initCtx, null);
            generateWrapperFor(value.javaType(ctx), mv5);
          } else if (value instanceof StringValue) {
            mv5.visitLdcInsn(value.stringValue(ctx));
          } else {
            throw new RuntimeException("anyOf: unexpected type: "+value.javaType(ctx));
          }
          mv5.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/HashSet", "add", "(Ljava/lang/Object;)Z");
          mv5.visitInsn(Opcodes.POP);
        }

        // The stack set, this is swapped to this, set, the order PUTFIELD needs.
        mv5.visitVarInsn(Opcodes.ALOAD, 0);
        mv5.visitInsn(Opcodes.SWAP);
        mv5.visitFieldInsn(Opcodes.PUTFIELD, cgCtx.getClassCtx().getInternalName(), setname, Type.getDescriptor(java.util.HashSet.class));

        mv5.visitInsn(Opcodes.RETURN);

        mv5.visitMaxs(-1,-1);
        mv5.visitEnd();

        // test membership in the set

        mv.visitVarInsn(Opcodes.ALOAD, 0);
        // Membership test: load the set, push x, box a primitive x by its own type, and call
        // contains, which compares by equals.
        mv.visitFieldInsn(Opcodes.GETFIELD, cgCtx.getClassCtx().getInternalName(), setname, Type.getDescriptor(java.util.HashSet.class));

        generate(op, ctx, cgCtx, methodCtx,stmtCtx, null);

        if (type.isPrimitive())
          generateWrapperFor(type, mv);

        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/HashSet", "contains", "(Ljava/lang/Object;)Z");

      } else {

        // if/else handling

        generate(op, ctx, cgCtx, methodCtx,stmtCtx, null);
        
        // A reference x with at most 4 candidates: x goes into a temporary, then one
        // objectEquality call follows per candidate.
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

          // objectEquality leaves 1 on a match, so IFGT jumps to the push of 1.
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
      // castTo: the object is duplicated, the copy checked against the type named by entry 2 by
      // ByteCodeSupport.checkCast, then CHECKCAST to the funcall's Java type so later code can use
      // it with that type.
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitInsn(DUP);
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkCast", "(Ljava/lang/Object;Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)V");
      Class castType = fcv.javaType(ctx);
      mv.visitTypeInsn(CHECKCAST, Type.getInternalName(castType));
      res.setTypeOnStack(castType);

    } else if (uf.getName().equals("float")) {
      Value op = funcall.get(1);
      // Explicit conversion to float; the branches below do the same for double, int, short, byte,
      // char and long. Example: int of a double 3.7 emits D2I and gives 3.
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
      // Addition in the primitive type named by the rest of the function name after rl-add,
      // lowercased; e.g. the suffix Long selects long. All operands are summed in that type.
      binPlusOps("+", funcall, PrimitiveHelper.getPrimitive(uf.getName().substring(6).toLowerCase()).getType(), ctx, cgCtx, methodCtx, stmtCtx, res);

    } else if (uf.getName().equals("str-cat")) {
      // Concatenation through a StringBuilder, typed String.
      generateStringConcat(funcall, ctx, cgCtx, methodCtx, stmtCtx);
      res.setTypeOnStack(String.class);

    } else if (uf.getName().startsWith("rl-sub")) {
      // Subtraction of exactly two operands; division and remainder below work the same way.
      binOps("-", funcall, PrimitiveHelper.getPrimitive(uf.getName().substring(6).toLowerCase()).getType(), ctx, cgCtx, methodCtx, stmtCtx, res);

    } else if (uf.getName().startsWith("rl-mult")) {
      // Multiplication of all operands; the type suffix starts after the seven characters of
      // rl-mult.
      binPlusOps("*", funcall, PrimitiveHelper.getPrimitive(uf.getName().substring(7).toLowerCase()).getType(), ctx, cgCtx, methodCtx,stmtCtx, res);

    } else if (uf.getName().startsWith("rl-div")) {
      binOps("/", funcall, PrimitiveHelper.getPrimitive(uf.getName().substring(6).toLowerCase()).getType(), ctx, cgCtx, methodCtx, stmtCtx, res);

    } else if (uf.getName().startsWith("rl-mod")) {
      binOps("%", funcall, PrimitiveHelper.getPrimitive(uf.getName().substring(6).toLowerCase()).getType(), ctx, cgCtx, methodCtx, stmtCtx, res);

    } else if (uf.getName().startsWith("rl-neg")) {
      Value op = funcall.get(1);
      generate(op, ctx, cgCtx, methodCtx, stmtCtx, null);
      // Negation runs in the computation type and is narrowed back. Example: a byte -128 negated
      // in int gives 128, and I2B turns it back into -128.
      mv.visitInsn(getNumericNegationOp(op.javaType(ctx)));
      generateExplicitNumericConversion(computationType(op.javaType(ctx)), op.javaType(ctx), ctx, cgCtx, methodCtx);
      res.setTypeOnStack(op.javaType(ctx));

    } else if (uf.getName().startsWith("rl-pow")) {
      // Both operands are widened to double for Math.pow, and the result is converted to the
      // funcall's type, e.g. D2L for long.
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, double.class);
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, double.class);
      mv.visitMethodInsn(INVOKESTATIC,"java/lang/Math", "pow", "(DD)D");
      Class res_class = fcv.javaType(ctx);
      generateExplicitNumericConversion(double.class,res_class,ctx,cgCtx,methodCtx);
      res.setTypeOnStack(res_class);

    } else if (uf.getName().equals("break") || uf.getName().equals("continue")) {
      // Like a return, but the finally code and monitor exits go only up to the nearest loop, and
      // a jump to its break or continue target follows.
      Block loop = stmtCtx.currentBlock;
      // Walks outward from the current block to the nearest for or while loop.
      while (loop != null && !isLoopOf(funcall, loop)) {
        loop = loop.parent;
      }
      // Outside a loop, a break ends the rule's actions, as a return does.
      if (loop == null && !(methodCtx.inRuleActions() && uf.getName().equals("break")))
        throw ctx.getExceptionFactory().createEngineException(uf.getName() + " outside a loop");
      // A break outside a loop finishes with RETURN; otherwise the exit ends with a jump to the
      // loop's break or continue label, which the loop code set before generating its body.
      StmtCtx newStmtCtx = new StmtCtx();
      newStmtCtx.currentBlock = stmtCtx.currentBlock;
      if (loop == null)
        newStmtCtx.op = RETURN;
      else
        newStmtCtx.jump = uf.getName().equals("break") ? loop.breakLabel : loop.continueLabel;
      // Emits the finally copies and monitor exits of the blocks between here and the loop, or the
      // top, and then the return or jump.
      dupFinallyAndMonitorExit(funcall, ctx, cgCtx, methodCtx, newStmtCtx);

    } else if (uf.getName().equals("return")) {
      LVar retval = null;
      int op;
      // A value is widened to the function's declared return type when there is one, otherwise
      // kept in its own type, and stored in a temporary, because the finally and monitor-exit code
      // emitted before the return runs in between. Example: an int value is stored with ISTORE and
      // later reloaded for IRETURN.
      if (funcall.size()>1) {
        Value rvt = funcall.get(1);
        Class javat = methodCtx.getReturnType() != null ? methodCtx.getReturnType() : rvt.javaType(ctx);
        String varName = methodCtx.nextTempVarName();
        retval = methodCtx.addLocalVar(varName, javat, false);
        generate(rvt, ctx, cgCtx, methodCtx, stmtCtx, javat);
        op = Type.getType(javat).getOpcode(IRETURN);
        mv.visitVarInsn(Type.getType(javat).getOpcode(ISTORE), retval.getIndex());
      } else {
        // A bare return inside rule actions sets Funcall.NULL as the return value of the runtime
        // context, so that the rule pops its ruleset.
        if (methodCtx.inRuleActions()) {
          mv.visitVarInsn(ALOAD, my_ctx);
          mv.visitFieldInsn(GETSTATIC, "oracle/rules/rl/engine/shrt/Funcall", "NULL", "Loracle/rules/rl/engine/shrt/ObjectValue;");
          mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "setReturnValue", "(Loracle/rules/rl/engine/shrt/Value;)Loracle/rules/rl/engine/shrt/Value;");
          // Discards the value that setReturnValue hands back.
          mv.visitInsn(POP);
        }
        // A bare return leaves nothing, so the plain RETURN opcode is used.
        op = RETURN;
      }
      StmtCtx newStmtCtx = new StmtCtx();
      newStmtCtx.currentBlock = stmtCtx.currentBlock;
      newStmtCtx.op = op;
      newStmtCtx.returnValue = retval;
      // The return instruction itself is emitted by this walk, after the exit code of every
      // enclosing block.
      dupFinallyAndMonitorExit(funcall, ctx, cgCtx, methodCtx, newStmtCtx);
      // Once the return is emitted, the temporary's slot can be reused.
      if (retval != null) {
        methodCtx.removeLocalVar(retval.getName());
      }
      // Marks the code as ending in a return, so callers omit a jump or finally copy after it.
      res.setActionWasReturn(true);

    } else if (uf.getName().startsWith("watch") || uf.getName().startsWith("unwatch")) {
      // watch and unwatch functions call the RT: a name ending in All calls the RT method of the
      // same name with no argument; any other passes the WatchConstants field named by the text
      // after watch, uppercased. Example: unwatchFacts calls unwatch with WatchConstants.FACTS.
      String methodName = uf.getName();
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      String invoke;
      String sig;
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
      // assert-object asserts the object and leaves it as the result: DUP_X1 turns RT, obj into
      // obj, RT, obj, so after assertObject the returned Value is popped and obj remains.
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");

      Value obj = funcall.get(1);      
      generate(obj, ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitInsn(DUP_X1);

      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "assertObject", "(Ljava/lang/Object;Loracle/rules/rl/engine/shrt/RTCtx;)Loracle/rules/rl/engine/shrt/Value;");
      mv.visitInsn(POP);
      res.setTypeOnStack(obj.javaType(ctx));

    } else if (uf.getName().equals("modify-object")) {

      // modify-object layout: entry 1 is the object, then name and value pairs from entry 2, and
      // the last entry a configuration object. pairCount = (size - 3) / 2, e.g. 7 entries give 2
      // pairs.
      int pairCount = (funcall.size() - 3) / 2;
      // The RT and the object are kept in temporaries because they are needed again after the list
      // is built.
      LVar rtVar = methodCtx.addLocalVar(methodCtx.nextTempVarName(), RT.class, false);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitVarInsn(ASTORE, rtVar.getIndex());
      Value obj = funcall.get(1);
      generate(obj, ctx, cgCtx, methodCtx, stmtCtx, null);
      LVar objv = methodCtx.addLocalVar(methodCtx.nextTempVarName(), obj.javaType(ctx), false);
      mv.visitVarInsn(ASTORE, objv.getIndex());
      mv.visitVarInsn(ALOAD, objv.getIndex());
      mv.visitVarInsn(ALOAD, my_ctx);
      // checkNull fails at run time when the object is null.
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkNull", "(Ljava/lang/Object;Loracle/rules/rl/engine/nre/NRECtx;)V");
      mv.visitTypeInsn(NEW, "java/util/ArrayList");
      mv.visitInsn(DUP);
      // pairCount is the list's initial capacity.
      mv.visitLdcInsn(pairCount);
      mv.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>", "(I)V");
      LVar pnvs = methodCtx.addLocalVar(methodCtx.nextTempVarName(), ArrayList.class, false);
      mv.visitVarInsn(ASTORE, pnvs.getIndex());
      int index = 2;
      for (int i=0; i<pairCount; i++) {
        mv.visitVarInsn(ALOAD, pnvs.getIndex());
        mv.visitTypeInsn(NEW, "oracle/rules/rl/engine/shrt/PNV");
        mv.visitInsn(DUP);
        // Each pair becomes a PNV of the name and the value wrapped by valueWrap into a Value
        // object.
        generate(funcall.get(index++), ctx, cgCtx, methodCtx, stmtCtx, null);	// name
        Value v = funcall.get(index++);
        valueWrap(v, ctx, cgCtx, methodCtx, stmtCtx);
        mv.visitMethodInsn(INVOKESPECIAL, "oracle/rules/rl/engine/shrt/PNV", "<init>", "(Ljava/lang/String;Loracle/rules/rl/engine/shrt/Value;)V");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/ArrayList", "add", "(Ljava/lang/Object;)Z");
        mv.visitInsn(POP);
      }

      mv.visitVarInsn(ALOAD, rtVar.getIndex());
      mv.visitVarInsn(ALOAD, objv.getIndex());
      mv.visitVarInsn(ALOAD, pnvs.getIndex());
      mv.visitVarInsn(ALOAD, my_ctx);
      // modifyObject returns a boolean; when it is false the whole follow-up is skipped.
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "modifyObject", "(Ljava/lang/Object;Ljava/util/List;Loracle/rules/rl/engine/shrt/RTCtx;)Z");
      Label endEnMod = new Label();
      mv.visitJumpInsn(IFEQ, endEnMod);
      Value config = funcall.get(funcall.size() - 1);
      // Read at generation time: a list of funcalls, each naming in entry 1 an object to report as
      // modified and in the entries from 2 the names to list for it.
      List<Funcall> allpnvs = (List<Funcall>)config.javaObjectValue(null);

      for (Funcall onepnvs: allpnvs) {
        int pnvsize = onepnvs.size();
        mv.visitTypeInsn(NEW, "java/util/ArrayList");
        mv.visitInsn(DUP);
        // Names in this funcall: its size minus the two leading entries.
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
          // The names are listed with no values.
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
        // Reports the object from entry 1 as modified with that name list.
        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "treatAsModified", "(Ljava/lang/Object;Ljava/util/List;Loracle/rules/rl/engine/shrt/RTCtx;)V");
      }
      // The temporaries are released before the end label; nothing is left on the stack.
      methodCtx.removeLocalVar(pnvs.getName());
      methodCtx.removeLocalVar(objv.getName());
      methodCtx.removeLocalVar(rtVar.getName());
      mv.visitLabel(endEnMod);

    } else if (uf.getName().equals("undefinstance")) {
      // undefinstance on a non-null object; the returned Fact is the result, typed Object.
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitInsn(DUP);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkNull", "(Ljava/lang/Object;Loracle/rules/rl/engine/nre/NRECtx;)V");

      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "undefinstance", "(Ljava/lang/Object;)Loracle/rules/rl/engine/shrt/Fact;");
      res.setTypeOnStack(Object.class);

    } else if (uf.getName().equals("retractObject")) {
      // retractObject and retractTree call the RT method of the same name and leave nothing.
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
      // With one argument the object alone is asserted; with two, entry 1 is passed first as the
      // String parameter and entry 2 is the object. The result type is the object's.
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
      // new-rlobj: the class name in entry 1 is read at generation time to look up property types,
      // and looked up again at run time with the session; name and value pairs from entry 2 set
      // properties on the new instance. Example: new-rlobj C age 3 has four entries and one pair.
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "getRLSession", "()Loracle/rules/rl/RuleSession;");
	
      LVar rs = methodCtx.addLocalVar(methodCtx.nextTempVarName(), RuleSession.class, false);
      mv.visitVarInsn(ASTORE, rs.getIndex());
      String rlcName = funcall.get(1).stringValue(null);
      // Generation-time lookup, used only to choose each property's setter and widening.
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

      // Per pair: push the property, the instance and the value widened to the property type, then
      // call the typed setter or set(RLObject, Object).
      for (int i=2; i<funcall.size(); i+=2) {
        mv.visitVarInsn(ALOAD, rlcvar.getIndex());
        String name = funcall.get(i).stringValue(null);
        RLProperty rlp = rlc.getProperty(name);
        Class pc = rlp.getType();
        // A property with no Java type is treated as RLObject.
        if (pc == null)
          pc = RLObject.class;
        mv.visitLdcInsn(name);
        mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLClass", "getProperty", "(Ljava/lang/String;)Loracle/rules/rl/RLProperty;");

        mv.visitVarInsn(ALOAD, rlo.getIndex());
        generate(funcall.get(i+1), ctx, cgCtx, methodCtx, stmtCtx, pc);
        Primitive primHelper = PrimitiveHelper.getPrimitive(pc.getName());
        if (primHelper != null) {
          mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty", "set"+primHelper.getCC(), "(Loracle/rules/rl/RLObject;"+primHelper.getCode()+")V");
        } else {
          mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RLProperty", "set", "(Loracle/rules/rl/RLObject;Ljava/lang/Object;)V");
        }
      }

      // The new instance is the result.
      mv.visitVarInsn(ALOAD, rlo.getIndex());
      mv.visitTypeInsn(CHECKCAST, "oracle/rules/rl/RLObject");
      methodCtx.removeLocalVar(rlo.getName());
      methodCtx.removeLocalVar(rs.getName());
      methodCtx.removeLocalVar(rlcvar.getName());
      res.setTypeOnStack(RLObject.class);

    } else if (uf.getName().equals("rl-propval-new")) {
      // rl-propval-new builds a Java bean of the class named in entry 1 with its no-argument
      // constructor and calls the write method of each named property, looked up at generation
      // time through the loaded class's property descriptors.
      RT rt2 = ctx.getRT();
      String className = funcall.get(1).stringValue(ctx);
      LoadedClass lc = rt2.getClassRegister().getLoadedClass(className, rt2);
      Map props = lc.getPropertyDescriptorMap();
      String clsName = Type.getInternalName(lc.getJavaClass());
      mv.visitTypeInsn(NEW,clsName);
      mv.visitInsn(DUP);
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL,clsName, "<init>", "()V");
      // entry 1 is the class name (processed above)
      for(int i=2; i<funcall.size(); i+=2) {
        Value namev = funcall.get(i);
        LocalPD lpd = (LocalPD)props.get(namev.stringValue(ctx));
        Method wrMeth = lpd.getWriteMethod();
        // Keeps the bean under each setter call.
        mv.visitInsn(DUP);
        // a primitive value is widened to the setter's parameter type
        Class parType = wrMeth.getParameterTypes()[0];
        generate(funcall.get(i+1), ctx, cgCtx, methodCtx, stmtCtx, parType.isPrimitive() ? parType : null);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, clsName, wrMeth.getName(), Type.getMethodDescriptor(wrMeth));
        Class retType = wrMeth.getReturnType();
        // A setter that returns a value has it popped, two slots for long and double, so only the
        // bean stays.
        if (retType != void.class) {
          if (retType == long.class || retType == double.class)
            mv.visitInsn(POP2);
          else
            mv.visitInsn(POP);
        }
      }
      res.setTypeOnStack(lc.getJavaClass());

    } else if (uf.getName().equals("bind")) {
      // bind: entry 1 is the variable, entry 2 the value. A local named after the variable is
      // created on first use; a global is written through ByteCodeSupport instead.
      Variable var = (Variable)funcall.get(1);
      String varName = var.variableValue(ctx);
      Class varType = var.javaType(ctx);
      boolean global = Defglobal.isADefglobalName(varName);
      LVar mvar = methodCtx.getLocalVar(varName);
      if (mvar==null) {
        mvar = methodCtx.addLocalVar(varName, var.javaType(ctx), false);
      }
      Value valueValue = funcall.get(2);
      generate(valueValue, ctx, cgCtx, methodCtx, stmtCtx, null);
      // Small integer types arrive as int from arithmetic, so they are narrowed before the store,
      // e.g. 300 stored into a byte becomes 44.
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
      if (global) {
        // A global's value goes into a temporary first, because it is needed again after the
        // setter call.
        dupd = methodCtx.addLocalVar(methodCtx.nextTempVarName(), varType, false);
        mv.visitVarInsn(asto, dupd.getIndex());
      }
      if (global) {
        // Calls setIntVar and the like, with descriptor (String, value, RTCtx)V, or setObjectVar
        // for references.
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
      // As an expression the stored value is reloaded as the result.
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
      // the whole conditional expression: each branch is widened to it.
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      // A zero condition jumps to the else part; the then part jumps over it.
      mv.visitJumpInsn(IFEQ,else_part);
      generate(funcall.get(2), ctx, cgCtx, methodCtx,stmtCtx, fcv.javaType(ctx));
      mv.visitJumpInsn(GOTO,exit);
      mv.visitLabel(else_part);
      generate(funcall.get(3), ctx, cgCtx, methodCtx, stmtCtx, fcv.javaType(ctx));
      mv.visitLabel(exit);
      res.setTypeOnStack(fcv.javaType(ctx));

    } else if (uf.getName().equals("println")) {
      Value op = funcall.get(1);
      // Calls the ByteCodeSupport.println overload for the value's primitive type, e.g. (I,
      // RTCtx)V for an int, or the Object one.
      Primitive primHelper = PrimitiveHelper.getPrimitive(op.javaType(ctx).getName());
      generate(op, ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      String sig = "Ljava/lang/Object;";
      if (primHelper != null)
        sig = Character.toString(primHelper.getCode());
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "println", "("+sig+"Loracle/rules/rl/engine/shrt/RTCtx;)V");

	  } else if (uf.getName().equals("getFactsByType")) {
      // The type name in entry 1 goes to the helper, which returns the list of facts of that type.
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
      // push-ruleset with the name in entry 1; pop-ruleset below passes null as the name and
      // leaves a String.
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);

      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "pushRuleset", "(Ljava/lang/String;)V");
      res.setTypeOnStack(void.class);

    } else if (uf.getName().equals("pop-ruleset")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitInsn(ACONST_NULL);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "popRuleset", "(Ljava/lang/String;)Ljava/lang/String;");
      res.setTypeOnStack(String.class);

	  } else if (uf.getName().equals("halt")) {
      // The run, step and halt functions below forward to the RT or the ByteCodeSupport call of
      // the matching signature; the int results are left as the result.
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "halt", "()V");

	  } else if (uf.getName().equals("run")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "run", "(Loracle/rules/rl/engine/shrt/RTCtx;)I");
      res.setTypeOnStack(int.class);

	  } else if (uf.getName().equals("step")) {
      // Step count in entry 1.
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
      // Entry 1 is the step count and entry 2 the ruleset name, matching the (I, String, RTCtx)
      // descriptor.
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
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "step", "(ILjava/lang/String;ZLoracle/rules/rl/engine/shrt/RTCtx;)I");
      res.setTypeOnStack(int.class);

	  } else if (uf.getName().equals("reset")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "reset", "()V");

	  } else if (uf instanceof Deffunction) {
      // A call to a user function compiled into a method. The function has to be registered as
      // optimized; otherwise generation fails.
      String fname = funcall.getName();
      if (!rt.isFunctionOptimized(fname))
        throw new RuntimeException("BCG: unhandled Deffunction: " + funcall);
      NRE.OptimizedFunction func = rt.getOptimizedFunction(fname);

      String targetClass = func.getImplClass().replace('.', '/');

      // Same class: the receiver is this. Otherwise the instance is fetched from the NRE by the
      // class number recorded at registration and cast to its class.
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
      // ctx is the first argument of every function method.
      mv.visitVarInsn(ALOAD, my_ctx);

      // The argument types include the leading NRECtx at index 0, so entry i of the funcall maps
      // to parms[i]; primitive parameters ask for widening.
      Class[] parms = func.getArgTypes();
      Type[] parmtypes = new Type[parms.length];

      for (int i = 1; i < funcall.size(); i++) {
        Class expectedParmType = null;
        if (parms[i].isPrimitive())
          expectedParmType = parms[i];
        generate(funcall.get(i), ctx, cgCtx, methodCtx, stmtCtx, expectedParmType);
      }

      // The descriptor is rebuilt from the registered return and argument types, matching the one
      // generateFunctionMethod declared.
      for (int i=0; i<parms.length; i++)
        parmtypes[i] = Type.getType(parms[i]);

      mv.visitMethodInsn(INVOKEVIRTUAL,
          func.getImplClass().replace('.', '/'),
          func.getMethodName(),
          Type.getMethodDescriptor(Type.getType(func.getReturnType()),
                                   parmtypes));

      res.setTypeOnStack(func.getReturnType());

    } else if (uf.getName().equals("setRulesetsOnStackOnce")) {
      // setRulesetsOnStackOnce: the flag in entry 1 goes to the ByteCodeSupport helper, whose
      // boolean is the result.
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "setRulesetsOnStackOnce", "(ZLoracle/rules/rl/engine/shrt/RTCtx;)Z");
      res.setTypeOnStack(boolean.class);

    } else if (uf.getName().equals("isRulesetsOnStackOnce")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "isRulesetsOnStackOnce", "(Loracle/rules/rl/engine/shrt/RTCtx;)Z");
      res.setTypeOnStack(boolean.class);

	  } else if (uf.getName().equals("throw")) {
      // throw: fillInStackTrace returns the same object as a Throwable; an RLException is thrown
      // as it is, anything else is first converted by userException. INSTANCEOF consumes a
      // duplicate, so the throwable stays on the stack on both paths.
      Label rtThrowable = new Label();
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Throwable", "fillInStackTrace", "()Ljava/lang/Throwable;");
      mv.visitInsn(DUP);
      mv.visitTypeInsn(INSTANCEOF, "oracle/rules/rl/exceptions/RLException");
      mv.visitJumpInsn(IFNE, rtThrowable);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "userException", "(Ljava/lang/Throwable;Loracle/rules/rl/engine/shrt/RTCtx;)Loracle/rules/rl/exceptions/RLException;");
      mv.visitLabel(rtThrowable);
      mv.visitInsn(ATHROW);
      res.setTypeOnStack(void.class);
      // Marks the code as ending in a throw, so an enclosing try does not add a jump past its
      // handlers.
      res.setActionWasThrow(true);

	  } else if (uf.getName().equals("new-array")) {
      // new-array: entry 1 names the element type and entry 2 is size or init. With size, entry 3
      // is the length; with init, the entries from 3 are the elements and their count is the
      // length. Example: int, init, 4, 5 gives length 2 filled with 4 and 5.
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
      // A non-primitive element type is either an RL class, when the result type is RLObject, or a
      // Java class taken from the array type's component type.
      if (primHelper == null) {
        if (rtype == RLObject.class) {
          rlc = ctx.getRT().getRLSymbols().getClass(type).getRLClass();
        } else {
          javaType = rtype.getComponentType();
        }
      }
      // The length is the constant element count for init, or the generated size expression.
      if (crType != 0) {
        mv.visitLdcInsn(num);
      } else {
        generate(size, ctx, cgCtx, methodCtx, stmtCtx, null);
      }
      if (primHelper != null) {
        // Primitive arrays use NEWARRAY with the Primitive's type code, Java object arrays
        // ANEWARRAY, and RL arrays are built by ByteCodeSupport.newRLArray from the length, the
        // type name and ctx.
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
          // Per element of an RL array: duplicate the array, push the index and the element, and
          // call RLArray.set.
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
            // The store opcode matches the element type, e.g. IASTORE for int and BASTORE for
            // boolean and byte, and each element is widened to the component type.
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
      // get-array-element: checkArrayAccess runs on a duplicate of the array, then entry 2 is the
      // index. RL arrays are read through RLArray.get, Java arrays with the load opcode of the
      // component, e.g. DALOAD for a double array.
      Value ar = funcall.get(1);
      Class type = ar.javaType(ctx);
      generate(ar, ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitInsn(DUP);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "checkArrayAccess", "(Ljava/lang/Object;Loracle/rules/rl/engine/nre/NRECtx;)V");
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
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
      // set-array-element: array, index and value, with the array checked on a duplicate.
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
      // As an expression, the value is stored in a temporary and reloaded, so a copy survives the
      // array store and is pushed again as the result.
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
        Primitive primHelper = PrimitiveHelper.getPrimitive(type.getComponentType().getName());
        if (primHelper != null) {
          // The typed array store for primitive components, AASTORE otherwise; RL arrays use
          // RLArray.set.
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
      // array-length: RLArray.getLength for RL arrays, ARRAYLENGTH for Java arrays, after the
      // access check on a duplicate.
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

	  } else if (uf.getName().equals("get-strategy") || uf.getName().equals("set-strategy")
               || uf.getName().equals("undefrule")) {
      // these run their engine function; set-strategy and undefrule take a string argument
      mv.visitLdcInsn(uf.getName());
      // Pushes the function name, the argument or null, and ctx for ByteCodeSupport.callFunction.
      if (funcall.size() > 1) {
        generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      } else {
        mv.visitInsn(ACONST_NULL);
      }
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "callFunction", "(Ljava/lang/String;Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)Ljava/lang/String;");
      if (uf.getName().equals("get-strategy")) {
        res.setTypeOnStack(String.class);
      } else {
        // Only get-strategy keeps the returned String.
        mv.visitInsn(POP);
      }

	  } else if (uf.getName().equals("getRulesetStack")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "getRulesetStack", "(Loracle/rules/rl/engine/shrt/RTCtx;)[Ljava/lang/String;");
      res.setTypeOnStack(String[].class);

	  } else if (uf.getName().equals("setRulesetStack")) {
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "setRulesetStack", "([Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)V");

    } else if (uf.getName().equals("getCurrentDate")) {
      // The date functions go to ByteCodeSupport or to the RT with ctx passed along; the getters
      // leave a Calendar.
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "getCurrentDate", "(Loracle/rules/rl/engine/shrt/RTCtx;)Ljava/util/Calendar;");
      res.setTypeOnStack(Calendar.class);

    } else if (uf.getName().equals("setCurrentDate")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "setCurrentDate", "(Ljava/util/Calendar;Loracle/rules/rl/engine/shrt/RTCtx;)V");

    } else if (uf.getName().equals("getEffectiveDate")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "getEffectiveDate", "(Loracle/rules/rl/engine/shrt/RTCtx;)Ljava/util/Calendar;");
      res.setTypeOnStack(Calendar.class);

    } else if (uf.getName().equals("setEffectiveDate")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "setEffectiveDate", "(Ljava/util/Calendar;Loracle/rules/rl/engine/shrt/RTCtx;)V");

    } else if (uf.getName().equals("contains")) {
      // contains: the collection and the element, tested by ByteCodeSupport.rlContains.
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "rlContains", "(Ljava/util/Collection;Ljava/lang/Object;)Z");
      res.setTypeOnStack(boolean.class);

    } else if (uf.getName().equals("setDecisionTraceLevel")) {
      // The decision-trace functions call the RT getter or setter of the same name; the setters
      // leave nothing.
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
      // assertXPath passes its three entries to RuleSession.assertXPath.
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "getRLSession", "()Loracle/rules/rl/RuleSession;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
      generate(funcall.get(3), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/RuleSession", "assertXPath", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");

    } else if (uf.getName().equals("setErrorInRuleConditionSuppressed")) {
      // Returns the previous setting while setting a new one: RT, DUP and suppressErrors leave RT,
      // old; SWAP gives old, RT; the new flag is pushed and setSuppressErrors consumes RT and
      // flag, so old is left as the result.
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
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
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "getFiringRuleName", "(Loracle/rules/rl/engine/shrt/RTCtx;)Ljava/lang/String;");
      res.setTypeOnStack(String.class);

    } else if (uf.getName().equals("setRulesetsOnStackOnce")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitInsn(DUP);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "isRulesetsOnStackOnce", "()Z");
      mv.visitInsn(SWAP);
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "setRulesetsOnStackOnce", "(Z)V");
      res.setTypeOnStack(boolean.class);

    } else if (uf.getName().equals("isRulesetsOnStackOnce")) {
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/shrt/RT", "isRulesetsOnStackOnce", "()Z");
      res.setTypeOnStack(boolean.class);

	  } else if (uf.getName().equals("instanceof")) {
      // instanceof: the object and the type name in entry 2 go to ByteCodeSupport.instanceOf.
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
      generate(funcall.get(2), ctx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "instanceOf", "(Ljava/lang/Object;Ljava/lang/String;Loracle/rules/rl/engine/shrt/RTCtx;)Z");
      res.setTypeOnStack(boolean.class);

	  } else if (uf.getName().equals("object-to-id")) {
      // object-to-id: the object is null-checked on a duplicate and its fact id is the result;
      // id-to-object below does the reverse lookup.
      mv.visitVarInsn(ALOAD, my_ctx);
      mv.visitMethodInsn(INVOKEVIRTUAL, "oracle/rules/rl/engine/nre/NRECtx", "getRT", "()Loracle/rules/rl/engine/shrt/RT;");
      generate(funcall.get(1), ctx, cgCtx, methodCtx, stmtCtx, null);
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
      // Any other function cannot be compiled and fails generation.
      throw new RuntimeException("BCG: unhandled funcall: " + funcall);
    }

    // res is replaced only by compareNumeric's result; the guard makes sure callers always get an
    // object.
    if (res == null)
      res = new GeneratedInfo();

    return res;
  }

    /**
     * Generates a nested statement block, a loop, if, try, synchronized or plain sequence, and
     * reports whether it ends in a return or throw.
     */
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
            // Layout: start, init, GOTO test; body label, body; continue label, update; test
            // label, test, IFNE body; end. The test follows the body so each iteration takes one
            // conditional jump back.
            Label start = new Label();
            Label blockStart = new Label(), testStart = new Label(), end = new Label();
            mv.visitLabel(start);
            if (forBlock.init != null) {
                // Local count before the init, to find a variable the init declared.
                int lvs = methodCtx.getLocalVarCount();
                generateAction(forBlock.init, ctx, cgCtx, methodCtx, stmtCtx, null);
                // were there any new local variables added by the init?
                if (lvs < methodCtx.getLocalVarCount()) {
                    // YES! need to make a note for the local variable table
                    initVar = methodCtx.getLocalVar(lvs);
                }
            }
            mv.visitJumpInsn(GOTO, testStart);
            mv.visitLabel(blockStart);
            // A fresh label marks the update as the continue target; break goes to end.
            forBlock.continueLabel = new Label();
            forBlock.breakLabel = end;
            // A loop may run no time, so it never ends in a return: its body's info is not kept.
            generateBlockCode(forBlock, ctx, cgCtx, methodCtx);
            mv.visitLabel(forBlock.continueLabel);
            if (forBlock.update != null) {
                generateAction(forBlock.update, ctx, cgCtx, methodCtx, stmtCtx, null);
            }
            mv.visitLabel(testStart);
            if (forBlock.test != null) {
                generate(forBlock.test, ctx, cgCtx, methodCtx, stmtCtx, null);
                // Loops while the test is non-zero.
                mv.visitJumpInsn(IFNE, blockStart);
            } else {
                // No test: jump back unconditionally.
                mv.visitJumpInsn(GOTO, blockStart);
            }
            // make a note for the local variable table
            mv.visitLabel(end);
            if (initVar != null) {
                // The init variable gets a debug table entry spanning the loop and is then
                // removed, so its name is scoped to the loop.
                mv.visitLocalVariable(initVar.getName(), Type.getDescriptor(initVar.getType()), null, start, end, initVar.getIndex());
                methodCtx.removeLocalVar(initVar.getName());
            }
        } else if (currentBlock instanceof WhileBlock) {
            WhileBlock whileBlock = (WhileBlock)currentBlock;
            // Layout: GOTO test; body label, body; test label, test, IFNE body; break label.
            // continue jumps to the test.
            Label blockStart = new Label(), testStart = new Label();
            mv.visitJumpInsn(GOTO, testStart);
            mv.visitLabel(blockStart);
            whileBlock.continueLabel = testStart;
            whileBlock.breakLabel = new Label();
            generateBlockCode(whileBlock, ctx, cgCtx, methodCtx);
            mv.visitLabel(testStart);
            if (whileBlock.test == BooleanValue.TRUE) {
                // while (true) jumps back unconditionally, as a for loop with no test, so the
                // verifier reaches the code after it only through a break.
                mv.visitJumpInsn(GOTO, blockStart);
            } else {
                generate(whileBlock.test, ctx, cgCtx, methodCtx, stmtCtx, null);
                mv.visitJumpInsn(IFNE, blockStart);
            }
            mv.visitLabel(whileBlock.breakLabel);
        } else if (currentBlock instanceof IfElseBlock) {
            IfElseBlock ieBlock = (IfElseBlock)currentBlock;
            Label elseStart = new Label(), end = new Label();
            generate(ieBlock.condition, ctx, cgCtx, methodCtx, stmtCtx, null);
            // A zero condition goes to the else part; the then part ends with a jump over it.
            mv.visitJumpInsn(IFEQ, elseStart);
            GeneratedInfo ifInfo = generateBlockCode(ieBlock.ifBlock, ctx, cgCtx, methodCtx);
            mv.visitJumpInsn(GOTO, end);
            mv.visitLabel(elseStart);
            // The statement ends in a return or throw only when both parts do.
            gi = new GeneratedInfo();
            // Without an else both flags stay false, since the false path falls through.
            if (ieBlock.elseBlock != null) {
                GeneratedInfo elseInfo = generateBlockCode(ieBlock.elseBlock, ctx, cgCtx, methodCtx);
                gi.setActionWasReturn(ifInfo.actionWasReturn() && elseInfo.actionWasReturn());
                gi.setActionWasThrow(ifInfo.actionWasThrow() && elseInfo.actionWasThrow());
            }
            mv.visitLabel(end);
        } else if (currentBlock instanceof TCFBlock) {
            TCFBlock tcfBlock = (TCFBlock)currentBlock;
            // Try statements are laid out by generateTryCatchFinally.
            generateTryCatchFinally(tcfBlock, ctx, cgCtx, methodCtx);
        } else if (currentBlock instanceof SynchBlock) {
            SynchBlock synchBlock = (SynchBlock)currentBlock;
            // The monitor local is typed by the lock expression.
            LVar monitor = methodCtx.addLocalVar(methodCtx.nextTempVarName(),
                                                 synchBlock.lock.javaType(ctx),
                                                 false);
            synchBlock.monitor = monitor;
            generate(synchBlock.lock, ctx, cgCtx, methodCtx, stmtCtx, null);
            // The lock object is stored and entered: one copy for MONITORENTER, one kept for
            // MONITOREXIT.
            mv.visitInsn(DUP);
            mv.visitVarInsn(ASTORE, monitor.getIndex());
            mv.visitInsn(MONITORENTER);
            // Opens the protected range at the entry generation has reached; exits inside the body
            // may already have moved anyIndex past earlier entries.
            mv.visitLabel(synchBlock.anyEntries.get(synchBlock.anyIndex).start);
            gi = generateBlockCode(synchBlock, ctx, cgCtx, methodCtx);
            // Normal path: release the monitor held in the local, close the range and jump past
            // the handler.
            mv.visitVarInsn(ALOAD, monitor.getIndex());
            mv.visitInsn(MONITOREXIT);
            mv.visitLabel(synchBlock.anyEntries.get(synchBlock.anyIndex).end);
            synchBlock.anyIndex++;
            Label done = new Label();
            mv.visitJumpInsn(GOTO, done);
            Label anyHandlerEnd = new Label();
            // The handler's own code is covered by a catch-all range pointing back at itself, so
            // an exception raised while releasing the monitor enters the same handler again.
            mv.visitTryCatchBlock(synchBlock.anyHandler, anyHandlerEnd, synchBlock.anyHandler, null);
            mv.visitLabel(synchBlock.anyHandler);
            // Handler: keep the throwable, release the monitor and rethrow it.
            LVar anyStore = methodCtx.addLocalVar(methodCtx.nextTempVarName(),
                                                  Throwable.class,
                                                  false);
            mv.visitVarInsn(ASTORE, anyStore.getIndex());
            mv.visitVarInsn(ALOAD, monitor.getIndex());
            mv.visitInsn(MONITOREXIT);
            mv.visitVarInsn(ALOAD, anyStore.getIndex());
            mv.visitLabel(anyHandlerEnd);
            mv.visitInsn(ATHROW);
            methodCtx.removeLocalVar(anyStore.getName());
            methodCtx.removeLocalVar(monitor.getName());
            mv.visitLabel(done);
        } else if (currentBlock instanceof ActionsBlock) {
            // A plain sequence.
            gi = generateBlockCode((ActionsBlock)currentBlock, ctx, cgCtx, methodCtx);
        } else {
            throw new RuntimeException("Unhandled block: " + currentBlock);
        }
        if (gi == null) {
            gi = new GeneratedInfo();
        }
        return gi;
    }

    static GeneratedInfo generateBlockCode(Block currentBlock, NRECtx ctx, CGCtx cgCtx,
                                           MethodCtx methodCtx) throws RLException {
        // Returns the info of the last entry generated, so a block ends in a return only when its
        // last action does.
        GeneratedInfo gi = null;
        int nActions = currentBlock.code.size();
        for (int i = 0; i < nActions; i++) {
            Object action = currentBlock.code.get(i);
            // Set on the containing block before each entry is generated. It is true only for the
            // final entry, and never when that entry is a TCFBlock, IfElseBlock or loop.
            currentBlock.lastAction = (i == (nActions - 1)) && !(action instanceof TCFBlock) && !(action instanceof IfElseBlock)
                && !(action instanceof ForBlock) && !(action instanceof WhileBlock);
            // Nested statements go through generate(Block); plain actions through generateAction,
            // which pops any value they leave.
            if (action instanceof Block) {
                gi = generate((Block)action, ctx, cgCtx, methodCtx);
            } else {
                StmtCtx stmtCtx = new StmtCtx();
                stmtCtx.currentBlock = currentBlock;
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
        // With no requested type the literal's own class decides, e.g. a LongValue is pushed as
        // long.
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
        // Uses the shortest encoding: FCONST, DCONST and LCONST for 0 and 1 (and 2 for float),
        // ICONST for -1 to 5, BIPUSH and SIPUSH for byte and short, and LDC for everything else.
        // Example: int 300 is pushed by LDC, int 4 by ICONST_4.
        if (type == float.class) {
            float f = literal.floatValue(ctx);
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
            if (!iConst(b, mv)) {
                mv.visitIntInsn(BIPUSH, b);
            }
        } else if (type == short.class) {
            short s = literal.shortValue(ctx);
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
        // double wins over float, float over long, and anything else, including byte, short, char
        // and boolean, computes as int. Example: int and long give long; long and float give
        // float.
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

    /**
     * Emits a numeric comparison for op and leaves 1 or 0, bringing both operands to the wider
     * type first. Example: an int local and a long local with < emit ILOAD, I2L, LLOAD, LCMP and
     * IFLT.
     */
    static GeneratedInfo compareNumeric(String op, Funcall func, NRECtx ctx, CGCtx cgCtx, MethodCtx methodCtx,
                                        StmtCtx stmtCtx) throws RLException {
        MethodVisitor mv = methodCtx.getMethodVisitor();
        GeneratedInfo gi = new GeneratedInfo();
        Value x = func.get(1);
        Value y = func.get(2);
        Class widestType = implicitNumericConversionType(x.javaType(ctx), y.javaType(ctx));
        int cmpOp;
        if (widestType == int.class) {
            // int needs no conversion: byte, short and char values are already ints on the stack.
            generate(x, ctx, cgCtx, methodCtx, stmtCtx, null);
            generate(y, ctx, cgCtx, methodCtx, stmtCtx, null);
            cmpOp = getIntCompareOp(op, false);
        } else if (widestType == long.class) {
            generate(x, ctx, cgCtx, methodCtx, stmtCtx, widestType);
            generate(y, ctx, cgCtx, methodCtx, stmtCtx, widestType);
            mv.visitInsn(LCMP);
            cmpOp = getIfCondOp(op, false);
        } else if ((widestType == double.class) || (widestType == float.class)) {
            generate(x, ctx, cgCtx, methodCtx, stmtCtx, widestType);
            generate(y, ctx, cgCtx, methodCtx, stmtCtx, widestType);
            // The CMPG or CMPL choice makes a NaN operand give false for every operator except !=.
            mv.visitInsn(getFPCompareOp(op, widestType));
            cmpOp = getIfCondOp(op, false);
        } else {
            throw new RuntimeException("ERROR: CMP not handled");
        }
        Label truepath = new Label();
        Label done = new Label();
        // Jumps to push 1 when the comparison holds, otherwise pushes 0.
        mv.visitJumpInsn(cmpOp, truepath);
        mv.visitInsn(ICONST_0);
        mv.visitJumpInsn(GOTO, done);
        mv.visitLabel(truepath);
        mv.visitInsn(ICONST_1);
        mv.visitLabel(done);
        gi.setTypeOnStack(boolean.class);
        return gi;
    }

    /**
     * Two-operand arithmetic: both operands widened to type, one instruction from getBinOp, the
     * result narrowed back. Example: 7 / 2 in int emits IDIV and gives 3.
     */
    static void binOps(String op, Funcall func, Class type, NRECtx ctx, CGCtx cgCtx, MethodCtx methodCtx,
                       StmtCtx stmtCtx, GeneratedInfo gi) throws RLException {
        MethodVisitor mv = methodCtx.getMethodVisitor();
        Value x = func.get(1);
        Value y = func.get(2);
        generate(x, ctx, cgCtx, methodCtx, stmtCtx, type);
        generate(y, ctx, cgCtx, methodCtx, stmtCtx, type);
        mv.visitInsn(getBinOp(op, type));
        // a byte, short or char result is narrowed from the int the JVM computes, as the
        // interpreted operators do
        generateExplicitNumericConversion(computationType(type), type, ctx, cgCtx, methodCtx);
        gi.setTypeOnStack(type);
    }

    static void binPlusOps(String op, Funcall func, Class type, NRECtx ctx, CGCtx cgCtx, MethodCtx methodCtx,
                           StmtCtx stmtCtx, GeneratedInfo gi) throws RLException {
        MethodVisitor mv = methodCtx.getMethodVisitor();
        // Folds any number of operands: the operator follows each operand from the second on.
        // Example: three int operands a, b, c emit a, b, IADD, c, IADD.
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
        // Narrows byte, short and char results back from int, e.g. byte 100 + 100 computes 200 and
        // I2B gives -56.
        generateExplicitNumericConversion(computationType(type), type, ctx, cgCtx, methodCtx);
        gi.setTypeOnStack(type);
    }

    /**
     * Builds the string with a StringBuilder: one append per argument, chosen by the type the
     * argument left on the stack, then toString.
     */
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
                // StringBuilder has no append for byte or short, so they use append(int); char and
                // boolean keep their own overloads and references use append(Object).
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
     * Boxes the primitive on top of the stack with its wrapper's valueOf; a reference type emits
     * nothing.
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

    /**
     * Converts the value on top of the stack from javaType to iisType, narrowing as well as
     * widening, like a Java cast between primitives. Example: long to short emits L2I then I2S;
     * double to char emits D2I then I2C.
     */
    private static void generateExplicitNumericConversion(Class javaType, Class iisType, NRECtx ctx, CGCtx cgCtx, MethodCtx methodCtx) throws RLException {
        MethodVisitor mv = methodCtx.getMethodVisitor();
        if (javaType == iisType) {
            return;
        } else {
            if (iisType == double.class) {
                // Any type becomes double by widening, through getConversionOp.
                mv.visitInsn(getConversionOp(javaType, iisType));
            } else if (iisType == float.class) {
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
                // Targets of int width: first reduce double, float or long to int, then narrow to
                // byte, char or short when asked.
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
     * The JVM computes with byte, short, char and boolean as int; only long, float and double keep
     * their own type.
     */
    private static Class computationType(Class type) {
        if ((type == double.class) || (type == float.class) || (type == long.class)) {
            return type;
        }
        return int.class;
    }

    /**
     * One widening instruction from javaType's computation type to iisType, or Integer.MIN_VALUE
     * when none applies, either because the types already match, e.g. short to int, or because the
     * step would narrow, e.g. long to int.
     */
    private static int getConversionOp(Class javaType, Class iisType) {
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

    /**
     * INEG covers every int-computed type.
     */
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

    /**
     * Opcode for -, / or % by type; any other operator fails.
     */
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
            throw new RuntimeException("Uggh");
        }
    }

    /**
     * Opcode for + or * by type; any other operator fails.
     */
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

    /**
     * An operator missing from the table yields null, and unboxing it throws NullPointerException.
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

  /*
   * Select the [DF]CMPG or [DF]CMPL op for a floating point comparison, given the comparison operator and the operand
   * class.
   */
  static int getFPCompareOp(String type, Class cls) {

    int op = 0;

    // CMPG pushes 1 for NaN and CMPL pushes -1, so <, <= and == (tested with IFLT, IFLE, IFEQ) and
    // > and >= (with IFGT, IFGE) all come out false for NaN, while != comes out true.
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

    // Type name to load opcode: the int-width primitives share ILOAD, and any other name, such as
    // a class name, gives ALOAD.
    int op = 0;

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

  /**
   * Readable name of a load opcode; any other value gives INVALID-LOAD-OP.
   */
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
    default:
      name = "INVALID-LOAD-OP";
    }

    return name;
  }

  /*
   * Map from RL type names to a store op
   */
  static int getStoreOp(String cls) {

    // Store counterpart of getLoadOp with the same grouping.
    int op = 0;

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

    // Example: 3 emits ICONST_3; 6 emits nothing and returns false, so the caller pushes it
    // another way.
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

    // The flag tells the first generate call that the value is a statement whose result is unused.
    methodCtx.setAction(true);
    GeneratedInfo codeInfo = generate(value, nreCtx, cgCtx, methodCtx, stmtCtx, null);
    methodCtx.setAction(false);

    // Example: a method call returning long leaves two slots and is dropped by POP2; a bind in
    // action mode records void and nothing is popped.
    Class type = codeInfo.getTypeOnStack();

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
      // The try range starts here for the catch and, just below, for the finally; both start
      // labels sit at the same place when both parts exist.
      Label start = tcf.exEntries.get(tcf.exIndex).start;
      mv.visitLabel(start);
    }
    if (tcf.finallyBlock != null) {
      Label start = tcf.anyEntries.get(tcf.anyIndex).start;
      mv.visitLabel(start);
    }

    GeneratedInfo tryInfo;
    if (tcf.tryBlock.code.size() == 0) {
      // An empty try still gets one instruction, because a protected range has to cover at least
      // one.
      mv.visitInsn(NOP);
      tryInfo = new GeneratedInfo();
    } else {
      tryInfo = generateBlockCode(tcf.tryBlock, nreCtx, cgCtx, methodCtx);
      // Reset after the body so later exit handling does not see the try part as at its last
      // action.
      tcf.tryBlock.lastAction = false;
    }

    // if there was a funcall return, no need for
    // branches
    if (!tryInfo.actionWasReturn()) {

      // TRY END BLOCK for exception table
      if (tcf.catchBlock != null) {
        // Normal completion closes the current catch range and moves on to the next entry.
        Label end = tcf.exEntries.get(tcf.exIndex).end;
        mv.visitLabel(end);
        tcf.exIndex++;
      }

      if (tcf.finallyBlock != null) {
        Label end = tcf.anyEntries.get(tcf.anyIndex).end;
        // The finally range closes as well, and a copy of the finally code is inlined for the
        // normal path.
        mv.visitLabel(end);
        tcf.anyIndex++;

        StmtCtx stmtCtx = new StmtCtx();
        stmtCtx.currentBlock = tcf.tryBlock;
        addFinallyBlock(nreCtx, cgCtx, methodCtx, stmtCtx);
      }

      if (!tryInfo.actionWasReturn() && !tryInfo.actionWasThrow()) {
        // Jumps over the handlers.
        mv.visitJumpInsn(GOTO, END_TRY);
      }
    }

    // -------------------- Catch --------------------
    if (tcf.catchBlock != null) {

      // exception handler
      mv.visitLabel(tcf.exHandler);

      // An enclosing catch may have its own ERROR; it is saved so it can be restored after this
      // catch.
      LVar outerError = methodCtx.getLocalVar("ERROR");
      LVar errorVar = methodCtx.addLocalVar("ERROR", RLException.class, false);

      if (tcf.finallyBlock != null) {
        Label start = tcf.anyEntries.get(tcf.anyIndex).start;
        // The catch code is itself covered by the finally's catch-all range, which opens here.
        mv.visitLabel(start);
      }

      // The handler finds the exception on the stack; userException turns it into an RLException
      // stored as ERROR, which the catch body can read.
      mv.visitVarInsn(ALOAD, ctxArg);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "userException",
          "(Ljava/lang/Throwable;Loracle/rules/rl/engine/shrt/RTCtx;)Loracle/rules/rl/exceptions/RLException;");
      mv.visitVarInsn(ASTORE, errorVar.getIndex());

      GeneratedInfo catchInfo = generateBlockCode(tcf.catchBlock, nreCtx, cgCtx, methodCtx);

      // CATCH END - if there was a funcall return, no need for
      // the finally code here
      if (!catchInfo.actionWasReturn()) {

        if (tcf.finallyBlock != null) {
          // A catch that completes normally closes its finally range and inlines a finally copy.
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

      // Remove ERROR from local var; a catch section around this try gets its own ERROR back
      methodCtx.removeLocalVar("ERROR");
      if (outerError != null)
        methodCtx.lvMap.put("ERROR", outerError);
    }

    // -------------------- Finally --------------------
    if (tcf.finallyBlock != null) {

      // thrown exception handler
      mv.visitLabel(tcf.anyHandler);

      // Catch-all handler: keep the throwable, run a copy of the finally code, rethrow.
      LVar thrownVar = methodCtx.addLocalVar("THROWN", RLException.class, false);
      mv.visitVarInsn(ASTORE, thrownVar.getIndex());

      StmtCtx stmtCtx = new StmtCtx();
      stmtCtx.currentBlock = tcf.finallyBlock;
      addFinallyBlock(nreCtx, cgCtx, methodCtx, stmtCtx);

      mv.visitVarInsn(ALOAD, thrownVar.getIndex());
      mv.visitInsn(ATHROW);

      methodCtx.removeLocalVar("THROWN");
    }

    // Normal completion of every part continues here.
    mv.visitLabel(END_TRY);
  }

  /*
   * Generate code for the <finally> block
   */
  private static void addFinallyBlock(NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx, StmtCtx stmtCtx)
      throws RLException {

    methodCtx.getMethodVisitor();
    methodCtx.getLocalVar("ctx").getIndex();

    // The block passed in is the try, catch or finally part; its parent TCFBlock holds the finally
    // block. Each call inlines a fresh copy of that code.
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

    // Emits this block's exit code, then recurses outward; on the way back each enclosing level
    // places the start labels of its reopened ranges, and the innermost level then emits the
    // return or jump and its own labels. Only the first call's context carries op, returnValue or
    // jump.
    Block block = stmtCtx.currentBlock;

    // -------------------- Synchronized --------------------
    if (block instanceof SynchBlock) {

      SynchBlock synchBlock = (SynchBlock) block;

      // Takes the range being generated and advances anyIndex to the one that reopens after the
      // exit.
      ExTblEntry exEntry = synchBlock.anyEntries.get(synchBlock.anyIndex);
      synchBlock.anyIndex++;

      // Exit all monitors last first, then parent
      mv.visitVarInsn(ALOAD, synchBlock.monitor.getIndex());
      // The range ends before MONITOREXIT, so the exit instruction is outside the catch-all and an
      // exception from it does not enter the handler.
      mv.visitLabel(exEntry.end);
      mv.visitInsn(MONITOREXIT);

      // -------------------- Try/Catch/Finally --------------------
    } else if (block instanceof TryBlock || block instanceof CatchBlock) {

      // Inside a try or catch part: close its ranges and inline the finally code before leaving.
      TCFBlock tcfBlock = (TCFBlock) block.parent;

      // if there is a finally block, its code has to be pushed
      // before the return
      if (tcfBlock.finallyBlock != null) {

        if (block instanceof TryBlock) {
          // if there is a catch, deal with it
          if (tcfBlock.catchBlock != null) {

            // A try part also closes its catch range, so the inlined finally copy and the exit are
            // not covered by the catch.
            Label catchEnd = tcfBlock.exEntries.get(tcfBlock.exIndex).end;
            mv.visitLabel(catchEnd);
            tcfBlock.exIndex++;
          }
        }

        // end of finally block
        Label finalEnd = tcfBlock.anyEntries.get(tcfBlock.anyIndex).end;
        // Closes the finally range so the inlined finally copy and the exit are not protected by
        // it.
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

        // Without a finally, a try part only closes its catch range.
        Label end = tcfBlock.exEntries.get(tcfBlock.exIndex).end;
        mv.visitLabel(end);
        tcfBlock.exIndex++;
      }
    }

    // walk back to the top of the tree, or to the loop a break or continue leaves
    if (block.parent != null && !isLoopOf(funcall, block)) {
      StmtCtx newCtx = new StmtCtx();
      newCtx.currentBlock = block.parent;
      dupFinallyAndMonitorExit(funcall, nreCtx, cgCtx, methodCtx, newCtx);
    }

    // finally on our way down, generate the "return X"
    if (stmtCtx.op != null) {
      if (stmtCtx.returnValue != null) {
        // Reloads the saved return value with the load opcode of its type, then emits the return.
        mv.visitVarInsn(Type.getType(stmtCtx.returnValue.getType()).getOpcode(ILOAD), stmtCtx.returnValue.getIndex());
      }
      mv.visitInsn(stmtCtx.op);
    } else if (stmtCtx.jump != null) {
      // A break or continue jumps to its loop label.
      mv.visitJumpInsn(GOTO, stmtCtx.jump);
    }

    if (block instanceof SynchBlock) {
      SynchBlock synchBlock = (SynchBlock) block;
      // If more code follows in the block, new ranges open here to cover it; the matching entries
      // were appended during analysis by setupForFinallyMonitorExit.
      if (!synchBlock.lastAction) {
        Label start = synchBlock.anyEntries.get(synchBlock.anyIndex).start;
        mv.visitLabel(start);
      }
    } else if (block.parent instanceof TCFBlock) {
      TCFBlock tcfBlock = (TCFBlock) block.parent;
      if (!block.lastAction) {
        if (block instanceof TryBlock && tcfBlock.catchBlock != null) {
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

    // Analyses each action of a function body in order, setting lastAction from whether more
    // actions follow, and clears it at the end.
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

    // Analyses rule actions: each Funcall is wrapped in a FuncallValue typed void, and lastAction
    // is true only for the final one.
    int end = funcalls.length;
    for (int i = 0; i < end; i++) {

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
    // Only control statements and exits build structure here; every other funcall is added as a
    // plain action of the block.
    String uFunctionName = uFunction.getName();

    // -------------------- for --------------------
    if (uFunctionName.equals("rl-for")) {
      // rl-for layout: an optional init symbol and value, an optional while symbol and test, an
      // optional update symbol and value, in this order, then one further entry that is skipped,
      // then the body. Example: with all three clauses the clause values sit at entries 2, 4 and
      // 6, entry 7 is skipped and the body starts at 8.
      ForBlock forBlock = new ForBlock();
      block.addBlock(forBlock);
      // ----------------------------------------------------------
      // skip the tags
      // ----------------------------------------------------------
      int index = 1;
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

      index++;

      // ----------------------------------------
      // analyze the loop body
      // ----------------------------------------
      for (int i = index; i < funcall.size(); i++) {
        Value action2 = funcall.get(i);
        // lastAction marks the final body action while it is analysed.
        forBlock.lastAction = i == funcall.size() - 1;
        codeInfo = analyzeBlocks(action2, forBlock, nreCtx, cgCtx, methodCtx);
      }
      forBlock.lastAction = false;

      // -------------------- While --------------------
    } else if (uFunctionName.equals("while")) {

      // while layout: entry 1 is the test, entry 2 is skipped, and the body starts at entry 3.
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

      // if layout: entry 1 is the condition, entry 2 is skipped, the then part runs from entry 3
      // up to an else symbol and the else part follows it. Without else, elseStart stays at the
      // size and no else block is made.
      IfElseBlock ifElseBlock = new IfElseBlock();

      // --- conditional ---

      ifElseBlock.condition = funcall.get(1);
      block.addBlock(ifElseBlock);
      // ---------- IF ----------
      ActionsBlock ifBlock = new ActionsBlock();
      ifElseBlock.ifBlock = ifBlock;
      // The if and else parts are fields linked by parent directly, not added to the block's code.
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

      // try layout: the try part runs from entry 1 to a catch or finally symbol, the catch part up
      // to a finally symbol or the end, and the finally part to the end. Example: try A B catch C
      // finally D has entries 1 to 6, giving try 1 to 2, catch 4 and finally 6.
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
        if (param.type() == Types.SYMBOL) {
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

      // The catch handler and its first range are created before the try body is analysed, because
      // an exit inside the body splits the last range in the list.
      if (catchStart != -1 && catchStart < catchEnd) {
        tcfBlock.catchBlock = new CatchBlock();
        tcfBlock.catchBlock.parent = tcfBlock;
        tcfBlock.exHandler = new Label();
        ExTblEntry entry = new ExTblEntry();
        entry.start = new Label();
        entry.end = new Label();
        entry.target = tcfBlock.exHandler;
        entry.type = "java/lang/Exception";
        tcfBlock.exEntries.add(entry);
      }

      // ----------------------------------------
      // the finally handler catches anything
      // thrown in the try block
      // ----------------------------------------
      if (anyStart != -1 && anyStart < anyEnd) {
        // Likewise the first catch-all range for the finally, with a null type so it catches any
        // throwable.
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
        Value action2 = funcall.get(i);
        // The last try action counts as last unless it is a branch or loop, matching
        // generateBlockCode, so exit splitting agrees between analysis and generation.
        tcfBlock.tryBlock.lastAction = i == tryEnd - 1 && !isBranchOrLoop(action2, nreCtx);
        codeInfo = analyzeBlocks(action2, tcfBlock.tryBlock, nreCtx, cgCtx, methodCtx);
      }
      tcfBlock.tryBlock.lastAction = false;

      // exception table entry of the try block for the catch
      if (tcfBlock.catchBlock != null) {
        // Registers the final try range for the catch; earlier split ranges were registered as
        // they were closed. Inner ranges are registered before the method-wide catch, so the JVM,
        // which searches the table in order, tries them first.
        ExTblEntry catchEntry = tcfBlock.exEntries.get(tcfBlock.exEntries.size() - 1);
        mv.visitTryCatchBlock(catchEntry.start, catchEntry.end, catchEntry.target, catchEntry.type);
      }

      // if there is a finally catch_all
      if (tcfBlock.finallyBlock != null) {
        ExTblEntry anyEntry = tcfBlock.anyEntries.get(tcfBlock.anyEntries.size() - 1);
        mv.visitTryCatchBlock(anyEntry.start, anyEntry.end, anyEntry.target, anyEntry.type);

        // setup monitor
        if (codeInfo != null && !codeInfo.actionWasReturn) {
          // When the last analysed try action did not end in a return, the ranges of the blocks
          // enclosing this try are split here too, as for an exit.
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
          // A second catch-all range, for the catch body, so exceptions thrown from the catch also
          // run the finally code.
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
          tcfBlock.catchBlock.lastAction = i == catchEnd - 1 && !isBranchOrLoop(action2, nreCtx);
          codeInfo = analyzeBlocks(action2, tcfBlock.catchBlock, nreCtx, cgCtx, methodCtx);
        }
        tcfBlock.catchBlock.lastAction = false;

        // if there is a finally catch_all
        if (tcfBlock.finallyBlock != null) {
          // catch block finally exception table
          ExTblEntry entry = tcfBlock.anyEntries.get(tcfBlock.anyEntries.size() - 1);
          // Registers the catch part's catch-all range.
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
          Value action2 = funcall.get(i);
          tcfBlock.finallyBlock.lastAction = i == anyEnd - 1 && !isBranchOrLoop(action2, nreCtx);
          codeInfo = analyzeBlocks(action2, tcfBlock.finallyBlock, nreCtx, cgCtx, methodCtx);
        }
        tcfBlock.finallyBlock.lastAction = false;
      }

      // -------------------- Return --------------------
    } else if (uFunctionName.equals("break") || uFunctionName.equals("continue")) {
      // Splits the ranges up to the loop it leaves, as a return does up to the top.
      setupForFinallyMonitorExit(funcall, block, nreCtx, cgCtx, methodCtx);
      block.addValue(action);

    } else if (uFunctionName.equals("return")) {
      // An exit closes and reopens the ranges of every enclosing synchronized and try block at
      // analysis time, so generation finds one entry per segment.
      setupForFinallyMonitorExit(funcall, block, nreCtx, cgCtx, methodCtx);
      block.addValue(action);
      if (codeInfo == null) {
        codeInfo = new GeneratedInfo();
      }
      // Marks the action as a return, which the try case uses to skip its extra split.
      codeInfo.setActionWasReturn(true);

      // -------------------- Synchronized --------------------
    } else if (uFunctionName.equals("synchronized")) {

      // synchronized layout: entry 1 is the lock and the body starts at entry 2; one catch-all
      // range is prepared before the body so exits inside it can split it.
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
      // Registers the range the generator opens at anyIndex.
      mv.visitTryCatchBlock(synchEntry.start, synchEntry.end, synchEntry.target, null);

      // -------------------- User Defined Funcall --------------------
    } else {
      // Other funcalls are plain actions.
      block.addValue(action);
    }

    if (codeInfo == null) {
      codeInfo = new GeneratedInfo();
    }
    return codeInfo;
  }

  // Closes the current exception-table ranges of the enclosing synchronized and try/finally blocks
  // and opens new ones, walking up to the outermost block.
  private static void setupForFinallyMonitorExit(Funcall actionOrCall, Block block, NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx) throws RLException {
    MethodVisitor mv = methodCtx.getMethodVisitor();
    
    // Registers the synchronized block's current range, which the exit closes, and appends a new
    // one that starts where the exit's code ends.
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
      // A try or catch part only splits when the exit is not its last action; at the end there is
      // nothing left to cover.
      if (!block.lastAction) {
        if (block instanceof TryBlock && parent.catchBlock != null) {
          ExTblEntry prevExEntry = parent.exEntries.get(parent.exEntries.size()-1);
          mv.visitTryCatchBlock(prevExEntry.start, prevExEntry.end, prevExEntry.target, prevExEntry.type);
  
          ExTblEntry exEntry = new ExTblEntry();
          exEntry.start = new Label();
          exEntry.end = new Label(); 
          exEntry.target = parent.exHandler;
          exEntry.type = "java/lang/Exception";
          parent.exEntries.add(exEntry);
        }
        // The finally's catch-all range is split in both the try and the catch part.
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
    // Recurses to the root, so every enclosing synchronized and try/finally block is split too;
    // a break or continue stops at its loop.
    if (block.parent != null && !isLoopOf(actionOrCall, block)) {
      setupForFinallyMonitorExit(actionOrCall, block.parent, nreCtx, cgCtx, methodCtx);
    }
  }

  /**
   * True for an if, a try or a loop, which generateBlockCode never counts as the last action of a
   * block, so an exit inside one splits the ranges of the enclosing try the same way here.
   */
  private static boolean isBranchOrLoop(Value action, NRECtx nreCtx) throws RLException {
    if (!(action instanceof FuncallValue))
      return false;
    String name = action.funcallValue(nreCtx).getName();
    return "if".equals(name) || "try".equals(name) || "while".equals(name) || "rl-for".equals(name);
  }

  /**
   * True when exit is a break or continue and block is a loop, the one it leaves when it is the
   * first met on the way up.
   */
  private static boolean isLoopOf(Funcall exit, Block block) {
    String name = exit.getName();
    return ("break".equals(name) || "continue".equals(name))
        && (block instanceof ForBlock || block instanceof WhileBlock);
  }

  /**
   * Pushes the value wrapped in a Value object: booleans through BooleanValue.valueOf, numeric
   * types in the matching XValue class, strings in StringValue and anything else in ObjectValue.
   * Example: an int 5 emits NEW IntValue, DUP, ICONST_5 and INVOKESPECIAL with (I)V.
   */
  static void valueWrap(Value value, NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx, StmtCtx stmtCtx) throws RLException {
    MethodVisitor mv = methodCtx.getMethodVisitor();
    Class<?> type = value.javaType(nreCtx);
    // A void-typed value is accepted only as a JavaPropertyFunction call, and then takes the type
    // of its entry 2.
    if (type == void.class) {
      Funcall funcall = value.funcallValue(nreCtx);
      if (!(funcall.getUserfunction(nreCtx.getRT()) instanceof JavaPropertyFunction)) {
        throw new RuntimeException("valueWrap: " + type + " " + value);
      }
      type = funcall.get(2).javaType(nreCtx);
    }
    if (type == boolean.class) {
      generate(value, nreCtx, cgCtx, methodCtx, stmtCtx, null);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/shrt/BooleanValue", "valueOf", "(Z)Loracle/rules/rl/engine/shrt/BooleanValue;");
    } else if (type.isPrimitive()) {
      String internalClassName = null;
      String invokeSpecialDesc = null;
      // byte, short, char and int all use an int constructor.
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
        // FloatValue has only a double constructor; the float is widened to it below.
        invokeSpecialDesc = "(D)V";
        internalClassName = "oracle/rules/rl/engine/shrt/FloatValue";
      } else if (type == double.class) {
        invokeSpecialDesc = "(D)V";
        internalClassName = "oracle/rules/rl/engine/shrt/DoubleValue";
      }
      // NEW and DUP come before the value, so the constructor consumes one reference and leaves
      // the other.
      mv.visitTypeInsn(NEW, internalClassName);
      mv.visitInsn(DUP);
      generate(value, nreCtx, cgCtx, methodCtx, stmtCtx, null);
      if (type == float.class)
        mv.visitInsn(F2D);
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

  /**
   * Registers the method generateFunctionMethod makes of a function against GeneratedCode0
   * together with this class's number; the argument classes include the leading NRECtx.
   */
  private static void registerFunctionMethod(Deffunction function, NRE nre, CGCtx cgCtx) {
    // Argument classes with NRECtx first, so a function with two arguments gets three. The method
    // name is the function name with dots as underscores, e.g. a.f becomes a_f.
    Class<?>[] argClasses = new Class[function.getArgumentCount()+1];
    argClasses[0] = NRECtx.class;
    Iterator<Deffunction.Argument> i = function.getArguments();
    for (int k = 1; k < argClasses.length; k++) {
      argClasses[k] = i.next().javaType();
    }
    nre.addOptimizedFunction(
        function.getName(),
        function.getName().replace('.', '_'),
        "oracle.rules.rl.engine.nre.bytecode.GeneratedCode0",
        argClasses, function.getReturnJavaType(), cgCtx.getClassCtx().getClassNumber());
  }

  private static void generateFunctionMethod(Deffunction function, NRECtx nreCtx, CGCtx cgCtx) throws RLException { 
    // Same method name as registered, so calls compiled against the registration resolve to this
    // method.
    String methodName = function.getName().replace('.', '_');
    cgCtx.addFunctionMethodName(methodName);
    
    ClassWriter cw = cgCtx.getClassCtx().getClassWriter(); 
    
    // Descriptor: the function's return type, and the parameters NRECtx followed by the declared
    // arguments.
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
    methodCtx.setReturnType(function.getReturnJavaType());
    
    // ctx and the arguments are added in parameter order, so their slots are the ones the JVM
    // gives the parameters: ctx at 1 and the arguments after it, long and double taking two each.
    methodCtx.addLocalVar("ctx", NRECtx.class, true);
    
    Iterator<Deffunction.Argument> args = function.getArguments();
    for (int k = 0; k<function.getArgumentCount();k++) {
      Deffunction.Argument arg = args.next();
      methodCtx.addLocalVar(arg.getName(), arg.javaType(), true);
    }
    
    int ctxIndex = methodCtx.getLocalVar("ctx").getIndex();
    
    Iterator<Value> actions = function.getActions(); 
    // A function with no actions gets no protected range and no handler.
    methodCtx.setHasCode(actions.hasNext());
    
    Label exStart = null;
    Label exEnd = null;
    Label exTarget = null;
    ExTblEntry exEntry = null;
    ActionsBlock rootBlock = new ActionsBlock();
    methodCtx.setBlock(rootBlock);
    if (methodCtx.hasCode()) {
      exEntry = new ExTblEntry();
      exStart = exEntry.start = new Label();
      exEnd = exEntry.end = new Label();
      exTarget = exEntry.target = new Label();
      exEntry.type = "java/lang/Exception";
      // Analysis registers the inner ranges first and the method-wide range comes after them, so
      // the JVM, searching the table in order, prefers the inner handlers.
      analyzeBlocks(actions, rootBlock, nreCtx, cgCtx, methodCtx);
      mv.visitTryCatchBlock(exStart, exEnd, exTarget, exEntry.type);
      mv.visitLabel(exStart);
    }
    
    GeneratedInfo info = generateBlockCode(rootBlock, nreCtx, cgCtx, methodCtx);
    
    if (methodCtx.hasCode()) {
      mv.visitLabel(exEnd);
    }
    
    // A body whose last action is a return has already left the method; otherwise RETURN is
    // appended.
    if (!info.actionWasReturn()) {
      mv.visitInsn(Opcodes.RETURN);
    }
    
    if (methodCtx.hasCode()) {
      // Handler: any Exception becomes an RLException through userException and is thrown.
      mv.visitLabel(exTarget); // exception handler
      mv.visitVarInsn(ALOAD, ctxIndex);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "userException", "(Ljava/lang/Throwable;Loracle/rules/rl/engine/shrt/RTCtx;)Loracle/rules/rl/exceptions/RLException;");
      mv.visitInsn(Opcodes.ATHROW);
    }
    
    mv.visitMaxs(-1, -1); // this figures out how much stack and local vars
    mv.visitEnd();
  }

  /**
   * Builds executeRuleActions(NRECtx ctx, int n), switching n over the action methods by number
   * and calling each on this with ctx; model is the number of action methods, and with none every
   * call throws.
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
      mv.visitTableSwitchInsn(0, model-1, defaultLabel, actionLabels);
      for (int i = 0; i< model;i++) {
        mv.visitLabel(actionLabels[i]);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        // The owner is GeneratedCode0, the name the single class always has in this generator.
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
    // Compiles a rule's actions into one method and returns its number: create and analyse,
    // preload every binding the actions use, generate the blocks, close.
    Funcall[] rhs = rule.getActions();
    int newActionMethodNumber = cgCtx.getNewActionMethodNumber();
    int len = rhs.length;
    MethodCtx methodCtx = createActionMethod(cgCtx, newActionMethodNumber, rhs, nreCtx);
    for (int i=0; i < len; i++) {
      Funcall funcall = rhs[i];
      // All bindings are loaded before the first action, so every action reads them from locals.
      generateBindings(funcall, nreCtx, cgCtx, methodCtx);
    }
    Block block = methodCtx.getBlock();
    generateBlockCode(block, nreCtx, cgCtx, methodCtx);
    completeActionMethod(nreCtx, cgCtx, methodCtx);
    return newActionMethodNumber;
  }

  static MethodCtx createActionMethod(CGCtx cgCtx, int actionMethodNumber, Funcall[] rhs, NRECtx nreCtx) throws RLException {
    // Name: obr_, the ruleset with dots as underscores, _, the rule name, _actions and the number,
    // e.g. obr_a_b_R1_actions0.
    String rulesetName = cgCtx.rule.getRuleset().getName().replace('.', '_');
    String ruleName = cgCtx.rule.getName();
    String ruleBasePath = rulesetName + '_' + ruleName;
      
    String methodName = "obr_" + ruleBasePath + "_actions" + actionMethodNumber;
    // Added right after the number was taken, so the list position is the number the switch uses.
    cgCtx.addActionMethodName(methodName);
    
    ClassWriter cw = cgCtx.getClassCtx().getClassWriter(); 
    MethodCtx methodCtx = new MethodCtx();
    methodCtx.setHasCode(rhs.length>0);
    MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, methodName, "(Loracle/rules/rl/engine/nre/NRECtx;)V", null, new String[] { "oracle/rules/rl/exceptions/RLException" });
    mv.visitCode();
    methodCtx.setMethodVisitor(mv);
    // Enables the rule-action handling of a bare return and of a break outside a loop.
    methodCtx.setInRuleActions(true);
    
    ActionsBlock rootBlock = new ActionsBlock();
    methodCtx.setBlock(rootBlock);
    
    if (methodCtx.hasCode()) {
      ExTblEntry exEntry = new ExTblEntry();
      exEntry.start = new Label();
      exEntry.end = new Label();
      exEntry.target = new Label();
      exEntry.type = "java/lang/Exception";
      methodCtx.setExTblEntry(exEntry);
      
      // Analysis registers the inner ranges before the method-wide one, so those are searched
      // first.
      analyzeBlocks(rhs, rootBlock, nreCtx, cgCtx, methodCtx);

      mv.visitTryCatchBlock(exEntry.start, exEntry.end, exEntry.target, exEntry.type);
      mv.visitLabel(exEntry.start);
    }    

    // ctx lands in slot 1, the method's single parameter; analysis adds no locals, so that slot is
    // still the next free one.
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
      // The end label precedes RETURN, so the return itself is outside the protected range.
      mv.visitLabel(exEntry.end);
    }
    mv.visitInsn(Opcodes.RETURN);
    if (methodCtx.hasCode()) {
      mv.visitLabel(exEntry.target); // exception handler
      mv.visitVarInsn(ALOAD, ctxIndex);
      mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/nre/ByteCodeSupport", "userException", "(Ljava/lang/Throwable;Loracle/rules/rl/engine/shrt/RTCtx;)Loracle/rules/rl/exceptions/RLException;");
      mv.visitInsn(Opcodes.ATHROW);
    }
    
    mv.visitMaxs(-1, -1); // this figures out how much stack and local vars
    mv.visitEnd();
  }
}
