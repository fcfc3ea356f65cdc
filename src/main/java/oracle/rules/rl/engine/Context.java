package oracle.rules.rl.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.FunctionSymbol;
import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.common.VariableSymbol;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.exceptions.RLStackTraceElement;

/**
 * Compile-time state shared across one analysis: scopes, error position context, generated names
 * and the rulegroup stack.
 */
public abstract class Context {

    /**
     * Prefixes for generated names; LHS and RHS names use separate counters, so they never clash
     * with each other.
     */
    private static final String jessVarBase = "_gjvn_";
    private static final String jessLHSVarBase = "_lhsjvn_";

    /**
     * Lexical scopes kept as a stack of frames. A lookup walks parent links, so inner frames hide
     * outer ones.
     */
    public static class LocalSymbols {
        
        /**
         * boundedStart marks the frame that opened the current bounded group, and popBoundedFrames
         * removes that whole group together.
         */
        static class Frame {
            private HashMap table = new HashMap();
            private Frame parent;
            private Frame boundedStart;
                        
            void setBoundedStart(Frame start) {
                boundedStart = start;
            }
            
            Frame getBoundedStart() {
                return boundedStart;
            }
            
            void setParent(Frame parent) {
                this.parent = parent;  
            }
            
            Frame getParent() {
                return parent;
            }
            
            void addLocalSym(String varName, VariableSymbol var) {
                table.put(varName, var);
            }
            
            VariableSymbol lookupLocalSym(String varName) {
                return (VariableSymbol)table.get(varName);
            }
        }
        
        Stack frames = new Stack();
        
        /**
         * The first frame has no parent and a null boundedStart. A bounded frame starts its own
         * group; an unbounded one joins its parent's group.
         */
        public void pushFrame(boolean isBounded) {
            Frame frame;
            //the first frame on the stack
            if(frames.empty()) {
                frame = new Frame();
            }
            else {
                Frame currentTopFrame = (Frame)frames.peek();
                frame = new Frame();
                
                if(isBounded) {
                    frame.setBoundedStart(frame);
                }
                else {
                    // inherit the bounded start from the previous context
                    frame.setBoundedStart(currentTopFrame.getBoundedStart());
                }
                
                frame.setParent(currentTopFrame);
            }
            frames.push(frame);
        }
        
        /**
         * Pops the top frame and then every frame below it that shares its bounded start. If the
         * top frame is the first frame, only that one is popped.
         */
        public void popBoundedFrames() {
            if(frames.empty()) {
                return;
            }
            int boundedFramesPopped = 1;
            Frame top = (Frame) frames.peek();
            Frame onlyOneFrame = top.getBoundedStart();
            
            // Links are cleared before popping so the removed frames keep no references to the
            // rest of the stack.
            top.setParent(null);
            top.setBoundedStart(null);
            frames.pop();
            
            if(onlyOneFrame == null) {
                //bounded start is null only for the very
                //first frame on the stack
                return;
            }
            
            //keep popping frames that share the same bounded start
            while(!frames.empty()) {
                top = (Frame)frames.peek();
                //all the boundedframes have been popped
                if(top.getBoundedStart() != onlyOneFrame) {                    
                    break;
                }

                top.setParent(null);
                top.setBoundedStart(null);
                frames.pop();                
            }
            
        }
        
        /**
         * Declares a name in the top frame only when no visible frame has it yet; returns false
         * for a duplicate or a shadowing name. The stack must not be empty.
         */
        public boolean addVariable(String varName, VariableSymbol var) {
            //if the variable is not found in the cxt;
            if(getVariable(varName) == null) {
                Frame top = (Frame)frames.peek();
                top.addLocalSym(varName, var);
                return true;
            }
            return false;
        }        
        
        /**
         * Returns null when the stack is empty or no frame in the chain defines the name.
         */
        public VariableSymbol getVariable(String varName) {
            
            if(frames.empty()) {
                return null;
            }
            
            VariableSymbol var = null;
            Frame top = (Frame)frames.peek();            
            while(top != null) {                
                var = top.lookupLocalSym(varName);  
                if(var != null) {
                    break;
                }
                top = top.getParent();
            }  
            return var;
        }
        
