/*
 * Value for one property of an RL-class fact at a tuple position. The class, property and type are
 * looked up once at construction through the engine's session. Each resolve reads the property
 * from the fact at that position of the current tuple and converts it by that type.
 */
package oracle.rules.rl.engine.nre;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.RLProperty;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

public class RLFactPropertyBinding extends Value {

  private int index;
  private RLClass rlc;
  private String propertyName;
  private RLProperty rlp;
  private Class pt;

  /**
   * The lookups run once here, so any failure surfaces at construction rather than at resolve
   * time.
   */
  RLFactPropertyBinding(int index, String rlClassName, String propertyName, NRE nre) throws RLException {
    this.index = index;
    rlc = RLClass.forName(rlClassName, nre.getRLSession());
    this.propertyName = propertyName;
    rlp = rlc.getProperty(propertyName);
    pt = rlp.getType();
    // A property with no declared type is treated as RLObject.
    if (pt == null) {
      pt = RLObject.class;
    }
  }

 
  int getIndex() {
    return index;
  }

 
  String getPropertyName() {
    return propertyName;
  }



  Class getPropertyType() {
    return pt;
  }

  public Class javaType(RTCtx ctx) throws RLException {
    return pt;
  }


  public Value resolveValue(RTCtx ctx) throws RLException {
    NRECtx nreCtx = (NRECtx)ctx;
    RLObject obj = (RLObject)nreCtx.getFactTuple().getFact(index).getObject();
    // Conversion uses pt, so an untyped property comes back as an RLObject-typed value.
    return Types.objectToValue(pt, rlp.get(obj));
  }

  
  public int type() {
    return Types.BINDING;
  }


  public String toString() {
    return "Binding " + rlc.getName() + " to tuple index " + index + " property " + rlp.getName() + ".";
  }

  
  public int hashCode() {
    // The index is shifted 11 bits as in PatternBinding, so the same property at different
    // positions hashes differently.
    return rlc.hashCode() + propertyName.hashCode() + (index << 11);
  }

  
  public boolean equals(Value other) {
    if (!(other instanceof RLFactPropertyBinding)) {
      return false;
    } 
    else {
      RLFactPropertyBinding that = (RLFactPropertyBinding)other;
      // The RLClass is compared by identity, so two bindings are equal only if they hold the same
      // class object.
      return (this.index == that.index && this.rlc == that.rlc && this.propertyName.equals(that.propertyName));
    }
  }
}
