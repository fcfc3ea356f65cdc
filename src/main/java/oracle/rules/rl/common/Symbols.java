package oracle.rules.rl.common;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A class to retain classes, functions, variables information
 * of a ruleset.<br>
 *
 * There are several maps to hold symbols:<br>
 *    Classes map. Keeps them by fully qualified name (key ->
 *    classSymbol)<br>
 *    Functions Map. Keeps them by fully qualified function
 *    name(key -> functionSymbol)<br>
 *    Variables Map. Keeps them by fully qualified name (key ->
 *    variableSymbol)<br>
 *
 */
public final class Symbols implements Serializable {
    /**
     * Only the class map is accessed under this object's lock; function and variable maps are
     * accessed without locking.
     */
    private Map<String,ClassSymbol> classes;
    private Map<String,FunctionSymbol> functions;
    private Map<String,VariableSymbol> variables;
    private Set<String> forbiddenFacts; // used by system to keep track of
    // what facts should not be used


    /**
     * Initializes empty symbols table
     */
    public Symbols() {
        classes = new HashMap<String,ClassSymbol>();
        functions = new HashMap<String,FunctionSymbol>();
        variables = new HashMap<String,VariableSymbol>();
        // The forbidden set is a synchronized wrapper, but callers that iterate over it must still
        // lock it themselves.
        forbiddenFacts = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * Returns a class symbol having the corresponding fully qualified name
     */
    public ClassSymbol getClass(String name) {
        synchronized (this) {
            return classes.get(name);
        }
    }

    /**
     * Adds a class symbol having the corresponding fully qualified name
     */
    public boolean addClass(String name, ClassSymbol symbol) {
        // An existing entry is never overwritten; false tells the caller the name was taken.
        synchronized (this) {
            if (classes.containsKey(name))
                return false;

            classes.put(name, symbol);
            return true;
        }
    }

    /**
     * Removes a class symbol having the corresponding fully qualified name
     */
    public ClassSymbol removeClass(String name) {
        synchronized (this) {
            return classes.remove(name);
        }
    }

    /**
     * Returns an iterator on classSymbols
     */
    public Iterator<ClassSymbol> classIterator() {
        // The iterator is not locked and reflects the live map; changes made while iterating can
        // make it fail.
        return classes.values().iterator();
    }

    /**
     * Returns a function symbol having the corresponding fully qualified
     * name without the index.
     */
    public FunctionSymbol getFunction(String name) {
        return functions.get(name);
    }

    /**
     * Adds a function symbol having the corresponding fully qualified
     * name without the index.
     */
    public boolean addFunction(String name, FunctionSymbol symbol) {
        if (functions.containsKey(name))
            return false;

        functions.put(name, symbol);
        return true;
    }

    /**
     * Removes a function symbol having the corresponding fully qualified
     * name without the index.
     */
    public FunctionSymbol removeFunction(String name) {
        return functions.remove(name);
    }

    /**
     * Returns an iterator on functionSymbol.
     */
    public Iterator<FunctionSymbol> functionIterator() {
        return functions.values().iterator();
    }

    /**
     * Returns a variable symbol having the corresponding fully qualified name
     */
    public VariableSymbol getVariable(String name) {
        return variables.get(name);
    }

    /**
     * Adds a variable symbol having the corresponding fully qualified name
     */
    public boolean addVariable(String name, VariableSymbol symbol) {
        if (variables.containsKey(name))
            return false;

        variables.put(name, symbol);
        return true;
    }

    /**
     * Removes a variables symbol having the corresponding fully qualified name
     */
    public VariableSymbol removeVariable(String name) {
        return variables.remove(name);
    }

    /**
     * Returns an iterator on variableSymbol.
     */
    public Iterator<VariableSymbol> variableIterator() {
        return variables.values().iterator();
    }

    /**
     * Splits a key into ruleset and name at its last dot.
     * @param key the key
     * @param array the array (of size 2) that will hold result elements:<br>
     * array[0] - ruleset (null if none)<br>
     * array[1] - notnull name<br>
     */
    public static final void splitKey(String key, String[] array) {
        // parse expected string
        int dotIdx = key.lastIndexOf('.');
        // Same split rule as Symbol: "a.b.C" gives {"a.b", "C"}, "C" gives {null, "C"}.
        if (dotIdx == -1) {
            array[0] = null;
            array[1] = key;
        }
        else {
            array[0] = key.substring(0, dotIdx);
            array[1] = key.substring(dotIdx+1);
        }
    }

    /**
     * Provides access to currently forbidden facts. Caller may
     * manipulate set of allowed facts by adding and removing names of
     * forbidden facts.<br>
     * Modify the forbiddenFacts with caution!!
     */
    public Set<String> getForbiddenFacts() {
        return forbiddenFacts;
    }
}
