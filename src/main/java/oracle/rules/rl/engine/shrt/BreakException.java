package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.EngineException;

/**
 * Special control flow exception thrown by (break).
 */
public class BreakException extends EngineException
{
  /** Shared instance */
  static final BreakException INSTANCE = new BreakException() ;


  /**
   * Private so that INSTANCE is the only BreakException.
   */
  private BreakException()
  {
    super( "break encountered", null, null, null, 0, 0 ) ;
  }
}
