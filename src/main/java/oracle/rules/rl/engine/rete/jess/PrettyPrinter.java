/*
 * Turns a Defmodule, Defrule, Group, Pattern or IncrementalAccumulate into text in list syntax,
 * recursing through nested conditional elements. Any other object is written with its own
 * toString. The object is stored at construction and rendered afresh on each toString call. The
 * depth argument sets the indentation: each child of a group or accumulate starts a new line one
 * level deeper.
 */
package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.engine.shrt.Funcall;

/**
 * Renders a rule, a module or a conditional element as text in the engine's list syntax, e.g.
 * "(defrule main::r (main::Foo (OBJECT ?f)) =&gt; (println ?f))".
 */
public class PrettyPrinter
{
    private Object m_object;

    public PrettyPrinter(Object o)
    {
        m_object = o;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        print(m_object, sb, 0);
        return sb.toString();
    }

    /**
     * Starts a new line and then indents two spaces per level, so depth 2 gives a newline followed
     * by four spaces.
     */
    private static void indent(StringBuilder sb, int depth)
    {
        sb.append('\n');
        for (int i = 0; i < depth; i++)
            sb.append("  ");
    }

    private static void print(Object o, StringBuilder sb, int depth)
    {
        if (o instanceof Defmodule) {
            Defmodule m = (Defmodule) o;
            sb.append("(defmodule ").append(m.getName());
            // The docstring is quoted only when it is non-null and non-empty.
            if (m.getDocstring() != null && m.getDocstring().length() > 0)
                sb.append(" \"").append(m.getDocstring()).append('"');
            sb.append(')');
        } else if (o instanceof Defrule) {
            Defrule r = (Defrule) o;
            sb.append("(defrule ").append(r.getName());
            if (r.getDocstring() != null && r.getDocstring().length() > 0)
                sb.append(" \"").append(r.getDocstring()).append('"');
            indent(sb, 1);
            // The declare form is always written with the salience, followed by the auto-focus and
            // no-loop flags only when they are set.
            sb.append("(declare (salience ").append(r.getSalience(null)).append(")");
            if (r.getAutoFocus())
                sb.append(" (auto-focus TRUE)");
            if (r.isNoLoop())
                sb.append(" (no-loop TRUE)");
            sb.append(')');
            // A rule without a left-hand side prints just the declare form, "=>" and its actions.
            if (r.getLHS() != null) {
                for (ConditionalElementX ce : r.getLHS().getConditionalElements()) {
                    indent(sb, 1);
                    // Top-level conditional elements sit at depth 1, so a group's children indent
                    // to depth 2.
                    print(ce, sb, 1);
                }
            }
            indent(sb, 1);
            sb.append("=>");
            for (Funcall f : r.getActions()) {
                indent(sb, 1);
                sb.append(f.toStringWithParens());
            }
            sb.append(')');
        } else if (o instanceof Group) {
            Group g = (Group) o;
            sb.append('(').append(g.getName());
            for (ConditionalElementX ce : g.getConditionalElements()) {
                indent(sb, depth + 1);
                print(ce, sb, depth + 1);
            }
            sb.append(')');
        } else if (o instanceof Pattern) {
            Pattern p = (Pattern) o;
            // A test conditional element is headed "test" instead of its template name. Its tests
            // follow on the same line, separated by spaces.
            sb.append('(').append(p.isTestCE() ? "test" : p.getDeftemplate().getName());
            for (Test1 t : p.getTests())
                sb.append(' ').append(t);
            sb.append(')');
        } else if (o instanceof IncrementalAccumulate) {
            IncrementalAccumulate a = (IncrementalAccumulate) o;
            sb.append("(accumulate ").append(a.getBoundName()).append(' ');
            // A missing aggregator prints as "?" and a missing argument as "nil".
            sb.append(a.getAggregator() == null ? "?" : a.getAggregator().getName()).append(' ');
            sb.append(a.getArgument() == null ? "nil" : a.getArgument().toStringWithParens());
            if (a.getGroup() != null) {
                indent(sb, depth + 1);
                print(a.getGroup(), sb, depth + 1);
            }
            sb.append(')');
        } else {
            // Fallback for other values; a null object appends "null".
            sb.append(o);
        }
    }
}
