/*
 * One use of a slot variable plus whether that use is in the LHS. NRExprCtx uses this to pick
 * between the slot's binding and a nullable named variable.
 */
package oracle.rules.rl.engine.nre;

class SlotVariableRef {

  private SlotVariable sv;
  private boolean inLHS;


  public SlotVariableRef(SlotVariable sv, boolean inLHS) {
    this.sv = sv;
    this.inLHS = inLHS;
  }

  SlotVariable getVariable() {
    return sv;
  }

  boolean inLHS() {
    return inLHS;
  }
}
