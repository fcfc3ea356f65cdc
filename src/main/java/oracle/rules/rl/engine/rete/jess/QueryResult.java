package oracle.rules.rl.engine.rete.jess;

import java.util.Iterator;

/**
 * The results of a query run: an iterator over its QueryResultRows and the context it ran in.
 */
public class QueryResult
{
    /**
     * Iterates QueryResultRows; there are no accessors for these fields.
     */
    private Iterator m_rows;
    private Context m_context;

    public QueryResult(Iterator rows, Context context)
    {
        m_rows = rows;
        m_context = context;
    }
}
