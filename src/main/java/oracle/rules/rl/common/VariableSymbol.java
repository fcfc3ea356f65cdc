package oracle.rules.rl.common;

import oracle.rules.rl.xml.TypeType;

/**
 * A symbol to define a variable.
 */
public class VariableSymbol extends Symbol {
    private TypeType type;
    private boolean finalVariable;
    private String rtName;

    /**
     * Initializes a variable with its normalized name and type
     * information.
     */
    public VariableSymbol(String fullName, TypeType type) {
        super(fullName);
        this.type = type;
    }

    /**
     * Returns the type of the variable.
     * @return the type information for the variable symbol
     */
    public TypeType getType() {
        return type;
    }

    /**
     * Sets  the type of the variable.
     * @param type the type information for the variable symbol
     */
    public void setType(TypeType type) {
        this.type = type;
    }

    /**
     * Returns whether the variable is final or not
     * @return whether the variable is final or not
     */
    public boolean isFinal() {
        return finalVariable;
    }

    /**
     * Specifies whether the variable is final or not
     * @param isFinal specifies whether the variable is final
     */
    public void setFinal(boolean isFinal) {
        // Only records the flag; this class does not prevent later calls to setType.
        this.finalVariable = isFinal;
    }

    /**
     * Returns whatever was set with setRTName, or null if it was never set.
     */
    public String getRTName() {
        return rtName;
    }

    public void setRTName(String rtName) {
        this.rtName = rtName;
    }
}
