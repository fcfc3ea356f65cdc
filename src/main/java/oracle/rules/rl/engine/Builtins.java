/*
 * Translates keys of the form main.<name>.<n> from Constants into target function names for
 * built-in operations. A static initializer fills one shared HashMap when the class loads, and get
 * is the only lookup. Keys are compared by string content, so any caller holding the same key text
 * gets the same target. Several keys share one target name, so a returned name alone does not tell
 * which key produced it.
 */
package oracle.rules.rl.engine;

import java.util.HashMap;

public class Builtins {
    
    /**
     * Returns the mapped name, or null for a key that was never put, as HashMap.get does. Lookup
     * is by string equality, so a key built at runtime matches the constant with the same text.
     */
    public static String get(String builtinKey) {
        return builtinFunctions.get(builtinKey);
    }

    /**
     * Package-visible HashMap filled by the static block below. Class initialization runs that
     * block before get can first read the map.
     */
    static HashMap<String, String> builtinFunctions = new HashMap<String, String>();
    
    static {
        
        // The eight println keys differ only in their numeric suffix, one per parameter type noted
        // at the right. All of them resolve to the same println name, so the result does not show
        // which overload was meant.
        builtinFunctions.put(Constants.PRINTLN_CHAR, "println"); // char
        builtinFunctions.put(Constants.PRINTLN_CHAR_ARRAY, "println"); // char[]
        builtinFunctions.put(Constants.PRINTLN_INT, "println"); // int
        builtinFunctions.put(Constants.PRINTLN_LONG, "println"); // long
        builtinFunctions.put(Constants.PRINTLN_FLOAT, "println"); // float
        builtinFunctions.put(Constants.PRINTLN_DOUBLE, "println"); // double
        builtinFunctions.put(Constants.PRINTLN_BOOLEAN, "println"); // boolean
        builtinFunctions.put(Constants.PRINTLN_OBJ, "println"); // Object
        
        // ASSERT and ASSERT_OBJECT both resolve to assert-object, while the two retract keys below
        // go to different names, undefinstance and retractObject.
        builtinFunctions.put(Constants.ASSERT, "assert-object");
        builtinFunctions.put(Constants.ASSERT_OBJECT, "assert-object");
        builtinFunctions.put(Constants.RETRACT, "undefinstance");
        builtinFunctions.put(Constants.RETRACT_OBJECT, "retractObject");
        builtinFunctions.put(Constants.OBJECT_TO_ID, "object-to-id");
        builtinFunctions.put(Constants.ID_TO_OBJECT, "id-to-object");
        builtinFunctions.put(Constants.WATCH_RULES, "watchRules");
        builtinFunctions.put(Constants.WATCH_ACTIVATIONS, "watchActivations");
        builtinFunctions.put(Constants.WATCH_FACTS, "watchFacts");
        builtinFunctions.put(Constants.WATCH_FOCUS, "watchFocus");
        builtinFunctions.put(Constants.WATCH_COMPILATIONS, "watchCompilations");
        builtinFunctions.put(Constants.WATCH_ALL, "watchAll");
        builtinFunctions.put(Constants.CLEAR_WATCH_RULES, "unwatchRules");
        builtinFunctions.put(Constants.CLEAR_WATCH_ACTIVATIONS,
            "unwatchActivations");
        builtinFunctions.put(Constants.CLEAR_WATCH_FACTS, "unwatchFacts");
        builtinFunctions.put(Constants.CLEAR_WATCH_FOCUS, "unwatchFocus");
        builtinFunctions.put(Constants.CLEAR_WATCH_COMPILATIONS,
            "unwatchCompilations");
        builtinFunctions.put(Constants.CLEAR_WATCH_ALL, "unwatchAll");
        // CLEAR_RULE resolves to undefrule, a name not derived from its key.
        builtinFunctions.put(Constants.CLEAR_RULE, "undefrule");
        builtinFunctions.put(Constants.RESET, "reset");
        builtinFunctions.put(Constants.HALT, "halt");
        builtinFunctions.put(Constants.RUN, "run");
        // Each _RS key pairs with its plain key and adds an -rs suffix; STEP_LERR and STEP_RS_LERR
        // likewise add -limit-error, so main.step.3 gives step-rs-limit-error.
        builtinFunctions.put(Constants.RUN_RS, "run-rs");
        builtinFunctions.put(Constants.STEP, "step");
        builtinFunctions.put(Constants.STEP_RS, "step-rs");
        builtinFunctions.put(Constants.STEP_LERR, "step-limit-error");
        builtinFunctions.put(Constants.STEP_RS_LERR, "step-rs-limit-error");
        builtinFunctions.put(Constants.RUN_UNTIL_HALT, "run-until-halt");
        builtinFunctions.put(Constants.RUN_UNTIL_HALT_RS,
            "run-until-halt-rs");
        builtinFunctions.put(Constants.PUSH_RULESET, "push-ruleset");
        builtinFunctions.put(Constants.POP_RULESET, "pop-ruleset");
        builtinFunctions.put(Constants.GET_RULESET_STACK, "getRulesetStack");
        builtinFunctions.put(Constants.SET_RULESET_STACK, "setRulesetStack");
        builtinFunctions.put(Constants.CLEAR_RULESET_STACK,
            "clear-ruleset-stack");
        // The show keys take unrelated names: showFacts becomes facts and showActivations becomes
        // agenda.
        builtinFunctions.put(Constants.SHOW_FACTS, "facts");
        builtinFunctions.put(Constants.SHOW_ACTIVATIONS, "agenda");
        builtinFunctions.put(Constants.GET_STRATEGY, "get-strategy");
        builtinFunctions.put(Constants.SET_STRATEGY, "set-strategy");
        builtinFunctions.put(Constants.GET_RULESESSION, "getRuleSession");
        builtinFunctions.put(Constants.ASSERT_XPATH, "assertXPath");
        builtinFunctions.put(Constants.VIEW_RETE_NETWORK, "view");
        builtinFunctions.put(Constants.GET_CURRENT_DATE, "getCurrentDate");
        builtinFunctions.put(Constants.SET_CURRENT_DATE, "setCurrentDate");
        builtinFunctions.put(Constants.GET_EFFECTIVE_DATE, "getEffectiveDate");
        builtinFunctions.put(Constants.SET_EFFECTIVE_DATE, "setEffectiveDate");
        // Both assertTree keys, the object and package variants, return the same name.
        builtinFunctions.put(Constants.ASSERT_TREE_OBJ, "assertTree");
        builtinFunctions.put(Constants.ASSERT_TREE_PKG, "assertTree");
        builtinFunctions.put(Constants.RETRACT_TREE, "retractTree");
        builtinFunctions.put(Constants.GET_FACTS_BY_TYPE, "getFactsByType");
        builtinFunctions.put(Constants.GET_FACT_BY_TYPE, "getFactByType");
        builtinFunctions.put(Constants.CONTAINS, "contains");
        
        builtinFunctions.put(Constants.SET_DEC_TRACE_LEVEL, "setDecisionTraceLevel");
        builtinFunctions.put(Constants.GET_DEC_TRACE_LEVEL, "getDecisionTraceLevel");
        builtinFunctions.put(Constants.GET_DEC_TRACE, "getDecisionTrace");
        builtinFunctions.put(Constants.SET_DEC_TRACE_LIMIT, "setDecisionTraceLimit");
        builtinFunctions.put(Constants.GET_DEC_TRACE_LIMIT, "getDecisionTraceLimit");
        builtinFunctions.put(Constants.IS_ERROR_SUPPRESSED, 
            "isErrorInRuleConditionSuppressed");
        builtinFunctions.put(Constants.SET_ERROR_SUPPRESSED,
            "setErrorInRuleConditionSuppressed");
        builtinFunctions.put(Constants.GET_FIRING_RULENAME, "getFiringRuleName");
        builtinFunctions.put(Constants.IS_RULESETS_ON_STACK_ONCE,
            "isRulesetsOnStackOnce");
        builtinFunctions.put(Constants.SET_RULESETS_ON_STACK_ONCE,
            "setRulesetsOnStackOnce");                
        // break and continue go through this table like the other keys.
        builtinFunctions.put(Constants.BREAK, "break");
        builtinFunctions.put(Constants.CONTINUE, "continue");
    }
    
}
