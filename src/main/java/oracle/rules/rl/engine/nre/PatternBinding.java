/*
 * Value for the whole fact a pattern matched at one position of the current fact tuple. It is
 * resolved at run time by reading that position from the NRECtx's tuple. Equality and hashing use
 * only the type name and the index.
 */
package oracle.rules.rl.engine.nre;

import oracle.rules.rl.RLObject;
import oracle.rules.rl.engine.shrt.ObjectValue;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

public class PatternBinding extends Value {

  private String factType;
  private int index;
  /**
   * Selects javaType: Java-class patterns load their class by name at run time, and all others
   * report RLObject.
   */
  private boolean isJavaClass;


  PatternBinding(String factType, int index, boolean isJavaClass) {
    this.factType = factType;
    this.index = index;
    this.isJavaClass = isJavaClass;
  }

 
  public String getFactType() {
    return factType;
  }
 

  public int getIndex() {
    return index;
  }



  public Value resolveValue(RTCtx rtCtx) throws RLException {
    // Requires an NRECtx whose fact tuple is set and filled at index.
    NRECtx nreCtx = (NRECtx)rtCtx;
    return new ObjectValue(nreCtx.getFactTuple().getFact(index).getObject());
  }
  
  public int type() {
    return Types.BINDING;
  }

  public Class javaType(RTCtx ctx) throws RLException {
    if (isJavaClass)
      return ctx.getRT().findClass(factType);
    else
      return RLObject.class;
  }

 
  public String toString() {
    return "Binding " + factType + " to tuple index " + index + ".";
  }

  public int hashCode() {
    // The index is shifted left 11 bits, so index 2 adds 4096 to the type name's hash.
    return factType.hashCode() + (index << 11);
  }

 
  /**
   * Equal when index and type name match; isJavaClass is not compared.
   */
  public boolean equals(Value other) {
    if (!(other instanceof PatternBinding)) {
      return false;
    } 
    else {
      PatternBinding that = (PatternBinding)other;
      return (this.index == that.index && this.factType.equals(that.factType));
    }
  }
}
