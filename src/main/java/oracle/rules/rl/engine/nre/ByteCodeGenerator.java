package oracle.rules.rl.engine.nre;

import com.bea.objectweb.asm.ClassWriter;
import com.bea.objectweb.asm.Label;
import com.bea.objectweb.asm.MethodVisitor;
import com.bea.objectweb.asm.Opcodes;
import com.bea.objectweb.asm.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.rules.rl.Rule;
import oracle.rules.rl.engine.RLRuleset;
import oracle.rules.rl.engine.shrt.Deffunction;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.FuncallValue;
import oracle.rules.rl.engine.shrt.TLV;
import oracle.rules.rl.engine.shrt.Userfunction;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

public class ByteCodeGenerator implements Opcodes {

    /**
     * The same class name in dotted form and in JVM internal form; the class number is appended,
     * for example GeneratedCode0.
     */
    static final String baseName = "oracle.rules.rl.engine.nre.bytecode.GeneratedCode";
    static final String baseNameInternal =
        "oracle/rules/rl/engine/nre/bytecode/GeneratedCode";
    static final String TLV_INTERNAL_NAME = Type.getInternalName(TLV.class);
    static final String TLV_DESCRIPTOR = Type.getDescriptor(TLV.class);
    /**
     * Descriptor of a method taking two TLVs and returning a TLV, used for AND and for OR. NOT
     * takes a single TLV.
     */
    static final String TLV_AND_DESCRIPTOR =
        "(" + TLV_DESCRIPTOR + TLV_DESCRIPTOR + ")" + TLV_DESCRIPTOR;
    static final String TLV_OR_DESCRIPTOR = TLV_AND_DESCRIPTOR;
    static final String TLV_NOT_DESCRIPTOR = "(" + TLV_DESCRIPTOR + ")" + TLV_DESCRIPTOR;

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

        static Map<String,Primitive> primitives = new HashMap<>();

