/*
 * Compares the string forms of two arguments with compareTo and returns the result, with a null
 * argument treated as the empty string.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/*
 * (str-compare <string-1> <string-2>) ==> <int>
 */
class StrCompare implements Userfunction, Serializable {

    public String getName() {
        return "str-compare";
    }

    public Value call(ValueVector vv, RTCtx ctx) throws RLException {
        Value v1 = vv.get(1).resolveValue(ctx);
        Value v2 = vv.get(2).resolveValue(ctx);
        String s1 = v1.stringValue(ctx);
        String s2 = v2.stringValue(ctx);
        // The null check replaces the string only after stringValue has run, so null compares like
        // "": null against "a" gives -1.
        if(v1.isNull())
            s1 = "";

        if(v2.isNull())
            s2 = "";
        return new IntValue(s1.compareTo(s2));
    }
}