        public void popAllFrames() {
            while(!frames.empty()) {
                Frame top = (Frame) frames.peek();
                top.setParent(null);
                top.setBoundedStart(null);
                frames.pop();
            }
        }
        
        public int frameStackDepth() {
            return frames.size();
        }
    }

    /**
     * Replaced, never changed in place, whenever the source position moves.
     */
    ExceptionFactory xf; // error tracing/message generation
    Stack extraContext = new Stack(); // Context for error messages
    /**
     * When above zero, stack trace lines are reported relative to this line.
     */
    int referencePtLine; // line number allows offset'ing of Rlstacktraceelem
    /**
     * Consecutive funcalls with equal positions and context share one element.
     */
    private RLStackTraceElement prevElement; // avoid creating duplicates for
    // multiple rootcause's
    private boolean disableRLStackTrace; // when analyzing a ruleset

    // symbols
    private Symbols engineSymbols;
    private Symbols analyzerSymbols;
    private LocalSymbols locals = new LocalSymbols();

    // name generation
    private boolean inLHS = false; // controls expression analysis for LHS vs
    // RHS
    private int logicalCount;
    private int varNum;
    private int lhsVarNum;

    private ArrayList<RLRulegroup> rulegroupStack = new ArrayList<RLRulegroup>();

    public Context(ExceptionFactory sf, Symbols engineSymbols,
                   Symbols analyzerSymbols, boolean disableRLStackTrace) {
        this.engineSymbols = engineSymbols;
        this.analyzerSymbols = analyzerSymbols;
        this.xf = sf;
        this.disableRLStackTrace = disableRLStackTrace;
    }

    public boolean isLHS() {
        return inLHS;
    }

    /**
     * Resets the LHS name counter on every call, so a second pass over a pattern produces the same
     * names again.
     */
    public void setLHS(boolean inLHS) {
        this.inLHS = inLHS;         
        //reset the lhsVarNum when we enter the LHS scope;
        //2nd pass of the pattern uses the same variable name
        //to denote the same variable
        lhsVarNum = 0;
    }

    public ExceptionFactory getExceptionFactory() {
        return xf;
    }

    public void setLineAndColumn(int line, int column) {
        // A new factory is built only when the position really changes.
        if ((line != xf.getLine()) || (column != xf.getColumn())) {
            xf = new ExceptionFactory(xf, line, column);
        }
    }

    public void setSource(String source) {
        xf = new ExceptionFactory(xf, source, xf.getLine(), xf.getColumn());
    }

    public int getReferencePtLine() {
        return referencePtLine;
    }

    public void setReferencePtLine(int referencePtLine) {
        this.referencePtLine = referencePtLine;
    }

    public boolean isExtraContextEmpty() {
        return extraContext.isEmpty();
    }

    /**
     * Names are interned, which keeps context entries comparable with equal strings.
     */
    public void pushExtraContext(String name) {
        extraContext.push(name.intern());
    }

    public String peekExtraContext() {
        return (String)extraContext.peek();
    }

    public void popExtraContext() {
        extraContext.pop();
    }

    /**
     * Called at the top level once an error has been handled; it also clears the reference line.
     */
    public void clearExtraContext() {
        extraContext.clear();
        referencePtLine = 0;
    }

    public Funcall createFuncall(String name, RT rt)
        throws RLException {
        Funcall funcall = new Funcall(name, rt);
        populateRLStackTraceElement(funcall);
        return funcall;
    }

    // To generate a good RLStackTrace we need context from the AST throughout
    // compilation of an ASTNode.
    // Note: Don't remove the context from the stack as you exit an ASTNode as
    // an error may be thrown
    // from an enclosed structure.
    // Only clear the context at the top-level once the error is caught.
    public void populateRLStackTraceElement(Funcall funcall) {
        if (! disableRLStackTrace) {
            int relativeOffset = 0;
            //the offset is only computed when a reference point line is set
            if(referencePtLine > 0) {
                //relative offset allows RLStackTrace to be further adjusted
                //to reflect Rulesession line #s
                //referencePtLine is set prior to analyzing the conditions of a rule
                //and subsequently needs to be reset
                relativeOffset = xf.getLine() - referencePtLine;
            }
            // populate RLStackTraceElement for SHRT instruction
            String[] ctxs = (String[]) extraContext
                .toArray(new String[extraContext.size()]);

            RLStackTraceElement rle = new RLStackTraceElement(null, xf
                .getLine(), xf.getColumn(), ctxs, relativeOffset);
            // no need to keep multiple duplicate elements
            if (prevElement != null && prevElement.equals(rle)) {
                rle = prevElement;
            }
            else {
                prevElement = rle;
            }
            funcall.setRLStackTraceElement(rle);
        }
    }

