/*
 * Builds the compile-time form of one fact pattern for the Rete engine. The constructor resolves
 * the type's deftemplate and creates an empty Jess Pattern. Slot objects, created on demand by
 * getSlot, add their tests to that pattern. Each slot name maps to one cached Slot per pattern,
 * numbered in the order it was first requested. getSlot also marks the deftemplate slot as
 * referenced and logs indexes not referenced before into the ReteContext's new-slot-reference map.
 * Slot types come from the RL class when one exists, and otherwise from the registered Java class.
 */
package oracle.rules.rl.engine.rete;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.engine.Context;
import oracle.rules.rl.engine.rete.jess.Deftemplate;
import oracle.rules.rl.engine.rete.jess.Pattern;
import oracle.rules.rl.engine.rete.jess.Rete;
import oracle.rules.rl.engine.rete.jess.Test1;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.FuncallValue;
import oracle.rules.rl.engine.shrt.LoadedClass;
import oracle.rules.rl.engine.shrt.LocalPD;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.Variable;
import oracle.rules.rl.exceptions.RLException;

/**
 * Compilation state for invocation (pattern).
 */

class RLPattern implements Serializable {
    
    /**
     * Receives every test added through this pattern's Slot objects, and is returned by
     * getJessPattern.
     */
    private Pattern pattern;
    
    private String rlTypeName, jessTypeName;
    private Deftemplate jessType;
    
    /**
     * Slots already requested, keyed by RL slot name; insertion order gives each Slot its index.
     */
    private LinkedHashMap<String,Slot> attrSlots;
    
    /** Initialize various internal data structures required for maintaining
     * state information on a per pattern basis.
     */
    RLPattern(String theRLTypeName, Context ctx, Rete rete) throws RLException {
        
        rlTypeName   = theRLTypeName;
        // Deftemplates are looked up under the main module, so a type Dog is found as main::Dog.
        jessTypeName = "main::" + rlTypeName;
        jessType     = rete.findDeftemplate(jessTypeName);
        
        // A type with no deftemplate fails construction with an engine exception, so a built
        // pattern always has a non-null jessType.
        if (jessType == null)
            throw ctx.getExceptionFactory().createEngineException(
                "Could not find deftemplate (" +
                jessTypeName + ") for " + rlTypeName);
        
        pattern   = new Pattern(jessType);
        attrSlots = new LinkedHashMap<String,Slot>();
    }
    
    Pattern getJessPattern() { return pattern; }
    
    /**
     * Obtain reference to slots for a pattern.
     */
    Slot getSlot(String slotName, Context ctx, Rete rete) throws RLException {
        
        ReteContext rCtx = (ReteContext)ctx;

        // A cached Slot is returned as is, so repeated requests for a name share the same index
        // and add tests to the same pattern.
        Slot slot = attrSlots.get(slotName);
        
        if (slot == null) {
            
            // A result of -1 means the deftemplate has no slot of this name.
            int slotIndex = jessType.getSlotIndex(slotName);
            
            if (slotIndex == -1)
                throw rCtx.getExceptionFactory().createEngineException(
                    "Could not find slot '" + slotName +
                    "' in deftemplate "     + jessTypeName);
            
            Class theJavaType = javaTypeOf(slotName, rCtx, rete);
            slot = new Slot(this, slotName, slotIndex, theJavaType);
            
            attrSlots.put(slotName, slot);
            
            // The new slot is the last map entry, so its index is size minus one. The first name
            // requested gets 0 and the next new name gets 1; repeated names keep their index.
            slot.setIndex(attrSlots.size() - 1);
            
            // check if slot has been referenced in the past
            if (!slotName.equals("OBJECT") &&
                !jessType.isSlotReferenced(slotIndex)) {
                
                // Indexes are grouped per deftemplate, in a list created the first time that
                // deftemplate needs one.
                Map m = rCtx.getNewSlotRefMap();
                List<Integer> idxList = (List<Integer>)m.get(jessType);
                if (idxList  == null) {
                    idxList = new ArrayList<Integer>();
                    m.put(jessType,idxList);
                }
                idxList.add(slotIndex);
            }
            
            // This runs after the isSlotReferenced check, so a slot index is logged only on its
            // first reference to this deftemplate. OBJECT is marked but never logged.
            jessType.setSlotReferenced(slotIndex);
        }
        
        return slot;
    }
    
