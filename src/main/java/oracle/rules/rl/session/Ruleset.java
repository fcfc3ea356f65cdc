package oracle.rules.rl.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.FunctionSymbol;
import oracle.rules.rl.common.Symbol;
import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.common.VariableSymbol;

/**
 * The symbols that a parsed ruleset defines: its functions, its global variables and its
 * classes (the classes defined in the rule language). The lists are taken when this is made
 * and are sorted by full name.
 */
public class Ruleset implements Serializable {

    private List<FunctionSymbol> functions;
    private List<VariableSymbol> variables;
    private List<ClassSymbol> classes;

    /**
     * Takes the functions, variables and class definitions out of the symbols.
     */
    public Ruleset(Symbols symbols) {
        functions = sorted(symbols.functionIterator());
        variables = sorted(symbols.variableIterator());
        classes = new ArrayList<ClassSymbol>();
        for (ClassSymbol c : sorted(symbols.classIterator())) {
            // Only symbols with a class definition are kept, which leaves out Java classes;
            // FactPackage includes those.
            if (c.getClassDef() != null) {
                classes.add(c);
            }
        }
    }

    /**
     * Returns the functions, each with its signatures.
     */
    public List<FunctionSymbol> getFunctions() {
        // The lists are returned without copying, so callers share them with this object.
        return functions;
    }

    /**
     * Returns the global variables.
     */
    public List<VariableSymbol> getVariables() {
        return variables;
    }

    /**
     * Returns the classes defined in the rule language.
     */
    public List<ClassSymbol> getClasses() {
        return classes;
    }

    /**
     * Copies the iterated symbols into a list sorted by full name.
     */
    static <T extends Symbol> List<T> sorted(Iterator<T> it) {
        // Drains the iterator; it cannot be reused afterwards.
        List<T> list = new ArrayList<T>();
        while (it.hasNext()) {
            list.add(it.next());
        }
        // Collections.sort is stable, so equal full names keep iterator order. compareTo is case
        // sensitive ("B" before "a"), and a null full name throws NullPointerException.
        Collections.sort(list, new Comparator<T>() {
            public int compare(T a, T b) {
                return a.getFullName().compareTo(b.getFullName());
            }
        });
        return list;
    }
}
