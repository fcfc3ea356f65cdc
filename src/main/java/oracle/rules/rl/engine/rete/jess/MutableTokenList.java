/*
 * TokenList that also supports clearing, adding and removing tokens by index.
 */
package oracle.rules.rl.engine.rete.jess;

interface MutableTokenList extends TokenList
{
  void clear();
  
  void add(Token t);
  
  Token remove(int index);
}