    // Get the Java type of an attribute for usage with reflection.
    private Class javaTypeOf(String slotName, ReteContext rCtx, Rete rete)
        throws RLException {
        
        Class rlType;
        // An RL class, when found, takes precedence over the Java class register.
        RLClass rlClass = rCtx.lookupClass(rlTypeName).getRLClass();
        if (rlClass != null) {
            
            // OBJECT stands for the fact object itself. It is typed as RLClass for RL classes and
            // as the loaded Java class otherwise.
            if (slotName.equals("OBJECT")) {
                rlType = RLClass.class;
            }
            else {
                rlType = rlClass.getProperty(slotName).getType();
                // A property with no type falls back to RLClass.
                if (rlType == null)
                    rlType = RLClass.class;
            }
        }
        else {
            
            LoadedClass loadedClass =
                rete.getClassRegister().getLoadedClass(rlTypeName,rete);
            
            if (slotName.equals("OBJECT"))
                rlType = loadedClass.getJavaClass();
            else {
                LocalPD pd = loadedClass.getPropertyDescriptor(slotName);
                
                if (pd == null)
                    System.err.println( "JTO: Class "+
                        loadedClass.getJavaClass().getName() + ": no prop: "+
                        slotName);
                
                // For Java classes, the slot type is the return type of the property's read
                // method.
                rlType = pd.getReadMethod().getReturnType();
                
            }
            
        }
        
        return rlType;
    }

    /** A slot is an attribute of an RL class of a particular type.  In Jess
     * each slot is represented by an attribute of a deftemplate of a
     * particular type.
     */
    
    public static class Slot implements Serializable {
        
        private String name; // as in RL
        
        private RLPattern pattern;
        
        private int jessSlotIndex;
        
        private Class javaType;
        
        
        ArrayList constraints = new ArrayList();
        
        /**
         * A variable, if given for the slot (e.g., ?x -> Dog(name == ?x)).
         * Not null if present
         */
        private String var;
        
        
        /**
         * Position of this slot within its pattern's attrSlots, set by getSlot.
         */
        private int index;
        
        Slot(RLPattern thePattern, String s, int idx, Class rlType) {
            pattern  = thePattern;
            name     = s;
            jessSlotIndex = idx;
            javaType = rlType;
        }
        
        String getName() { return name; }
        
        RLPattern getPattern() { return pattern; }
        
        Class javaType() { return javaType; }
        
        String getVar() { return var; }
        
        /**
         * Binding a variable also adds a non-negated variable test with token index 0, tying the
         * slot value to that name.
         */
        void setVar(String varName) throws RLException {
            var = varName;
            addVariableConstraint(false, varName, 0);
        }
        
        void setIndex(int i) { index = i; }
        
        int getIndex() { return index; }
        
        /* Methods that add tests to the pattern.
         */
        
        void addLiteralConstraint(boolean negated, Value literal,
            int tokenIndex) throws RLException {
                // Test1 receives the inverse of negated, so passing false yields a test that must
                // hold.
                Test1 test = new Test1(!negated,name,literal,tokenIndex);
                pattern.getJessPattern().addTest(test);
            }
        
        void addPredicateConstraint(boolean negated, FuncallValue funcall,
            int tokenIndex) throws RLException {
                Test1 test = new Test1(!negated,name,funcall,tokenIndex);
                pattern.getJessPattern().addTest(test);
            }
        
        // Used in folding.  Adds a predicate testing that the slot
        // variable equals the value of the expression.
        
        void addReturnValueConstraint(FuncallValue expr,
            int tokenIndex, Context ctx, Rete rete)
            throws RLException {
                
                // Builds an eq call of the variable named by setVar, typed by this slot's Java
                // type, against expr. It then adds the call as a non-negated predicate on this
                // slot.
                Funcall iff = ctx.createFuncall("eq", rete);
                iff.add(new Variable(var, javaType));
                iff.add(expr);
                FuncallValue iffExp = new FuncallValue(iff,Boolean.TYPE);
                
                addPredicateConstraint(false, iffExp, tokenIndex);
            }
        
        
        void addVariableConstraint(boolean negated, String varName,
            int tokenIndex) throws RLException {
                // The variable is typed with this slot's Java type.
                Test1 test = new Test1(!negated,name,new Variable(varName,javaType),tokenIndex);
                pattern.getJessPattern().addTest(test);
            }
        
    }
}
