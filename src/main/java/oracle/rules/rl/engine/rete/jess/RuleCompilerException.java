package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.exceptions.EngineException;

/**
 * Subclass of EngineException that is thrown by the rule language compiler.
 *
 */
public class RuleCompilerException extends EngineException
{
  public RuleCompilerException(String msg)
  {
    super(msg, null, null, null, 0, 0);
  }
}
