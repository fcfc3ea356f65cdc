/*
 * Local variable bound to a whole pattern. The pattern is attached after construction, and
 * NRExprCtx resolves the variable to that pattern's binding.
 */
package oracle.rules.rl.engine.nre;

import oracle.rules.rl.engine.LocalVariable;
import oracle.rules.rl.xml.TypeType;

class PatternVariable extends LocalVariable {

  private RLPattern pattern;

  public PatternVariable(String name, TypeType type) {
    super(name, type);
  }

  /**
   * getPattern returns null until this is called.
   */
  void setPattern(RLPattern pattern) {
    this.pattern = pattern;
  }

  RLPattern getPattern() {
    return pattern;
  }
}