    public void setLogicalCount(int logicalCount) {
        this.logicalCount = logicalCount;
    }

    public int getLogicalCount() {
        return logicalCount;
    }

    // separate counters are kept for lhs and rhs variable names
    public final String generateLHSVarName() {
        // Post-increment: the first names generated are _lhsjvn_0 and then _lhsjvn_1.
        return jessLHSVarBase + lhsVarNum++;
    }

    public final String generateVarName() {
        return jessVarBase + varNum++;
    }

    // rule group stuff
    public boolean isRulegroupStackEmpty() {
        return rulegroupStack.size() == 0;
    }

    /**
     * Unlike peekRulegroupStack, this returns null on an empty stack instead of throwing.
     */
    public RLRulegroup currentRulegroup() {
        if (rulegroupStack.size() == 0) {
            return null;
        }
        return rulegroupStack.get(rulegroupStack.size() - 1);
    }

    public RLRulegroup peekRulegroupStack() {
        // Throws IndexOutOfBoundsException when the stack is empty.
        return rulegroupStack.get(rulegroupStack.size() - 1);
    }

    public void pushRulegroupStack(RLRulegroup rulegroup) {
        rulegroupStack.add(rulegroup);
    }

    /**
     * Throws on an empty stack, so pushes and pops must stay paired.
     */
    public RLRulegroup popRulegroupStack() {
        return rulegroupStack.remove(rulegroupStack.size() - 1);
    }

    public boolean isNestedModify() {
        return inNestedModify;
    }

    public void setNestedModify(boolean value) {
        inNestedModify = value;
    }

    public void addNestedModifyTarget(Value target) {
        nestedModifyTargets.add(target);
    }

    public List<Value> getNestedModifyTargets() {
        return nestedModifyTargets;
    }

    public Symbols getAnalyzerSymbols() {
        return analyzerSymbols;
    }

    // symbols
    public ClassSymbol lookupClass(String name)
        throws RLException {
        // Engine symbols are checked first, so they hide analyzer symbols with the same name.
        ClassSymbol c = engineSymbols.getClass(name);
        if (c == null) {
            // className could be .java.lang symbol
            c = analyzerSymbols.getClass(name);
            if (c == null) {
                throw xf.createEngineException("Undefined class " + name);
            }
        }
        return c;
    }

    /**
     * Dotted names skip the local scopes entirely. The search order is locals, then engine
     * symbols, then analyzer symbols, and the result is null if none has the name.
     */
    public VariableSymbol lookupVariable(String name) {
        VariableSymbol v = null;
        // if there is a '.' in the name, don't look in locals and go directly
        // to engine and analyzer packages
        if (!name.contains(".")) {
            v = locals.getVariable(name);
            // if not found in local scope then look for defclass-defined global
            // var or java.lang var.
        }
        if (v == null) {
            v = engineSymbols.getVariable(name);
            if (v == null) {
                v = analyzerSymbols.getVariable(name);
            }
        }
        return v;
    }

    /**
     * Returns null rather than throwing when the function is undefined, unlike lookupClass.
     */
    public FunctionSymbol lookupFunction(String name)
        throws RLException {
        FunctionSymbol f = engineSymbols.getFunction(name);
        if (f == null) {
            // function could be .dotNotation
            f = analyzerSymbols.getFunction(name);
        }
        return f;
    }

    public final LocalSymbols getLocalSymbols() {
        return locals;
    }

    boolean inNestedModify;
    
    /**
     * Targets are only added, never cleared here, so callers own any reset between nested
     * modifies.
     */
    List<Value> nestedModifyTargets = new ArrayList<Value>();
}
