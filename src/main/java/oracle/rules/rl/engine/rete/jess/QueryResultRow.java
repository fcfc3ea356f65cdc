package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;

/**
 * One result of a query: a token matching the query's left-hand side.
 */
class QueryResultRow implements Serializable
{
    /**
     * One entry for each position of the query's conditional elements.
     */
    private Token m_token;

    QueryResultRow(Token token)
    {
        m_token = token;
    }

    public Token getToken()
    {
        return m_token;
    }
}
