/*
 * Turns a resolved symbol into the runtime Value for an expression in this engine. Slot, pattern
 * and aggregate-result symbols flag the context as depending on matched facts. exprValue then
 * picks the value by a fixed precedence. A slot variable used inside the LHS resolves to its
 * slot's binding, and outside the LHS it resolves to a nullable variable looked up by name.
 */
package oracle.rules.rl.engine.nre;

import oracle.rules.rl.common.VariableSymbol;
import oracle.rules.rl.engine.ExprCtx;
import oracle.rules.rl.engine.shrt.FuncallValue;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.Variable;
import oracle.rules.rl.exceptions.RLException;

public class NRExprCtx extends ExprCtx {

  /**
   * Set by setSymbol for pattern-related symbols or by setReferencesPattern. Nothing here clears
   * it, so once set it stays true for this context.
   */
  private boolean referencesPattern;
  private RLPattern.Slot slot;
  private SlotVariableRef slotRef;


  NRExprCtx(RT rt) {
    super(rt);
  }

  public void setSymbol(VariableSymbol sym) {
    super.setSymbol(sym);
    if (sym instanceof SlotVariable || sym instanceof PatternVariable || sym instanceof AggregateResultVariable) {
      referencesPattern = true;
    }
  }

  void setReferencesPattern() {
    referencesPattern = true;
  }
  
  boolean referencesPattern() {
    return referencesPattern;
  }
  
  void setSlot(RLPattern.Slot slot) {
    this.slot = slot;
  }

  void setSlotVariableRef(SlotVariableRef slotRef) {
    this.slotRef = slotRef;
  }
  
  SlotVariableRef getSlotVariableRef() {
    return slotRef;
  }

  /**
   * Checks run in order: literal, explicitly set slot, symbol kinds, jessVar, then call, and the
   * first that applies wins. A literal therefore beats any symbol, and null comes back when none
   * is set.
   */
  public Value exprValue() throws RLException {
    if (literalType != null)
      return literalValue();

    if (slot != null)
      return slot.getBinding();

    if (symbol instanceof SlotVariable) {
      SlotVariable slotVariable = (SlotVariable)symbol;
      
      // A null slotRef falls through to the slot's binding, the same as a reference made inside
      // the LHS.
      if (slotRef != null && !slotRef.inLHS()) {
        // Outside the LHS the variable is referenced by name and is nullable
        return new Variable(slotVariable.getName(), varJavaType, true);
      } else {
        return ((SlotVariable)symbol).getSlot().getBinding();
      }      
    }
    
    if (symbol instanceof PatternVariable)
      return ((PatternVariable)symbol).getPattern().getPatternBinding();

    if (symbol instanceof AggregateResultVariable) {
      AggregateResultVariable var = (AggregateResultVariable)symbol;
      return new AggregateResultBinding(var.getIndex(), var.javaType());
    }

    if (jessVar != null)
      return new Variable(jessVar, varJavaType);

    if (call != null)
      return new FuncallValue(call, callJavaType);

    return null;
  }
}
