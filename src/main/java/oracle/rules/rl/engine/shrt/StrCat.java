package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/*
 * (str-cat <string-1> ... <string-n>) ==> <string>
 */
class StrCat implements Userfunction, Serializable {

    public String getName() {
        return "str-cat";
    }

    public Value call(ValueVector vv, RTCtx ctx) throws RLException {
        Value v = vv.get(1).resolveValue(ctx);

        // the most common: concatenate one value to one value
        // return the current string value instead of creating a new StringValue instance
        if (vv.size() == 2 && v.type() == Types.STRING) {
            return v;
        }

        StringBuilder res = new StringBuilder();
        for (int i = 1; i < vv.size(); i++) {
            // Argument 1 was already resolved above and is not resolved a second time.
            if (i > 1)
                v = vv.get(i).resolveValue(ctx);
            // Type 2 appends the string value, type 2048 appends the toString of the wrapped Java
            // object, and any other type appends the Value's own toString.
            if (v.type() == Types.STRING)
                res.append(v.stringValue(ctx));
            else if (v.type() == Types.JAVA_OBJECT)
                res.append(v.javaObjectValue(ctx).toString());
            else
                res.append(v.toString());
        }
        return new StringValue(res.toString());
    }
}
