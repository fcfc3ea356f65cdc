package oracle.rules.rl.engine.nre;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper to hold transition tuples that must be reversed in special cases.
 */
public class SpecialCaseTuples
  implements Serializable {

    /**
     * Both lists are created lazily on first add, so each getter returns null until something has
     * been added.
     */
    private List<FactTuple> noReactivate;
    private List<FactTuple> removed;

    /**
     * Get the list of tuples that must be removed from new NCE beta tuples.
     */
    public List<FactTuple> getRemovedList() {
        // Null when no tuple was ever added; callers must test for null before iterating.
        return removed;
    }

    /**
     * Get the list of tuples that must be noReactivated for final NCE beta tuples.
     */
    public List<FactTuple> getNoReactivateList() {
        // Null when no tuple was ever added; callers must test for null before iterating.
        return noReactivate;
    }

    /**
     * Add a tuple to the list of new NCE beta tuples that must be removed.
     */
    public void addToRemovedList(FactTuple ft) {
        if (removed == null) {
            removed = new ArrayList<FactTuple>();
        }
        removed.add(ft);
    }

    /**
     * Add a tuple to the list of final NCE beta tuples that must be noReactivated.
     */
    public void addToNoReactivateList(FactTuple ft) {
        if (noReactivate == null) {
            noReactivate = new ArrayList<FactTuple>();
        }
        noReactivate.add(ft);
    }
}
