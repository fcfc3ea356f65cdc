package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.engine.shrt.SymbolValue;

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
    return 16384;
  }

  /**
   * A slot value is never treated as a lexeme, even though it extends SymbolValue.
   */
  public boolean isLexeme(Context ctx)
  {
    return false;
  }
}
