package oracle.rules.rl.engine.rete.jess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A query: a left-hand side whose matches are collected as results instead of making
 * activations. It is run by asserting its trigger fact (a fact of the trigger template, whose
 * "__data" slot holds the parameters), reading the results, and retracting the fact. The results
 * are kept per engine, in the rule data's matches, as QueryResultRows.
 */
public class Defquery extends HasLHS
{
    private int m_nVariables;
    private int m_maxBackgroundRules;

    Defquery(String name, String docstring, int nVariables, int maxBackgroundRules)
    {
        super(name, docstring);
        m_nVariables = nVariables;
        m_maxBackgroundRules = maxBackgroundRules;
    }

    HasLHS newAlternative(int i)
    {
        // An alternative is named "name&i" and keeps the variable count and background rule limit
        // of this query.
        return new Defquery(m_name + "&" + i, m_docstring, m_nVariables, m_maxBackgroundRules);
    }

    public int getNVariables()
    {
        return m_nVariables;
    }

    public int getMaxBackgroundRules()
    {
        return m_maxBackgroundRules;
    }

    /**
     * The name of the trigger fact's template.
     */
    public String getQueryTriggerName()
    {
        return getModule() + "::__query-trigger-" + getBaseName();
    }

    void tokenMatched(Token t, Rete engine)
    {
        // Rows are keyed by token, so a token matched again replaces its earlier row.
        getRuleData(engine).m_matches.put(t, new QueryResultRow(t));
    }

    void tokenUnmatched(Token t, Rete engine)
    {
        getRuleData(engine).m_matches.remove(t);
    }

    private List<Object> rows(Rete engine)
    {
        List<Object> rows = new ArrayList<Object>();
        // The results of all alternatives of an "or" are gathered by following the getNext chain
        // from this query.
        for (HasLHS h = this; h != null; h = h.getNext())
            rows.addAll(h.getRuleData(engine).m_matches.values());
        return rows;
    }

    /**
     * The iterator runs over a fresh list, so matches that change while it is in use do not affect
     * it.
     */
    public Iterator getResults(Rete engine)
    {
        return rows(engine).iterator();
    }

    public int countResults(Rete engine)
    {
        return rows(engine).size();
    }

    /**
     * Forgets the results collected so far.
     */
    public void clearResults(Rete engine)
    {
        // Every alternative is cleared too, or the results of other branches would survive.
        for (HasLHS h = this; h != null; h = h.getNext())
            h.getRuleData(engine).m_matches.clear();
    }
}
