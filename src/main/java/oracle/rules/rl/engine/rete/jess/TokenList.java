package oracle.rules.rl.engine.rete.jess;

/**
 * A read-only indexed list of Tokens.
 */
interface TokenList
{
    int size();

    /**
     * The index runs from 0 to size() - 1.
     */
    Token get(int index);
}
