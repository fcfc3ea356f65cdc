/*
 * Registers three built-in functions, show-agenda, list-facts and synchronized, into the given
 * function table. Each one goes through addFunction from the base class.
 */
package oracle.rules.rl.engine.shrt;

import java.util.Map;

///////////////////////////////////////////////////////////////////////////////////////////////
///
///   Contains miscellaneous functions: show-agenda, 
///   list-facts and synchronized. 
///
class MiscFunctions extends IntrinsicPackageImpl {

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void add(Map<String, Userfunction> functionTable) {
        
        // show-agenda
        addFunction(new ShowAgenda(), functionTable);

        // list-facts
        addFunction(new ListFacts(), functionTable);

        addFunction(new Synchronized(), functionTable);
    }
}
