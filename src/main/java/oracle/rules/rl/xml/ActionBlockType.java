/*
 * Holds a block's entries as one ordered list of Serializable items, which is created only when it
 * is first read.
 */
package oracle.rules.rl.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActionBlockType
    implements Serializable
{

    protected List<Serializable> variableDclOrActionOrBlock;

    public List<Serializable> getVariableDclOrActionOrBlock() {
        // Callers change the returned live list directly.
        if (variableDclOrActionOrBlock == null) {
            variableDclOrActionOrBlock = new ArrayList<Serializable>();
        }
        return this.variableDclOrActionOrBlock;
    }
}
