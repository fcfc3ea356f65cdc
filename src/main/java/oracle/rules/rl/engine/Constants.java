/*
 * Holds string keys of the form main.<name>.<n>, where the trailing number tells apart entries
 * sharing a name, such as the eight println keys numbered 0 to 7. Every key except RULESESSION_REF
 * has an entry in Builtins that maps it to a target function name. All fields are package-private
 * static final Strings, so they are compile-time constants inlined where used.
 */
package oracle.rules.rl.engine;

class Constants {
    
    /**
     * Unlike the other fields, this is not a main.<name>.<n> key, and Builtins has no entry for
     * it.
     */
    final static String RULESESSION_REF = "_rule_session_";
        
    /**
     * Suffixes 0 to 7 tell apart the println overloads by parameter type: char, char[], int, long,
     * float, double, boolean and Object, as Builtins' inline comments list. All eight map to the
     * same println target.
     */
    final static String PRINTLN_CHAR = "main.println.0";
    final static String PRINTLN_CHAR_ARRAY = "main.println.1";
    final static String PRINTLN_INT = "main.println.2";
    final static String PRINTLN_LONG = "main.println.3";
    final static String PRINTLN_FLOAT = "main.println.4";
    final static String PRINTLN_DOUBLE = "main.println.5";
    final static String PRINTLN_BOOLEAN = "main.println.6";
    final static String PRINTLN_OBJ = "main.println.7";

    
    // functions on rulesession    
    final static String ASSERT = "main.assert.0";
    /**
     * Paired with ASSERT, yet Builtins maps RETRACT to undefinstance while ASSERT and
     * ASSERT_OBJECT share assert-object, so the two retract keys reach different targets.
     */
    final static String RETRACT = "main.retract.0";
    final static String ASSERT_OBJECT = "main.assertObject.0";
    final static String RETRACT_OBJECT = "main.retractObject.0";
    final static String OBJECT_TO_ID = "main.id.0";
    final static String ID_TO_OBJECT = "main.object.0";
    final static String WATCH_RULES = "main.watchRules.0";
    final static String WATCH_ACTIVATIONS = "main.watchActivations.0";
    final static String WATCH_FACTS = "main.watchFacts.0";
    final static String WATCH_FOCUS = "main.watchFocus.0";
    final static String WATCH_COMPILATIONS = "main.watchCompilations.0";
    final static String WATCH_ALL = "main.watchAll.0";
    final static String CLEAR_WATCH_RULES = "main.clearWatchRules.0";
    final static String CLEAR_WATCH_ACTIVATIONS = 
        "main.clearWatchActivations.0";
    final static String CLEAR_WATCH_FACTS = "main.clearWatchFacts.0";
    final static String CLEAR_WATCH_FOCUS = "main.clearWatchFocus.0";
    final static String CLEAR_WATCH_COMPILATIONS = 
        "main.clearWatchCompilations.0";
    final static String CLEAR_WATCH_ALL = "main.clearWatchAll.0";
    final static String CLEAR_RULE = "main.clearRule.0";
    final static String RESET = "main.reset.0";
    final static String HALT = "main.halt.0";
    final static String RUN = "main.run.0";
    /**
     * The .1 run, step and runUntilHalt keys map to -rs targets in Builtins, and step .2 and .3
     * map to -limit-error targets, so STEP_RS_LERR combines both.
     */
    final static String RUN_RS = "main.run.1";
    final static String STEP = "main.step.0";
    final static String STEP_RS = "main.step.1";
    final static String STEP_LERR = "main.step.2";
    final static String STEP_RS_LERR = "main.step.3";
    final static String RUN_UNTIL_HALT = "main.runUntilHalt.0";
    final static String RUN_UNTIL_HALT_RS = "main.runUntilHalt.1";        
    final static String PUSH_RULESET = "main.pushRuleset.0";
    final static String POP_RULESET = "main.popRuleset.0";
    final static String GET_RULESET_STACK = "main.getRulesetStack.0";
    final static String SET_RULESET_STACK = "main.setRulesetStack.0";
    final static String CLEAR_RULESET_STACK = "main.clearRulesetStack.0";
    final static String SHOW_FACTS = "main.showFacts.0";
    final static String SHOW_ACTIVATIONS = "main.showActivations.0";
    final static String GET_STRATEGY = "main.getStrategy.0";
    final static String SET_STRATEGY = "main.setStrategy.0";
    final static String GET_RULESESSION = "main.getRuleSession.0";        
    final static String ASSERT_XPATH = "main.assertXPath.0";    
    final static String VIEW_RETE_NETWORK = "main.viewReteNetwork.0";
    final static String GET_CURRENT_DATE = "main.getCurrentDate.0";
    final static String SET_CURRENT_DATE = "main.setCurrentDate.0";
    final static String GET_EFFECTIVE_DATE = "main.getEffectiveDate.0";
    final static String SET_EFFECTIVE_DATE = "main.setEffectiveDate.0";
    // functions on fact tree
    final static String ASSERT_TREE_OBJ = "main.assertTree.0";
    /**
     * Both assertTree keys, suffixes 0 and 1, map to the one assertTree target.
     */
    final static String ASSERT_TREE_PKG = "main.assertTree.1";
    final static String RETRACT_TREE = "main.retractTree.0";
        
    /**
     * GET_FACTS_BY_TYPE and GET_FACT_BY_TYPE differ by one letter yet are separate keys with
     * separate targets.
     */
    final static String GET_FACTS_BY_TYPE = "main.getFactsByType.0";
    
    final static String GET_FACT_BY_TYPE = "main.getFactByType.0";
    final static String CONTAINS = "main.contains.0";    
    
    /**
     * Each get/set pair here uses a distinct name rather than a numeric suffix, so every key in
     * this group ends in .0.
     */
    final static String SET_DEC_TRACE_LEVEL = "main.setDecisionTraceLevel.0";
    final static String GET_DEC_TRACE_LEVEL = "main.getDecisionTraceLevel.0";
    final static String GET_DEC_TRACE = "main.getDecisionTrace.0";
    final static String SET_DEC_TRACE_LIMIT = "main.setDecisionTraceLimit.0";    
    final static String GET_DEC_TRACE_LIMIT = "main.getDecisionTraceLimit.0";
    final static String IS_ERROR_SUPPRESSED = "main.isErrorInRuleConditionSuppressed.0";    
    final static String SET_ERROR_SUPPRESSED = "main.setErrorInRuleConditionSuppressed.0";
    final static String GET_FIRING_RULENAME = "main.getFiringRuleName.0";
    final static String IS_RULESETS_ON_STACK_ONCE = "main.isRulesetsOnStackOnce.0";
    final static String SET_RULESETS_ON_STACK_ONCE = "main.setRulesetsOnStackOnce.0";
    /**
     * BREAK and CONTINUE share the main.<name>.<n> form with the rest and map to break and
     * continue in Builtins.
     */
    final static String BREAK = "main.break.0";
    final static String CONTINUE = "main.continue.0";
}
