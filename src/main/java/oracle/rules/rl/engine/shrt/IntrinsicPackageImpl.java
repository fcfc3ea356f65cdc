package oracle.rules.rl.engine.shrt;

import java.io.Serializable;
import java.util.Map;

/**
 * Base implementation for all IntrinsicPackage instances loaded by
 * {@link Intrinsics}
 */

public abstract class IntrinsicPackageImpl implements IntrinsicPackage, Serializable {

    /*
      Sub-classes can simply call this method from their
      overrides of the add() method to register new intrinsics
    */

    protected void addFunction(Userfunction u, Map<String, Userfunction> table) {
        // Registration is keyed by getName, so two functions with the same name leave only the
        // later one.
        table.put(u.getName(), u);
    }

}
