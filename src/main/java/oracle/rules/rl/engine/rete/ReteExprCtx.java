/*
 * Expression context for Rete compilation that adds one slot reference, written by setSlot and
 * read by getSlot, to the base ExprCtx state.
 */
package oracle.rules.rl.engine.rete;

import oracle.rules.rl.engine.ExprCtx;
import oracle.rules.rl.engine.shrt.RT;

/**
 * Compiled state for when conditions.
 */
public class ReteExprCtx extends ExprCtx {
    
    
    RLPattern.Slot slot;
    
    public ReteExprCtx(RT rt) {
        super(rt);
    }
    
    RLPattern.Slot getSlot() {
        return slot;
    }
    
    void setSlot(RLPattern.Slot s) {
        this.slot = s;
    }
}
