package oracle.rules.rl.common;

import java.io.Serializable;

/**
 * A class defining the root of the symbol types for the RL language.
 * A symbol is used to store information about the state of a specific element
 * of rl.xml, such as a function, class or variable.
 *
 */
public abstract class Symbol implements Cloneable, Serializable {
    private String fullname;

    /**
     * Returns the normalized name of the element.
     */
    public String getFullName() {
        return fullname;
    }

    /**
     * Initializes a new symbol. Used by subclasses
     * @param fullname the normalized name of the element, i.e. the fully
     * qualified name of the element
     */
    public Symbol(String fullname) {
        this.fullname = fullname;
    }

    /**
     * Returns the ruleset of the symbol, or null if the name has no
     * ruleset part.
     */
    public String getRuleset() {
        // The split is at the last dot, so "a.b.C" has ruleset "a.b" and name "C".
        int index = fullname.lastIndexOf('.');
        if (index == -1)
            return null;

        return fullname.substring(0,index);
    }

    /**
     * Returns the name of the element
     */
    public String getName() {
        int index = fullname.lastIndexOf('.');
        if (index == -1) {
            return fullname;
        }

        return fullname.substring(index + 1);
    }

    /**
     * Clones the symbol. Subclasses may override
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Only possible when a subclass drops Cloneable; callers then get null.
            return null;
        }
    }
}
