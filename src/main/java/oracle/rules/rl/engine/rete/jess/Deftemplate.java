package oracle.rules.rl.engine.rete.jess;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

/**
 * The shape of a kind of fact: a name ("ruleset::base name"), an ordered list of named slots with
 * default values, and an optional parent. A template made from a parent starts with the parent's
 * slots at the same indices, so a pattern on the parent can test facts of the child; facts of a
 * child template match patterns on its ancestors. A few special templates are shared by all
 * engines: the initial fact, the clear fact, the null fact that negated and test conditional
 * elements put in tokens, the root parent of all fact class templates, the test template and the
 * template of accumulate results.
 */
public class Deftemplate implements Serializable
{
    /**
     * This map must be declared before the special templates below: static initializers run in
     * textual order, and special() puts into it.
     */
    private static final Map<String, Deftemplate> s_special = new HashMap<String, Deftemplate>();
    private static final Deftemplate s_root = special("__fact");
    private static final Deftemplate s_initial = special("initial-fact");
    private static final Deftemplate s_clear = special("__clear");
    private static final Deftemplate s_null = special("__not_or_test_CE");
    private static final Deftemplate s_test = special("__test");
    private static final Deftemplate s_accum = special("__accumulate");

    static {
        // The test template is the only special one with a slot, "__data", defaulting to NULL. The
        // lists are filled directly because the template is already frozen and addSlot would
        // refuse.
        s_test.m_slotNames.add("__data");
        s_test.m_defaults.add(Funcall.NULL);
    }

    private String m_name;
    private Deftemplate m_parent;
    private List<String> m_slotNames = new ArrayList<String>();
    private List<Value> m_defaults = new ArrayList<Value>();
    private BitSet m_referenced = new BitSet();
    private List<Deftemplate> m_children = new ArrayList<Deftemplate>();
    private boolean m_frozen;
    private boolean m_autoDefclass;
    private boolean m_special;

    private static Deftemplate special(String name)
    {
        Deftemplate t = new Deftemplate(name);
        t.m_special = true;
        // Special templates are frozen from the start, so addSlot never changes the shared
        // instances.
        t.m_frozen = true;
        s_special.put(name, t);
        return t;
    }

    private Deftemplate(String name)
    {
        m_name = name;
    }

    /**
     * Creates a template that starts with the slots of its parent (which may be null). A template
     * derived from a non-special parent is registered with it, so slots referenced on the parent
     * are referenced on the child too.
     */
    public Deftemplate(String name, String docstring, Deftemplate parent, Rete engine)
        throws RLException
    {
        if (name == null)
            throw new RuleCompilerException("Deftemplate: null name");
        m_name = name;
        m_parent = parent;
        if (parent != null) {
            // The parent's slots come first, at the same indices, so a pattern on the parent reads
            // the right slot of a child's fact.
            m_slotNames.addAll(parent.m_slotNames);
            m_defaults.addAll(parent.m_defaults);
            m_referenced.or(parent.m_referenced);
            // Children of a special parent are not tracked, so the shared templates do not gather
            // children from every engine; setSlotReferenced on a special template reaches no
            // child.
            if (!parent.m_special)
                parent.m_children.add(this);
        }
    }

    /**
     * Adds a slot, or replaces the default of an existing slot of that name. All slots hold a
     * single value of any type (see getSlotType), so the type is not kept.
     */
    public void addSlot(String name, Value defaultValue, String type) throws RLException
    {
        if (m_frozen)
            throw new RuleCompilerException("Deftemplate " + m_name + " is frozen, cannot add slot " + name);
        // An existing slot keeps its index and only its default changes, so facts and patterns
        // made earlier keep their slot positions.
        int i = m_slotNames.indexOf(name);
        if (i < 0) {
            m_slotNames.add(name);
            m_defaults.add(defaultValue);
        } else {
            m_defaults.set(i, defaultValue);
        }
    }

