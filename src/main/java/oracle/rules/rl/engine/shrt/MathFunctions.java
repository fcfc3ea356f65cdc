package oracle.rules.rl.engine.shrt;

import java.util.Map;

///////////////////////////////////////////////////////////////////////////////////////////////
///
///   Contains functions for mathematical operations on numeric values. 
///
class MathFunctions extends IntrinsicPackageImpl {

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void add(Map<String, Userfunction> functionTable) {

        // float
        addFunction( new JessFloat(), functionTable);
        
        // double
        addFunction( new JessDouble(), functionTable);
    
        // long
        addFunction( new JessLong(), functionTable);
        
        // int
        addFunction( new JessInteger(), functionTable);
        
        // short
        addFunction( new JessShort(), functionTable);
        
        // byte
        addFunction( new JessByte(), functionTable);
        
        // char
        addFunction( new JessChar(), functionTable);
    }
}
