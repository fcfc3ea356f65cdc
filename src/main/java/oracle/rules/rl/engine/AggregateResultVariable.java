/*
 * Local variable subtype that only passes its name and type to LocalVariable.
 */
package oracle.rules.rl.engine;

import oracle.rules.rl.xml.TypeType;

public class AggregateResultVariable extends LocalVariable {
    
    public AggregateResultVariable(String name, TypeType type) {
        super(name, type);
    }

}
