/*
 * Prints activations to the runtime's output writer. For module "*" it walks every ruleset,
 * printing its name and a colon before its activations, otherwise it prints only the named
 * ruleset. A final message reports the total count.
 */
package oracle.rules.rl.engine.shrt;

import java.io.PrintWriter;
import java.util.Iterator;

import oracle.rules.rl.exceptions.RLException;

/*
 * Displays the agenda, either all or module selected.
 */
class ShowAgenda extends ModuleOperator implements Userfunction {

    public String getName() {
        return "agenda";
    }

    public Value call(ValueVector vv, RTCtx ctx) throws RLException {
        RT rt = ctx.getRT();
        PrintWriter pw = rt.getOutputWriter();
        String moduleName = getModule(vv, ctx);
        int cnt = 0;
        if (moduleName.equals("*")) {
            for (Iterator i = rt.listRulesets(); i.hasNext();) {
                String mod = (String) i.next();
                pw.print(mod);
                pw.println(":");
                cnt += showOneAgenda(rt.listActivations(mod), pw);
            }
        } else {
            cnt = showOneAgenda(rt.listActivations(moduleName), pw);
        }
        pw.println(rt.getMessageFactory().getShowActivationsMessage(cnt));
        // Flushes so the listing is written out before the call returns.
        pw.flush();
        return Funcall.NULL;
    }

    /**
     * Prints each activation through its toString and returns how many it printed, 0 for an empty
     * agenda.
     */
    private int showOneAgenda(Iterator i, PrintWriter pw) {
        int rc = 0;
        while (i.hasNext()) {
            Activation act = (Activation) i.next();
            pw.println(act);
            rc++;
        }
        return rc;
    }

}
