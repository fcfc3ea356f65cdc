/*
 * Pattern over one fact type. It holds the binding for the whole matched fact and one Slot per
 * referenced attribute. Slots are created on demand and cached by name. Each slot builds a Java or
 * RL property binding once the pattern binding supplies its tuple index.
 */
package oracle.rules.rl.engine.nre;

import java.io.Serializable;
import java.util.HashMap;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.RLProperty;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

class RLPattern implements Serializable {
 
  private String typeName;
  private PatternBinding binding;
  private boolean isJava;
  /**
   * One slot per attribute name. Repeated requests return the same Slot, so variables and bindings
   * attached to it are shared.
   */
  private HashMap<String, Slot> attrSlots;
  
  
  RLPattern(String typeName, boolean isJava) throws RLException {
    this.typeName = typeName;
    this.isJava = isJava;

    this.attrSlots = new HashMap<String, Slot>();
  }
  
  
  String getTypeName() {
    return typeName;
  }


  boolean isJava() {
    return isJava;
  }


  void setPatternBinding(PatternBinding binding) {
    this.binding = binding;
  }


  PatternBinding getPatternBinding() {
    return binding;
  }


  Slot getSlot(String attribute, Context ctx, RT rt) throws RLException {
    Slot slot = attrSlots.get(attribute);
    
    if (slot == null) {
      // The attribute's type is looked up before the slot is created, so an exception here leaves
      // no slot cached.
      javaTypeOf(attribute, ctx, rt);
      slot = new Slot(this, attribute);
      attrSlots.put(attribute, slot);
    }
    
    return slot;
  }


  /**
   * For an RL class, returns the property's declared type, defaulting to RLObject. Otherwise the
   * registered Java class is loaded and the return type of the property's read method is used.
   */
  private Class javaTypeOf(String attribute, Context ctx, RT rt) throws RLException {

    Class result = null;
    RLClass rlClass = ctx.lookupClass(typeName).getRLClass();

    if (rlClass != null) {
      RLProperty prop = rlClass.getProperty(attribute);
      result = prop.getType();
      if (result == null) {
        result = RLObject.class;
      }
    }
    else {
      result = rt.getClassRegister().getLoadedClass(typeName, rt).getPropertyDescriptor(attribute).getReadMethod()
          .getReturnType();
    }

    return result;
  }


  public static class Slot implements Serializable {
    private String var;
    private Value binding;

    private String name;
    private RLPattern pattern;
    

    Slot(RLPattern pattern, String name) {
      this.pattern = pattern;
      this.name = name;
    }


    String getName() {
      return name;
    }

    
    RLPattern getPattern() {
      return pattern;
    }


    String getVar() {
      return var;
    }


    void setVar(String var) throws RLException {
      this.var = var;
    }


    /**
     * The pattern binding must be set first because its index is read here. The binding is built
     * once, and later calls keep the first one.
     */
    void setBinding(Context ctx, NRE nre) throws RLException {
      if (binding == null) {
        String typeName = pattern.getTypeName();
        int index = pattern.getPatternBinding().getIndex();
        if (pattern.isJava()) {
          binding = new JavaFactPropertyBinding(index, typeName, name, nre);
        }
        else {
          binding = new RLFactPropertyBinding(index, typeName, name, nre);
        }
      }

    }

 
    /**
     * Null until setBinding has run.
     */
    Value getBinding() {
      return binding; 
    }

  }
}
