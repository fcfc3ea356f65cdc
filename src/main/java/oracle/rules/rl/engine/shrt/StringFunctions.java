/*
 * Registers the two string intrinsics, str-cat and str-compare, into the function map.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Map;

class StringFunctions extends IntrinsicPackageImpl {

    public void add(Map<String, Userfunction> fmap) {
        addFunction(new StrCat(), fmap);
        addFunction(new StrCompare(), fmap);
    }
}
