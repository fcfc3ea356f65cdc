package oracle.rules.rl.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.Symbols;

/**
 * The fact classes that a parsed ruleset declares or implies, Java classes and classes defined
 * in the rule language alike. The list is taken when this is made and is sorted by full name.
 */
public class FactPackage implements Serializable {

    private List<ClassSymbol> factClasses;

    /**
     * Takes the fact classes out of the symbols.
     */
    public FactPackage(Symbols symbols) {
        factClasses = new ArrayList<ClassSymbol>();
        // Sorting before filtering keeps the fact classes in full-name order.
        for (ClassSymbol c : Ruleset.sorted(symbols.classIterator())) {
            if (c.isFactClass()) {
                factClasses.add(c);
            }
        }
    }

    /**
     * Returns the fact classes.
     */
    public List<ClassSymbol> getFactClasses() {
        // The list itself is returned, not a copy, so a caller's changes alter this package's
        // contents.
        return factClasses;
    }
}