        static {
            // The char is the JVM descriptor code of the primitive (J for long, Z for boolean),
            // and the int is the NEWARRAY operand for that type.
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

    private static class CGCtx {

        private int classNum = 0;
        private ClassCtx classCtx;

        private MethodCtx constructorCtx;

        private int testMethodNum = 0;
        private int fieldNum = 0;
        private ArrayList<String> testMethodNames = new ArrayList<>();

        private int functionMethNum = 0;
        private ArrayList<String> functionMethodNames = new ArrayList<>();

        private int actionMethodNum = 0;
        private ArrayList<String> actionMethodNames = new ArrayList<>();

        private NRRule rule;

        void setClassCtx(ClassCtx classCtx) { this.classCtx = classCtx; }
        ClassCtx getClassCtx() { return classCtx; }

        /**
         * Post-increment, so the first class number is 0. The same applies to the other getNew
         * counters, while the plain getters return the number handed out so far.
         */
        int nextClassNumber() { return classNum++; }

        void setRule(NRRule r) { this.rule = r; }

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

    private static class ExTblEntry {

        Label start;
        Label end;
        Label target;
        String type;
    }

    private static class GeneratedInfo {

        /**
         * void.class means the generated code left no value on the stack.
         */
        private Class typeOnStack = void.class;

        private boolean actionWasReturn = false;
        private boolean actionWasThrow = false;

        Class getTypeOnStack() { return typeOnStack; }
        void setTypeOnStack(Class type) { typeOnStack = type; }

        boolean actionWasReturn() { return actionWasReturn; }
        void setActionWasReturn(boolean b) { actionWasReturn = b; }

        boolean actionWasThrow() { return actionWasThrow; }
        void setActionWasThrow(boolean b) { actionWasThrow = b; }
    }

    private static class Block {

        Block parent;
        List<Object> code = new ArrayList<>();
        boolean lastAction;

        /**
         * Sets the parent link, so nested blocks can be walked back up to the enclosing block.
         */
        void addBlock(Block block) {
            block.parent = this;
            code.add(block);
        }

        void addValue(Value val) {
            code.add(val);
        }
    }

    private static class ActionsBlock extends Block {
        private ActionsBlock() {
            super();
        }
    }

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

    private static class IfElseBlock extends Block {

        Value condition;
        ActionsBlock ifBlock;
        ActionsBlock elseBlock;

        private IfElseBlock() {
            super();
        }
    }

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

    private static class TCFBlock extends Block { // try/catch/finally block

        Label exHandler;
        Label anyHandler;

        TryBlock tryBlock;
        CatchBlock catchBlock;
        FinallyBlock finallyBlock;

        int exIndex;
        List<ExTblEntry> exEntries = new ArrayList<>();
        int anyIndex;
        List<ExTblEntry> anyEntries = new ArrayList<>();

        private TCFBlock() {
            super();
        }
    }

    private static class SynchBlock extends ActionsBlock { // synchronized block

        Value lock;

        LVar monitor;

        Label anyHandler;

        int anyIndex;
        List<ExTblEntry> anyEntries = new ArrayList<>();

        private SynchBlock() {
            super();
        }
    }

    private static class MethodCtx {

        private MethodVisitor mv;

        private int lvarsSize = 0;
        private Map<String,LVar> lvMap = new LinkedHashMap<>();

        private Map<Value,LVar> bindings = new HashMap<>();

        private int tempVarCount = 0;

        private boolean isAction;
        private boolean inRuleActions;

        private boolean hasCode;

        /**
         * Values already null-checked within this method, so the check need not be emitted again.
         */
        private Set<Value> checkedForNull = new HashSet<>();

        private Block block;
        private ExTblEntry exTblEntry;

        MethodCtx() {
            // reserves local slot 0 for the receiver of the generated method
            addLocalVar("methodObject", Object.class, false);
        }

        MethodVisitor getMethodVisitor() { return mv; }
        void setMethodVisitor(MethodVisitor mv) { this.mv = mv; }

        int getLocalVarCount() { return lvMap.size(); }

        /**
         * A variable's slot is the running slot total at the time it is added. For example,
         * methodObject gets 0, a long gets 1 and 2, and the next variable gets 3.
         */
        LVar addLocalVar(String name, Class type, boolean u) {
            LVar lvar = new LVar(name, type, lvarsSize);
            lvMap.put(name, lvar);
            lvarsSize += lvSize(type);
            return lvar;
        }

        /**
         * Walks the variables in insertion order, since lvMap is a LinkedHashMap. An n at or
         * beyond the count throws NoSuchElementException.
         */
        LVar getLocalVar(int n) {
            Iterator<LVar> lvars = lvMap.values().iterator();
            int count = 0;
            while(count++ < n) lvars.next();
            return lvars.next();
        }

        LVar getLocalVar(String name) { return lvMap.get(name); }

        /**
         * Removing a name that was never added leaves the slot total unchanged.
         */
        void removeLocalVar(String name) {
            LVar lvar = lvMap.remove(name);
            if(lvar != null) lvarsSize -= lvSize(lvar.getType());
        }

        void addBinding(Value val, LVar lvar) { bindings.put(val, lvar); }
        LVar getBinding(Value val) { return bindings.get(val); }

        /**
         * long and double occupy two JVM local slots; all other types occupy one.
         */
        private int lvSize(Class type) { return type == long.class | type == double.class ? 2 : 1; }

        String nextTempVarName() { return "_obrTemp" + tempVarCount++; }

        boolean isAction() { return isAction; }
        void setAction(boolean action) { isAction = action; }

        boolean inRuleActions() { return inRuleActions; }
        void setInRuleActions(boolean val) { inRuleActions = val; }

        boolean hasCode() { return hasCode; }
        void setHasCode(boolean code) { hasCode = code; }

        boolean alreadyCheckedForNull(Value val) { return checkedForNull.contains(val); }

        void checkedForNull(Value val) { checkedForNull.add(val); }

        void setBlock(Block block) { this.block = block; }
        Block getBlock() { return block; }

        void setExTblEntry(ExTblEntry entry) { exTblEntry = entry; }
        ExTblEntry getExTblEntry() { return exTblEntry; }
    }

    /**
     * Object.clone is shallow, so a clone shares currentBlock and returnValue with the original.
     */
    private static class StmtCtx implements Cloneable {

        Block currentBlock;
        Integer op;
        LVar returnValue;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Single-operand branches compare an int on the stack against zero. The inverted map gives the
     * branch for the negated condition, used to jump past code when the comparison is false.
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
     * Two-operand int comparisons. Each inverted entry is the logical negation, for example ">"
     * maps to IF_ICMPLE.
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

    static Map<String,Integer> iCmpsInverted = new HashMap<>();
    static {
        iCmpsInverted.put("==", IF_ICMPNE);
        iCmpsInverted.put("!=", IF_ICMPEQ);
        iCmpsInverted.put(">", IF_ICMPLE);
        iCmpsInverted.put(">=", IF_ICMPLT);
        iCmpsInverted.put("<", IF_ICMPGE);
        iCmpsInverted.put("<=", IF_ICMPGT);
    }

    static void generateByteCode(NRE nre, 
                                 Collection<Userfunction> userfunctions,
                                 Collection<RLRuleset> rulesets) 
        throws RLException {
        NRECtx globalContext = (NRECtx) nre.getGlobalContext();
        CGCtx cgCtx = new CGCtx();
        int classNumber = cgCtx.nextClassNumber();
        String generatedClassName = baseName + classNumber;
        String generatedClassNameInternal = baseNameInternal + classNumber;

        // COMPUTE_FRAMES makes ASM compute stack map frames and also max stack and locals, so the
        // -1 arguments passed to visitMaxs throughout are ignored.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        cgCtx.setClassCtx(new ClassCtx(cw, classNumber, generatedClassNameInternal));

        // Every generated method goes into this one class. The class implements the GeneratedCode
        // interface so the engine can call evaluateCETests and the actions dispatcher on it.
        cw.visit(V1_6, ACC_PUBLIC + ACC_SUPER, generatedClassNameInternal, null, "java/lang/Object",
            new String[] { "oracle/rules/rl/engine/nre/GeneratedCode" });

        MethodVisitor mv;
        // The constructor is opened here but deliberately left without RETURN. Its MethodCtx is
        // stored in cgCtx so later generation can still append instructions to it.
        mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V");

        MethodCtx methodCtx = new MethodCtx();
        methodCtx.setMethodVisitor(mv);
        cgCtx.setConstructorMethodContext(methodCtx);

        // create user defined functions into methods
        Iterator<Userfunction> userfunctionsIt = userfunctions.iterator();
        while(userfunctionsIt.hasNext()) {
            Userfunction userfunction = userfunctionsIt.next();
            // Only Deffunctions become methods, and names starting with "main.init-" are skipped.
            if(userfunction instanceof Deffunction && !userfunction.getName().startsWith("main.init-")) {
                generateFunctionMethod((Deffunction) userfunction, globalContext, cgCtx);
            }
        }

        // generate code on a per rule basis
        Iterator<RLRuleset> rulesetsIt = rulesets.iterator();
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
        // RETURN must be the last constructor instruction, so it is emitted only after every
        // function, rule and dispatcher has been generated.
        mv.visitInsn(RETURN);
        mv.visitMaxs(-1, -1);
        mv.visitEnd();

        cw.visitEnd();

        // The bytes are only complete after cw.visitEnd(), so they are taken here and then loaded.
        byte[] buf = cw.toByteArray();
        nre.addGeneratedByteCode(buf, generatedClassName);
        nre.loadClassesFromByteCode();
    }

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
        // tableswitch requires min <= max. With no test methods the switch is skipped and every
        // call throws RuntimeException.
        if(numTestMethods > 0) {
            // Local 0 is this, local 1 is the NRECtx argument and local 2 is the int test number,
            // matching the descriptor above.
            mv.visitVarInsn(ILOAD, 2); // load testNum
            Label[] caseLabels = new Label[numTestMethods];
            int nlab = 0;
            while(nlab < numTestMethods) caseLabels[nlab++] = new Label();
            Label dfltLabel = new Label();
            // Case k calls the test method numbered k. Any number outside 0..numTestMethods-1
            // falls to dfltLabel and throws.
            mv.visitTableSwitchInsn(0, numTestMethods - 1, dfltLabel, caseLabels);
            int n = 0;
            while(n < numTestMethods) {
                mv.visitLabel(caseLabels[n]);
                mv.visitVarInsn(ALOAD, 0); // load this
                mv.visitVarInsn(ALOAD, 1); // load ctx
                // List position n holds the name for method number n. generateCE takes the number
                // and createTestMethod adds the name, always in that order and once per method.
                String methodName = cgCtx.getTestMethodName(n++);
                mv.visitMethodInsn(INVOKEVIRTUAL, classCtx.getInternalName(), methodName, 
                    "(Loracle/rules/rl/engine/nre/NRECtx;)Loracle/rules/rl/engine/shrt/BooleanValue;");
                mv.visitInsn(ARETURN);
            }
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
        Iterator<Rule> rulesIt = ruleset.getRules().values().iterator();
        while(rulesIt.hasNext()) {
            NRRule rule = (NRRule) rulesIt.next();
            cgCtx.setRule(rule);

            // The action method is generated once per rule, before its CEs. Every subrule in the
            // chain records this same action method number.
            int actionMethodNumber = generateRuleActionMethod(rule, nreCtx, cgCtx);

            // A rule with subrules gets test methods only for the CEs of its subrule chain, not
            // for its own CE.
            if(rule.getSubrule() == null) { // single ce rule
                CE topCE = rule.getCE();
                generateCE(topCE, nreCtx, cgCtx);
                rule.setClassNumber(cgCtx.getClassCtx().getClassNumber());
                rule.setActionMethodNumber(actionMethodNumber);
            } else { // multi ce rule
                NRRule subrule = rule.getSubrule();
                // The else branch guarantees a non-null first subrule, so do-while is safe here.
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

    static void generateCE(CE ce, NRECtx nreCtx, CGCtx cgCtx)
        throws RLException {
        // A CE with null tests only groups child CEs. Only CEs with tests get a test method,
        // numbered depth-first in child order.
        if(ce.getTests() == null) {
            Iterator<CE> CEsIt = ce.getCEs().iterator();
            while(CEsIt.hasNext()) {
                CE subCE = (CE) CEsIt.next();
                generateCE(subCE, nreCtx, cgCtx);
            }
        } else {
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
            // Only And, Test, Exists and Not CEs can be compiled; any other CE type stops
            // generation.
            throw new RuntimeException("Unhandled CE: " + ce.getClass().getName());
        }
        completeTestMethod(nreCtx, cgCtx, methodCtx);
    }

/**
       Create the test method.
       this is where we create the parameter and the catch clause
*/
    static MethodCtx createTestMethod(CGCtx cgCtx, CE ce) {
        // The method number was set by generateCE before this call.
        int methodNumber = ce.getMethodNumber();
        NRRule rule = cgCtx.rule;
        // Dots are not allowed in JVM method names, so they are replaced in the ruleset name. For
        // example, ruleset "a.b", rule "r1" and number 3 give "obr_a_b_r1_3_tests".
        String rsName = rule.getRuleset().getName().replace('.', '_');
        String ruleName = rsName + '_' + cgCtx.rule.getName();
        String testMethodName = "obr_" + ruleName + "_" + methodNumber + "_tests";
        cgCtx.addTestMethodName(testMethodName);
        ClassWriter cw = cgCtx.getClassCtx().getClassWriter();

        MethodCtx methodCtx = new MethodCtx();
        MethodVisitor mv;

        mv =
        cw.visitMethod(
            ACC_PUBLIC, testMethodName,
            "(Loracle/rules/rl/engine/nre/NRECtx;)Loracle/rules/rl/engine/shrt/BooleanValue;", 
            null, new String[] { "oracle/rules/rl/exceptions/RLException" });
            
        mv.visitCode();
        methodCtx.setMethodVisitor(mv);

        methodCtx.setBlock(new Block());

        ExTblEntry exTblEntry = new ExTblEntry();
        exTblEntry.start = new Label();
        exTblEntry.end = new Label();
        exTblEntry.target = new Label();
        exTblEntry.type = "java/lang/Exception";

        methodCtx.setExTblEntry(exTblEntry);
        // The handler covers code from start up to end. end is placed just before the ARETURN, so
        // the return itself is outside the protected range.
        mv.visitTryCatchBlock(exTblEntry.start, exTblEntry.end, exTblEntry.target, exTblEntry.type);
        mv.visitLabel(exTblEntry.start);

        // Added right after methodObject, so ctx gets slot 1, which is where the JVM puts the
        // NRECtx parameter of the test method.
        methodCtx.addLocalVar("ctx", NRECtx.class, true);

        return methodCtx;
    }

    static void completeTestMethod(NRECtx nreCtx, CGCtx cgCtx, MethodCtx methodCtx)
        throws RLException {
        MethodVisitor mv = methodCtx.getMethodVisitor();
        LVar lvCtx = methodCtx.getLocalVar("ctx");
        int ctxI = lvCtx.getIndex();

        // The test code generated between start and end must leave a boolean (as an int) on the
        // stack. Here it is boxed into the returned BooleanValue.
        mv.visitMethodInsn(INVOKESTATIC, "oracle/rules/rl/engine/shrt/BooleanValue", "valueOf",
            "(Z)Loracle/rules/rl/engine/shrt/BooleanValue;");

        ExTblEntry exTblEntry = methodCtx.getExTblEntry();
        mv.visitLabel(exTblEntry.end);
        mv.visitInsn(ARETURN);

        // The caught exception is on the stack when the handler starts. It and ctx are passed to
        // userException, and the RLException it returns is thrown.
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
        Value val = ce.getTests();
        if(val instanceof FuncallValue) {
            FuncallValue fcv = (FuncallValue) val;
            Funcall funcall = fcv.funcallValue(nreCtx);
            new HashMap<>();
            // Bindings are generated before the test expression so that bound values already have
            // local slots when the tests read them.
            generateBindings(funcall, nreCtx, cgCtx, methodCtx);
            StmtCtx stmtCtx = new StmtCtx();
            stmtCtx.currentBlock = methodCtx.getBlock();
        
            generate((FuncallValue) val, nreCtx, cgCtx, methodCtx, stmtCtx, null);
        } else {
            throw new RuntimeException("HMMM: tests is a " + val.getClass());
        }
    }
}
