/*
 * A distinct VariableSymbol subtype for local variables; it passes name and type straight to the
 * superclass.
 */
package oracle.rules.rl.engine;

import oracle.rules.rl.common.VariableSymbol;
import oracle.rules.rl.xml.TypeType;

/**
 * Local Variable
 */
public class LocalVariable extends VariableSymbol {
  public LocalVariable(String name, TypeType type) {
    super(name, type);
  }
}
