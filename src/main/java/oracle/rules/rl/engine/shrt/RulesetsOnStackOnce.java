/*
 * One class serves two functions, chosen by the constructor index: SET stores the runtime's
 * once-only ruleset stack flag from argument 1 and returns the previous flag, and GET returns the
 * current flag.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

/*
 * Internal function to set flag disallowing push of ruleset more than once
 */
class RulesetsOnStackOnce implements Userfunction, Serializable {

    static final int SET = 0;
    static final int GET = 1;

    /**
     * Indexed by SET and GET, so the order must match those constants.
     */
    static final String[] names = {
        "setRulesetsOnStackOnce", "isRulesetsOnStackOnce"
    };


    RulesetsOnStackOnce(int which) {
        m_which = which;
    }

    public String getName() {
        return names[m_which];
    }

    public Value call(ValueVector vv, RTCtx ctx) throws RLException {
        switch(m_which) {
            case SET:
                // Argument 1 must resolve to a BooleanValue, or the cast fails.
                boolean set = ((BooleanValue)vv.get(1).resolveValue(ctx)).booleanValue(ctx);
                boolean ret = ctx.getRT().isRulesetsOnStackOnce();
                ctx.getRT().setRulesetsOnStackOnce(set);
                return BooleanValue.valueOf(ret);

            case GET:
                return BooleanValue.valueOf(ctx.getRT().isRulesetsOnStackOnce());
        }
        return Funcall.NULL;
    }

    private int m_which;
}
