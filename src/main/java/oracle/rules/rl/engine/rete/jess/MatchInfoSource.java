/*
 * One callback deciding whether a change at an index is relevant.
 */
package oracle.rules.rl.engine.rete.jess;

interface MatchInfoSource
{
  boolean isRelevantChange(int indexChanged, Token logicalToken, Context callingContext);
}
