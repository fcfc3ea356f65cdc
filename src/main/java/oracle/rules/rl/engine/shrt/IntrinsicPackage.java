package oracle.rules.rl.engine.shrt;

import java.util.Map;

/**
 * A set of intrinsics supporting common or specific functionality
 *
 */
public interface IntrinsicPackage {

    /**
     * Implementations put their functions into the shared table; a name already present is
     * overwritten.
     */
    public void add(Map<String, Userfunction> table);

}
