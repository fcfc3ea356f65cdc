package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.rules.rl.exceptions.RLException;

/**
 * A module of the engine, one per RL ruleset; it holds the deftemplates named in it. The default
 * module is "main".
 */
public class Defmodule implements Serializable
{
    private String m_name;
    private String m_docstring;
    private Map<String, Deftemplate> m_deftemplates = new LinkedHashMap<String, Deftemplate>();

    public Defmodule()
    {
        this("main", "The default ruleset");
    }

    public Defmodule(String name, String docstring)
    {
        m_name = name;
        m_docstring = docstring;
    }

    public String getName()
    {
        return m_name;
    }

    String getDocstring()
    {
        return m_docstring;
    }

    /**
     * Registers a template under its full name and returns the registered one. If a different
     * template of that name is already registered, it is kept and gets the new template's extra
     * slots appended.
     */
    public synchronized Deftemplate addDeftemplate(Deftemplate deft, Rete engine) throws RLException
    {
        // Templates are keyed by their full "ruleset::base name", so equal base names in different
        // modules do not collide.
        Deftemplate existing = m_deftemplates.get(deft.getName());
        if (existing == null) {
            m_deftemplates.put(deft.getName(), deft);
            return deft;
        }
        // Registering the same instance again changes nothing. A different instance of that name
        // never replaces the registered one, so every caller ends up holding the one registered
        // template.
        if (existing != deft)
            existing.mergeSlots(deft);
        return existing;
    }

    public synchronized Deftemplate getDeftemplate(String name)
    {
        return m_deftemplates.get(name);
    }

    public String toString()
    {
        return "[Defmodule: " + m_name + "]";
    }
}
