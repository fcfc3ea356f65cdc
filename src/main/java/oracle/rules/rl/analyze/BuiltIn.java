package oracle.rules.rl.analyze;

import oracle.rules.rl.RuleSession;
import oracle.rules.rl.common.FunctionSymbol;
import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.xml.FunctionType;
import oracle.rules.rl.xml.ParameterType;
import oracle.rules.rl.xml.RLFactory;
import oracle.rules.rl.xml.TypeType;

/**
 * Declares the built-in functions of the rule language, which RL text calls without defining
 * them, as functions of the ruleset "main", and imports the package java.lang. The overloads of a
 * function are declared in a fixed order, so that each gets the signature index (as in
 * "main.run.1") under which the engine maps it to its intrinsic (see engine.Builtins).
 */
final class BuiltIn {
  private Symbols symbols;
  private RLFactory factory;
  private Scope scope;
  private TypeFactory types;

  BuiltIn(Symbols symbols, RLFactory factory, Scope scope) {
    this.symbols = symbols;
    this.factory = factory;
    this.scope = scope;
    this.types = new TypeFactory(factory);
  }

  /**
   * Each call to function appends the next signature of its name. Moving, inserting or deleting a
   * call renumbers the later overloads of that name and breaks their mapping to intrinsics, so add
   * new overloads after the existing ones.
   */
  void initialize() {
    // As in Java, the classes of java.lang are known by their simple names.
    scope.addImportedPackage("java.lang");

    // Each type is made once and used in many declarations. function passes each one through the
    // session's internTypeType when it declares it.
    TypeType VOID = types.voidType();
    TypeType BOOLEAN = types.booleanType();
    TypeType INT = types.intType();
    TypeType STRING = types.stringType();
    TypeType OBJECT = types.objectType();
    TypeType CALENDAR = types.objectType("java.util.Calendar");

    // output, in the order char, char[], int, long, float, double, boolean, Object
    function("println", VOID, types.charType());
    function("println", VOID, types.charArrayType());
    function("println", VOID, INT);
    function("println", VOID, types.longType());
    function("println", VOID, types.floatType());
    function("println", VOID, types.doubleType());
    function("println", VOID, BOOLEAN);
    // println(Object) is the eighth println overload, after all the primitive forms.
    function("println", VOID, OBJECT);

    // working memory
    function("assert", VOID, OBJECT);
    function("retract", VOID, OBJECT);
    function("assertObject", VOID, OBJECT);
    function("retractObject", VOID, OBJECT);
    function("assertTree", VOID, OBJECT);
    // The second assertTree overload takes a String before the object.
    function("assertTree", VOID, STRING, OBJECT);
    function("retractTree", VOID, OBJECT);
    function("assertXPath", VOID, STRING, OBJECT, STRING);
    function("id", INT, OBJECT);
    function("object", OBJECT, INT);
    function("getFactsByType", types.objectType("java.util.List"), STRING);
    function("getFactByType", OBJECT, STRING);
    function("showFacts", VOID);
    function("reset", VOID);

    // watch
    String[] watched = { "Rules", "Activations", "Facts", "Focus", "Compilations", "All" };
    // Declares parameterless pairs such as watchFacts and clearWatchFacts. Each name has a single
    // signature, so the order of this list changes no signature index.
    for (int i = 0; i < watched.length; i++) {
      function("watch" + watched[i], VOID);
      function("clearWatch" + watched[i], VOID);
    }

    // rule firing; run and runUntilHalt take an optional ruleset, step a step limit and
    // then a ruleset, a flag, or both
    function("run", INT);
    // run(String) comes after run(), so it is the second signature of main.run.
    function("run", INT, STRING);
    // The four step overloads all start with the int limit. They differ only in what follows, in
    // this order.
    function("step", INT, INT);
    function("step", INT, INT, STRING);
    function("step", INT, INT, BOOLEAN);
    function("step", INT, INT, STRING, BOOLEAN);
    function("runUntilHalt", INT);
    function("runUntilHalt", INT, STRING);
    function("halt", VOID);
    function("clearRule", VOID, STRING);
    function("showActivations", VOID);
    function("getStrategy", STRING);
    function("setStrategy", VOID, STRING);
    function("getFiringRuleName", STRING);

    // ruleset stack
    function("pushRuleset", VOID, STRING);
    function("popRuleset", STRING);
    function("getRulesetStack", types.stringArrayType());
    function("setRulesetStack", VOID, types.stringArrayType());
    function("clearRulesetStack", VOID);
    function("isRulesetsOnStackOnce", BOOLEAN);
    // This setter, like setErrorInRuleConditionSuppressed, returns a boolean.
    function("setRulesetsOnStackOnce", BOOLEAN, BOOLEAN);

    // dates
    function("getCurrentDate", CALENDAR);
    function("setCurrentDate", VOID, CALENDAR);
    function("getEffectiveDate", CALENDAR);
    function("setEffectiveDate", VOID, CALENDAR);

    // decision trace and errors
    function("getDecisionTrace", types.objectType("oracle.rules.rl.trace.DecisionTrace"));
    function("getDecisionTraceLevel", INT);
    function("setDecisionTraceLevel", VOID, INT);
    function("getDecisionTraceLimit", INT);
    function("setDecisionTraceLimit", VOID, INT);
    function("isErrorInRuleConditionSuppressed", BOOLEAN);
    function("setErrorInRuleConditionSuppressed", BOOLEAN, BOOLEAN);

    // miscellaneous
    function("getRuleSession", types.objectType(RuleSession.class.getName()));
    function("contains", BOOLEAN, types.objectType("java.util.Collection"), OBJECT);
    function("viewReteNetwork", VOID);

    // the statements break and continue, which the parser turns into calls
    function("break", VOID);
    function("continue", VOID);
  }

  /**
   * Declares the next overload of main.name.
   */
  private void function(String name, TypeType returns, TypeType... parameters) {
    // Each call builds a new FunctionType, so declarations share no parameter list.
    FunctionType ft = factory.createFunctionType();
    ft.setReturns(intern(returns));
    for (int i = 0; i < parameters.length; i++) {
      ParameterType parameter = factory.createParameterType();
      parameter.setType(intern(parameters[i]));
      ft.getParameter().add(parameter);
    }
    // Every built-in is qualified with Scope.main, for example main.println.
    String qname = Scope.main + "." + name;
    FunctionSymbol symbol = symbols.getFunction(qname);
    // The first declaration of a name makes the symbol with that signature. Each later declaration
    // appends, so declaration order gives the index.
    if (symbol == null) {
      symbols.addFunction(qname, new FunctionSymbol(qname, ft));
    } else {
      // Only the parameters and return type are kept; ft itself is dropped.
      symbol.addSignature(new FunctionSymbol.Signature(ft.getParameter(), ft.getReturns()));
    }
  }

  private TypeType intern(TypeType type) {
    // Types are interned in the scope's rule session.
    return scope.getRuleSession().internTypeType(type);
  }
}
