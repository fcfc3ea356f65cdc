/*
 * Contract for nodes that record supporting facts and tokens and report logical dependencies.
 */
package oracle.rules.rl.engine.rete.jess;

import java.util.Map;

interface LogicalNode
{
  void dependsOn(Fact support, Token support_token, Rete engine);
  
  int getTokenSize();
  
  Map getLogicalDependencies(Rete engine);
  
  void setMatchInfoSource(MatchInfoSource s);
}
