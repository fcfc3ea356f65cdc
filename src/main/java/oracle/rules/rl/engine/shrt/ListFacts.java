/*
 * Implements the RL facts command: it hands the RT's fact list to displayAll with a displayer that
 * prints each fact by ID and text.
 */
package oracle.rules.rl.engine.shrt;

import java.io.PrintWriter;

import oracle.rules.rl.exceptions.RLException;

class ListFacts extends ModuleOperator implements Userfunction {

    public String getName() {
        return "facts";
    }

    public Value call(ValueVector vv, RTCtx context)
            throws RLException {

        return displayAll(context.getRT().listFacts(),
                vv, context, "facts",
                new Displayer() {
                    // Each fact prints on one line, such as f-3 followed by three spaces and the
                    // fact's text.
                    public void display(Modular m, PrintWriter pw, RTCtx mcontext) {
                        Fact f = (Fact) m;
                        pw.print("f-");
                        pw.print(f.getFactId());
                        pw.print("   ");
                        pw.println(f.toString(mcontext));
                    }
                });
    }

}
