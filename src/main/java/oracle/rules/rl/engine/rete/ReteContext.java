package oracle.rules.rl.engine.rete;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.engine.Context;
import oracle.rules.rl.engine.rete.jess.ConditionalElementX;
import oracle.rules.rl.engine.rete.jess.Deftemplate;
import oracle.rules.rl.engine.rete.jess.Group;
import oracle.rules.rl.exceptions.ExceptionFactory;

/**
 * State for compilation messaging operations.
 */
class ReteContext extends Context {

    /**
     * Nested groups such as (not (and ...)) are handled last in, first out. currentGroup and
     * popGroup throw EmptyStackException when no group is open.
     */
    private Stack<Group> groups = new Stack<Group>();

    // Group CE stack management

    /**
       Group constructs can be nested for constructs such as:

         (not (and ...))
         (test (or ...))

       This stack provides push, peek and pop access
       to the nested Groups.
     */

    void pushGroup(Group g) {
        groups.push(g);
    }

    Group currentGroup() {
        return groups.peek();
    }

    Group popGroup() {
        return groups.pop();
    }
    
    int groupCount() {
        return groups.size();
    }

    // Current pattern handling; non-null while folding.
    private RLPattern currentPattern;


    RLPattern getCurrentPattern() {
        return currentPattern;
    }

    void setCurrentPattern(RLPattern p) {
        currentPattern = p;
    }

    // test ce for methods and functions 

    private List<ConditionalElementX> testCEs = new ArrayList<ConditionalElementX>();
    
    List<ConditionalElementX> getTestCEs() {
        return testCEs;
    }

    // state for folding

    boolean folded;

    boolean isFolded() {
        return folded;
    }

    void setFolded(boolean f) {
        folded = f;
    }
    
    boolean folding() {
        // this will be true if in folding mode
        return currentPattern != null; 
    }

    /**
     * Maps each deftemplate to the slot indexes first referenced during this compilation;
     * RLPattern.getSlot fills it.
     */
    private Map<Deftemplate, List<Integer>> newSlotRefs = new HashMap<Deftemplate, List<Integer>>();
     
    Map<Deftemplate, List<Integer>> getNewSlotRefMap() {
        return newSlotRefs;
    }
    
    // Set when the value being folded is an expression.
    private boolean haveExpressionToFold;

    boolean haveExpressionToFold() {
        return haveExpressionToFold;
    }

    void setHaveExpressionToFold(boolean h) {
        haveExpressionToFold = h;
    }

    // The slot being folded.
    
    RLPattern.Slot foldSlot;

    RLPattern.Slot getFoldSlot() {
        return foldSlot;
    }

    void setFoldSlot(RLPattern.Slot s) {
        foldSlot = s;
    }

    // constructor

    ReteContext(
        ExceptionFactory factory, Symbols symbols,
        Symbols tempSymbols, boolean allowUnboundVariables) {
        
        super(factory, symbols, tempSymbols, allowUnboundVariables);
    }
}
