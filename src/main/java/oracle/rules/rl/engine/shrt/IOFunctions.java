package oracle.rules.rl.engine.shrt;

import java.util.Map;

/** Defines functions used for stream I/O. */
class IOFunctions extends IntrinsicPackageImpl {

    public void add(Map<String, Userfunction> table) {
        // Println is registered under whatever name it reports, replacing any earlier entry with
        // that name in the table.
        addFunction(new Println(), table);
    }

}
