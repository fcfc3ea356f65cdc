package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import oracle.rules.rl.engine.RLRuleset;
import oracle.rules.rl.engine.nre.GetStrategy;
import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.IntrinsicPackageImpl;
import oracle.rules.rl.engine.shrt.ObjectValue;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Strategy;
import oracle.rules.rl.engine.shrt.Userfunction;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.ValueVector;
import oracle.rules.rl.exceptions.RLException;

/**
 * Intrinsic functions of the Rete engine: get-strategy, set-strategy, undefrule, getFactsByType
 * and getFactByType.
 */
class ReteFunctions extends IntrinsicPackageImpl
{
    public void add(Map<String, Userfunction> h)
    {
        addFunction(new GetStrategy(), h);
        addFunction(new SetStrategy(), h);
        addFunction(new UnDefrule(), h);
        // 0 registers getFactsByType and 1 registers getFactByType.
        addFunction(new GetFactsByType(0), h);
        addFunction(new GetFactsByType(1), h);
    }

    /**
     * set-strategy with the strategies ordering Rete activations.
     */
    static class SetStrategy extends oracle.rules.rl.engine.nre.SetStrategy
    {
        protected Strategy newStrategy(boolean depth, boolean breadth)
        {
            // Depth wins when both flags are set. With neither set, the result is null.
            if (depth)
                return new depth();
            if (breadth)
                return new breadth();
            return null;
        }
    }

    /**
     * Removes a rule, named "ruleset.rule" or just "rule" in the current ruleset; does nothing if
     * there is no such rule.
     */
    static class UnDefrule implements Userfunction, Serializable
    {
        public String getName()
        {
            return "undefrule";
        }

        public Value call(ValueVector args, RTCtx ctx) throws RLException
        {
            String name = args.get(1).stringValue(ctx);
            Rete rete = (Rete) ctx.getRT();
            // The last dot splits the name, so the ruleset part may itself contain dots. Example:
            // "a.b.r" gives ruleset "a.b" and rule "r".
            int dot = name.lastIndexOf('.');
            String ruleset = dot >= 0 ? name.substring(0, dot) : rete.getCurrentRuleset();
            String rule = dot >= 0 ? name.substring(dot + 1) : name;
            RLRuleset rs = (RLRuleset) rete.getRLSession().getRuleset(ruleset);
            if (rs != null && rs.getRule(rule) != null) {
                // The engine names the rule in "ruleset::rule" form.
                rete.removeDefrule(ruleset + "::" + rule);
                rete.clearRule(ruleset, rule);
            }
            // TRUE whether or not a rule was removed.
            return BooleanValue.TRUE;
        }
    }

    /**
     * getFactsByType returns the list of the objects of the facts of a class; getFactByType the
     * only such object, null if there is none, and an error if there are several.
     */
    static class GetFactsByType implements Userfunction, Serializable
    {
        private int m_which;

        GetFactsByType(int which)
        {
            m_which = which;
        }

        public String getName()
        {
            return m_which == 0 ? "getFactsByType" : "getFactByType";
        }

        public Value call(ValueVector args, RTCtx ctx) throws RLException
        {
            String type = (String) args.get(1).javaObjectValue(ctx);
            Rete rete = (Rete) ctx.getRT();
            List objects = rete.getObjectList(rete.getRLSession().getClassFilter(type));
            if (m_which == 0)
                return new ObjectValue(objects);
            // Zero objects give null and one gives that object. Only more than one is an error.
            if (objects.size() > 1)
                throw ctx.getExceptionFactory().createMultipleResultException(type);
            return new ObjectValue(objects.isEmpty() ? null : objects.get(0));
        }
    }
}
