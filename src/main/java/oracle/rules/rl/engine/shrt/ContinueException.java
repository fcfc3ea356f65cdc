package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.EngineException;

/**
  Used with the Continue command.
  This class is pseudo-immutable.
*/

class ContinueException extends EngineException
{
    /**
     * This class is used as a singleton so there's no need for
     * stack and message data. Subsequently, there's no need to
     * acquire the context or sourceNode. This singleton 
     * object is being used across multiple contexts.
    */


  static ContinueException INSTANCE = new ContinueException();

  /**
   * Line, column and all context fields are empty because the single instance is reused across
   * contexts.
   */
  private ContinueException()
  {
    super("continue encountered",
       null,   /** contextSymbolTable **/
       null, /** sourceNode **/
       null, /**context**/
       0, /**line**/
       0 /**column**/);

  }

}
