/*
 * Turns engine events into watch trace lines on the engine's output writer, and does nothing when
 * the engine has no writer. Each event type is split into flag bits, which mark a retraction or a
 * modification, and a base kind that picks the case. Fact and focus lines are printed and flushed
 * here. Rule definitions, rule firings and activation details are left to subclasses through the
 * three abstract print methods.
 */
package oracle.rules.rl.engine.shrt;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class prints output for "watch" as the engine runs.
 */
public abstract class WatchListener extends JessListener 
    implements Serializable {

    public WatchListener() { super(0); }

    public void eventHappened(JessEvent e) {
        int informationType = e.getType();
        // high bits flag a retraction or a modification
        boolean retraction =  (informationType & RT.EVENT_REMOVED) != 0;
        boolean modification = (informationType & 0x40000000) != 0;
        RT engine = e.getContext().getRT();
        PrintWriter output = engine.getOutputWriter();

        // do not bother to continue unless there is actually an output writer!
        if(output == null) return;
                                                   
        // Masking off RT.EVENT_FLAGS sends a flagged event to the same case as its plain kind;
        // kinds not listed print nothing.
        switch(informationType & ~RT.EVENT_FLAGS) {
            case RT.EVENT_DEFRULE:
                printRuleDef(e, engine, output);
                break;
            case RT.EVENT_FIRE:
                printRuleFired(e, engine, output);
                break;
            case RT.EVENT_ACTIVATION:
                // Activation lines start without the leading space used by fact and focus lines,
                // and have no modification arrow.
                output.print((retraction) ? "<== " : "==> ");
                output.print(engine.getMessageFactory().getWatchActivationMessage());
                output.print(": ");
                printActivation(e, engine, output);
                break;
            case RT.EVENT_FACT:
                Fact f = (Fact) e.getObject();
                // Retraction wins over modification, so a fact event with both bits set prints "
                // <== ".
                output.print((retraction) ? " <== " : ((modification) ? " <=> " : " ==> "));
                output.print("f-");
                output.print(f.getFactId());
                output.print(" ");
                output.println(f.toString(e.getContext()));
                output.flush();
                break;
            case RT.EVENT_FOCUS:
                output.print((retraction) ? " <== " : " ==> ");
                output.print(engine.getMessageFactory().getWatchFocusMessage());
                output.print(" ");
                output.print(e.getObject());

                // The focus line ends with the current ruleset stack, converted to a string array
                // for printing.
                ArrayList stack = engine.listFocusStack();
                output.print(", ");
                output.print(engine.getMessageFactory().getRulesetStackMessage());
                output.print(": ");
                output.print(ArrayFunctions.arrayToString(stack.toArray(new String[stack.size()])));
                output.println("");
                output.flush();
                break;
            default:
                    break;
        }
    }

    /**
     * Called for rule firings with nothing printed before it, so it writes the whole line.
     */
    public abstract void printRuleFired(JessEvent e, RT engine, PrintWriter output);

    /**
     * Called after the arrow and the activation label are printed, so it continues that same line.
     */
    public abstract void printActivation(JessEvent e, RT engine, PrintWriter output);

    /**
     * Called for rule definitions with nothing printed before it.
     */
    public abstract void printRuleDef(JessEvent e, RT engine, PrintWriter output);
}
