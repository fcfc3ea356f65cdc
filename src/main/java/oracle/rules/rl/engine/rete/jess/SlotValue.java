/*
 * A symbol value built from a name, with the SLOT type code, that never counts as a lexeme.
 */
package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.engine.shrt.SymbolValue;
import oracle.rules.rl.engine.shrt.Types;

/**
 * A slot value.
 */
public class SlotValue extends SymbolValue
{
  public SlotValue(String name)
  {
    super(name);
  }
  
  /** Returns the value type.
   */
  public int type()
  {
    return Types.SLOT;
  }

  public boolean isLexeme(Context ctx)
  {
    return false;
  }
}
