package oracle.rules.rl.engine.rete.jess;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Map;

import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.IntrinsicPackageImpl;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Userfunction;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.ValueVector;
import oracle.rules.rl.exceptions.RLException;

/**
 * The "view" function: shows the Rete network, one line per rule with the nodes it is made of
 * (+1 pattern, +2 join, +n not, +a accumulate, +c test, +e group end, +t terminal).
 */
class ViewFunctions extends IntrinsicPackageImpl
{
    public void add(Map<String, Userfunction> h)
    {
        // Registered under the name "view".
        addFunction(new View(), h);
    }

    static class View implements Userfunction, Serializable
    {
        public String getName()
        {
            return "view";
        }

        public Value call(ValueVector args, RTCtx ctx) throws RLException
        {
            Rete rete = (Rete) ctx.getRT();
            PrintWriter out = rete.getOutputWriter();
            // Without an output writer nothing is printed, but the call still returns TRUE.
            if (out != null) {
                // The compiler's root must be a NodeRoot. One trace is printed per rule, in the
                // order getRules gives.
                for (HasLHS rule : ((NodeRoot) rete.getCompiler().getRoot()).getRules())
                    out.println(rule.getCompilationTrace());
                out.flush();
            }
            return BooleanValue.TRUE;
        }
    }
}