    /**
     * Appends the slots of another template of the same name that this one lacks; used when a
     * class is fact-classed again.
     */
    void mergeSlots(Deftemplate other)
    {
        for (int i = 0; i < other.m_slotNames.size(); i++) {
            // Missing slots are appended, so existing indices do not move: slots [a, b] merged
            // with [a, c] give [a, b, c], with c taking the other template's default.
            if (!m_slotNames.contains(other.m_slotNames.get(i))) {
                m_slotNames.add(other.m_slotNames.get(i));
                m_defaults.add(other.m_defaults.get(i));
            }
        }
        // The auto-defclass flag is taken from the newer template. The merge ignores the frozen
        // flag.
        m_autoDefclass = other.m_autoDefclass;
    }

    /**
     * Registers the special templates in the engine's main module.
     */
    public static void addStandardTemplates(Rete engine) throws RLException
    {
        Defmodule main = engine.findModule("main");
        for (Deftemplate t : new Deftemplate[] { s_root, s_initial, s_clear, s_null, s_test, s_accum })
            main.addDeftemplate(t, engine);
    }

    /**
     * After freezing no slot can be added.
     */
    public void freeze(Rete engine)
    {
        m_frozen = true;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * The name without its ruleset qualifier.
     */
    public String getBaseName()
    {
        int i = m_name.indexOf("::");
        // "rs::Order" gives "Order"; a name without "::" is returned whole.
        return i < 0 ? m_name : m_name.substring(i + 2);
    }

    /**
     * The ruleset (module) qualifier of the name; special templates belong to "main".
     */
    public String getRuleset()
    {
        int i = m_name.indexOf("::");
        // "rs::Order" gives "rs".
        return i < 0 ? "main" : m_name.substring(0, i);
    }

    public Deftemplate getParent()
    {
        return m_parent;
    }

    /**
     * True if this template is the given one or derives from it.
     */
    boolean isA(Deftemplate t)
    {
        // The parent chain is walked with identity comparison, so a template of the same name that
        // is a different instance does not count.
        for (Deftemplate d = this; d != null; d = d.m_parent) {
            if (d == t)
                return true;
        }
        return false;
    }

    public int getNSlots()
    {
        return m_slotNames.size();
    }

    public int getSlotIndex(String name)
    {
        return m_slotNames.indexOf(name);
    }

    public String getSlotName(int index)
    {
        return m_slotNames.get(index);
    }

    public Value getSlotDefault(int index)
    {
        return m_defaults.get(index);
    }

    /**
     * All slots hold a single value.
     */
    public int getSlotType(int index)
    {
        return Types.SLOT;
    }

    public boolean isSlotReferenced(int index)
    {
        return m_referenced.get(index);
    }

    /**
     * Marks a slot as referenced by some pattern, here and in all derived templates; facts over
     * objects only read referenced slots from their object.
     */
    public void setSlotReferenced(int index)
    {
        m_referenced.set(index);
        // The call recurses, so grandchildren get the mark too.
        for (Deftemplate child : m_children)
            child.setSlotReferenced(index);
    }

    public boolean isAutoDefclass()
    {
        return m_autoDefclass;
    }

    public void setAutoDefclass(boolean auto)
    {
        m_autoDefclass = auto;
    }

    private static String unqualified(String name)
    {
        // Only the "main::" prefix is stripped: "main::__fact" is special, while "rs::__fact" is
        // not.
        return name.startsWith("main::") ? name.substring(6) : name;
    }

    public static boolean isSpecialName(String name)
    {
        return s_special.containsKey(unqualified(name));
    }

    public static Deftemplate getSpecialTemplate(String name)
    {
        return s_special.get(unqualified(name));
    }

    public static Deftemplate getRootTemplate()
    {
        return s_root;
    }

    public static Deftemplate getInitialTemplate()
    {
        return s_initial;
    }

    public static Deftemplate getClearTemplate()
    {
        return s_clear;
    }

    public static Deftemplate getNullTemplate()
    {
        return s_null;
    }

    public static Deftemplate getTestTemplate()
    {
        return s_test;
    }

    public static Deftemplate getAccumTemplate()
    {
        return s_accum;
    }

    boolean isSpecial()
    {
        return m_special;
    }

    /**
     * A deserialized special template is replaced by the shared instance, so that facts and
     * patterns keep comparing templates by identity.
     */
    private Object readResolve() throws ObjectStreamException
    {
        // The shared instance is found by name; a non-special template is kept as read.
        return m_special ? s_special.get(m_name) : this;
    }

    public String toString()
    {
        return "[Deftemplate: " + m_name + "]";
    }
}
