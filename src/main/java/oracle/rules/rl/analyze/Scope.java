package oracle.rules.rl.analyze;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rules.rl.RuleSession;
import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.FunctionSymbol;
import oracle.rules.rl.common.QNameHelper;
import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.common.VariableSymbol;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.FactClassException;
import oracle.rules.rl.exceptions.InvocationException;
import oracle.rules.rl.exceptions.MultipleDefinitionException;
import oracle.rules.rl.exceptions.MultipleInheritanceException;
import oracle.rules.rl.exceptions.TypeCheckException;
import oracle.rules.rl.exceptions.UndefinedException;
import oracle.rules.rl.xml.ClassDefType;
import oracle.rules.rl.xml.FactClassType;
import oracle.rules.rl.xml.FunctionType;
import oracle.rules.rl.xml.ParameterType;
import oracle.rules.rl.xml.RLFactory;
import oracle.rules.rl.xml.TypeType;

/**
 * Holds scoping information. Symbols are inserted, but never removed outside of
 * clearAnalyzerGlobals(). Symbols are looked up via QNames (see QNameHelper), and
 * a list of current scope qualifiers is available. If a QName is unqualified, the list
 * of scope qualifiers is traversed to see if the unqualified name is within scope.
 */
public final class Scope implements Serializable {
  transient private RuleSession session;
  /** Ruleset namespace can change as we traverse the artifact. */
  private List rulesets;
  private RLFactory factory;
  private Map<String,String> importedClasses;
  private Set importedPackages;
  private TypeHelper typer;


  /** Current fold scope information. Folds nest in a LIFO manner. */
  private FoldInfo foldInfo;

  /** The symbols we consult to resolve references. */
  private transient Symbols[] globals = new Symbols[2];
  private static final int ENGINE = 0;
  private static final int ANALYZER = 1;
  private static final int[] ALL_SYMBOLS = new int[]{ANALYZER, ENGINE};
  private static final int[] ANALYZER_SYMBOLS = new int[]{ANALYZER};
  private static final int[] ENGINE_SYMBOLS = new int[]{ENGINE};

  /** Local declaration maps are LIFO. Maps are created as we enter constructs that declare vars. */
  private LinkedList localDclMaps;

  public static final String main = "main";

  /** Rules in a rulegroup are checked against their pattern as they're analyzed in the rulegroup  */
  private transient RulegroupHelper rulegroupHelper;

  /**
   * Constructor
   */
  public Scope(RuleSession session, RLFactory factory) throws TypeCheckException {
    rulesets = new ArrayList();
    // "main" is always at the bottom of the ruleset stack. Unqualified lookups walk from the top
    // ruleset down, so they fall back to "main" last.
    rulesets.add(main);
    this.session = session;
    this.factory = factory;
    typer = new TypeHelper(this);
    importedClasses = new HashMap();
    importedPackages = new HashSet();

    // Initialize globals; engine symbols are not set here.
    clearAnalyzerGlobals();
    globals[ENGINE] = null;
    new BuiltIn(globals[ANALYZER], factory, this).initialize();
  }


  //=== SETUP =====================================================================================


  // Used for deserialization. No ctor is called!
  public void finishDeserialization(RuleSession session, Symbols engineSymbols) {
    this.session = session;
    globals = new Symbols[2];
    globals[ENGINE] = engineSymbols;
    clearAnalyzerGlobals();
  }

  RuleSession getRuleSession() {
    return session;
  }

  RLFactory getFactory() {
    return factory;
  }



  //=== GLOBALS ===================================================================================


  public Symbols getAnalyzerSymbols() {
    return globals[ANALYZER];
  }


  public Symbols getEngineSymbols() {
    return globals[ENGINE];
  }


  /**
   * Returns the previous analyzer symbols so the caller can keep them. It also discards all local
   * declaration maps.
   */
  public Symbols clearAnalyzerGlobals() {
    // The fold scope info is deliberately left alone: this is also called from finishDeserialization,
    // when one or more folds may still be in progress.
    Symbols s = globals[ANALYZER];
    globals[ANALYZER] = new Symbols();
    localDclMaps = new LinkedList();
    return s;
  }


  public void setEngineGlobals(Symbols symbols) {
    globals[ENGINE] = symbols;
  }


  public Symbols getEngineGlobals() {
    return globals[ENGINE];
  }


  //=== NAMESPACE =======================================================================


  public synchronized void pushRuleset(String ruleset) {
    rulesets.add(ruleset);
  }


  synchronized boolean hasRuleset(String ruleset) {
    return rulesets.contains(ruleset);
  }


  private synchronized String topRuleset() {
    // An empty list is never expected here, since the constructor seeds it with "main". Popping
    // that entry would make this call throw.
    return (String) rulesets.get(rulesets.size() - 1);
  }


  public synchronized void popRuleset() {
    rulesets.remove(rulesets.size() - 1);
  }


  //=== VARIABLES ==================================================================================


  /**
   * @param qname
   * @return  null if nothing found
   */
  public Object getVariable(QNameHelper qname) {
    Object result = null;
    if (qname.getRuleset() == null) {
      result = getLocal(qname.getName());
    }
    if (result == null) {
      result = _getVariable(qname);
    }
    return result;
  }


  private Object getLocal(String name) {
    Object result = null;
    // localDclMaps is kept innermost-first (see push), so the nearest enclosing declaration of a
    // name wins.
    for (Iterator it = localDclMaps.iterator(); it.hasNext() && result == null;) {
      Map m = (Map) it.next();
      result = m.get(name);
    }
    return result;
  }


  private VariableSymbol _getVariable(QNameHelper qname) {
    if (qname.getRuleset() != null) {
      return getVariable(qname.getQName());
    } else {
      // The loop searches from the most recently pushed ruleset down to "main". On a hit it
      // records the ruleset in qname, so later uses of the same qname are resolved as qualified.
      for (int idx = rulesets.size(); idx-- > 0;) {
        String ruleset = (String) rulesets.get(idx);
        VariableSymbol result = getVariable(ruleset + '.' + qname.getQName());
        if (result != null) {
          qname.setRuleset(ruleset);
          return result;
        }
      }
    }
    return null;
  }


  private VariableSymbol getVariable(String qname) {
    VariableSymbol result = null;
    // Uses array order, so ENGINE is consulted before ANALYZER. This is the opposite of
    // ALL_SYMBOLS in the class lookups.
    for (int idx = 0; idx < globals.length; idx++) {
      if (globals[idx] != null) {
        result = globals[idx].getVariable(qname);
      }
      if (result != null) {
        break;
      }
    }
    return result;
  }


  //=== CLASSES =================================================================================


  /**
   * Gets/Creates ClassSymbol with given QName. Will not assign umbrellaPropertyType or Properties if
   * withProperties is false. No fact class info is set with this method.
   *
   * @param qname the ClassSymbol's QName
   * @throws TypeCheckException
   */
  ClassSymbol getClass(QNameHelper qname, boolean withProperties, ExceptionFactory ef) throws TypeCheckException {
    return getClass(qname, withProperties, null, ef);
  }


  /**
   * Gets/Creates ClassSymbol with given QName. Will not assign umbrellaPropertyType or Properties if
   * withProperties is false. Fact class info is set if factClass is not null and is
   * also verified against any known info.
   *
   * @param qname the ClassSymbol's QName
   * @param withProperties
   * @param factClass The possible fact class info, or null for no info.
   */
  ClassSymbol getClass(QNameHelper qname, boolean withProperties, FactClassType factClass, ExceptionFactory ef) throws TypeCheckException {
    Class clazz = null;
    ClassSymbol result = null;
    boolean qualified = qname.getRuleset() != null;
    result = getClass(qname, ALL_SYMBOLS);
    if (result != null) {
      ClassDefType def = result.getClassDef();
      // A non-public class is visible only while its ruleset is on the ruleset stack. qname was
      // qualified by the lookup above, so getRuleset() is set at this point.
      if (def != null && !def.isPublic()) {
        if (!hasRuleset(qname.getRuleset())) {
          throw ef.createVisibilityException(qname.toString());          
        }
      }
    } else {
      if (qualified == false) {
        // An unqualified name not found as a symbol is resolved through the imports. On success
        // getFullClassName qualifies qname with the Java package, so the second lookup searches
        // that package name.
        if ((clazz = getFullClassName(qname, ef)) == null) {
          throw ef.createUndefinedException(qname.toString());
        }
      }
      result = getClass(qname, ALL_SYMBOLS);
    }

    if (result != null) {
      if (factClass != null) {
        // Make an analyzer copy if the symbol is only known to the engine.
        result = getClassForUpdate(qname);
        try {
          result.setFactClass(globals[ANALYZER], globals[ENGINE], ef);
          result.setFactClassType(factClass);
        }
        catch (FactClassException fce) {
          throw ef.createTypeCheckFactClassException(fce);
        }
        catch (MultipleInheritanceException mie) {
          throw ef.createTypeCheckMultipleInheritanceException(mie);
        }
      }
      if (result.getProperties() == null && withProperties) {
        ClassSymbolHelper.setProperties(result, factClass, this, factory, ef);
      }
    } else {
      // Reached when the name resolved to a Java class but no symbol exists yet, so a new symbol
      // is created backed by that class.
      result = addClass(qname, clazz, ef);

      ClassSymbolHelper.initialize(result, factClass, this, globals[ANALYZER], globals[ENGINE], ef);

      if (withProperties) {
        ClassSymbolHelper.setProperties(result, factClass, this, factory, ef);
      }
    }
    return result;
  }


  private ClassSymbol getClassForUpdate(QNameHelper qname) {
    ClassSymbol result = getClass(qname, ANALYZER_SYMBOLS);
    if (result != null) {
      return result;
    }
    ClassSymbol engine = getClass(qname, ENGINE_SYMBOLS);
    if (engine == null) {
      return null;
    }
    result = (ClassSymbol) engine.clone();
    globals[ANALYZER].addClass(qname.getQName(), result);
    return result;
  }


  private ClassSymbol getClass(QNameHelper qname, int[] maps) {
    if (qname.getRuleset() != null) {
      return getClass(qname.getQName(), maps);
    } else {
      for (int idx = rulesets.size(); idx-- > 0;) {
        String ruleset = (String) rulesets.get(idx);
        ClassSymbol result = getClass(ruleset + '.' + qname.getQName(), maps);
        if (result != null) {
          qname.setRuleset(ruleset);
          return result;
        }
      }
    }
    return null;
  }


  /**
   * @param qname a fully qualified class name
   */
  private ClassSymbol getClass(String qname, int[] maps) {
    ClassSymbol result = null;
    for (int idx = 0; idx < maps.length; idx++) {
      if (globals[maps[idx]] != null) {
        result = globals[maps[idx]].getClass(qname);
      }
      if (result != null) {
        break;
      }
    }
    return result;
  }

  //=== FUNCTIONS ===============================================================================


  /**
   * @throws InvocationException if an unresolvable problem occurs during lookup which prevents
   *           returning a result
   */
  public FunctionSymbol.Signature getFunction(QNameHelper qname, TypeType[] argTypes, ExceptionFactory ef) throws InvocationException {
    // A frozen session is read-only, so the lookup runs without locking. Otherwise it synchronizes
    // with the adders that change signatures.
    if (session.isFrozen()) {
      return _getFunction(qname, argTypes, ef);
    }
    synchronized (this) {
      return _getFunction(qname, argTypes, ef);
    }
  }


  private FunctionSymbol.Signature _getFunction(QNameHelper qname, TypeType[] argTypes, ExceptionFactory ef) throws InvocationException {
    FunctionSymbol f = getFunction(qname, ALL_SYMBOLS);
    if (f != null) {
      FunctionSymbol.Signature[] sigs = f.getSignatures();
      List result = new ArrayList();
      List bestPositions = new ArrayList();
      for (int sig = 0; sig < sigs.length; sig++) {
        List formals = sigs[sig].getParameters();
        // A signature is a candidate only if its arity matches exactly and every argument is
        // invocation-assignable to its formal parameter.
        if (argTypes.length == formals.size()) {
          boolean good = true;
          for (int pos = 0; pos < argTypes.length; pos++) {
            TypeType test = ((ParameterType) formals.get(pos)).getType();
            if (!typer.isInvocationAssignableFrom(test, argTypes[pos])) {
              good = false;
              break;
            }
          }
          if (good) {
            result.add(sigs[sig]);
            bestPositions.add(new Integer(sig));
          }
        }
      }
      if (result.size() == 0) {
        throw ef.createArgTypeInvocationException();
      }
      // Look to find most specific signature match
      for (int i1 = 0; i1 < result.size(); i1++) {
        FunctionSymbol.Signature s1 = (FunctionSymbol.Signature) result.get(i1);
        // i2 starts at 1 rather than i1 + 1, so each pair can be compared in both orders. The
        // continue skips comparing an entry with itself.
        for (int i2 = 1; i2 < result.size(); i2++) {
          if (i1 == i2) {
            continue;
          }
          FunctionSymbol.Signature s2 = (FunctionSymbol.Signature) result.get(i2);
          FunctionSymbol.Signature flag = moreSpecificFunction(s1, s2);
          if (flag == s1) {
            result.remove(i2);
            bestPositions.remove(i2);
            i2--;
          } else if (flag == s2) {
            result.remove(i1);
            bestPositions.remove(i1);
            i1--;
            // Setting i2 past the end together with break restarts the inner scan for the entry
            // that has now moved into slot i1.
            i2 = result.size();
            break;
          }
        }
      }
      if (result.size() != 0) {
        FunctionSymbol.Signature s = (FunctionSymbol.Signature) result.get(0);
        qname.setIndex(((Integer) bestPositions.get(0)).intValue());
        return s;
      }
    }
    return null;
  }


  /**
   * @return  signature1 if its more specific than signature2, signature2 if it's more specific
   *          than signature1, null if neither is more specific than the other.
   */
  private FunctionSymbol.Signature moreSpecificFunction(FunctionSymbol.Signature signature1, FunctionSymbol.Signature signature2) {
    List lhs = signature1.getParameters();
    List rhs = signature2.getParameters();
    boolean lhsMoreSpecific = true;
    boolean rhsMoreSpecific = true;
    // Both lists have the same length, because only arity-matched candidates reach this method.
    for (int i = 0; i < lhs.size() && (lhsMoreSpecific || rhsMoreSpecific); i++) {
      ParameterType p1 = (ParameterType) lhs.get(i);
      ParameterType p2 = (ParameterType) rhs.get(i);
      if (lhsMoreSpecific && !typer.isInvocationAssignableFrom(p1.getType(), p2.getType())) {
        lhsMoreSpecific = false;
      }
      if (rhsMoreSpecific && !typer.isInvocationAssignableFrom(p2.getType(), p1.getType())) {
        rhsMoreSpecific = false;
      }
    }
    // If signature2's types can all be assigned to signature1's, then signature2 is the narrower
    // one and is returned. For example, (Object) vs (String) returns the (String) signature.
    if (lhsMoreSpecific && !rhsMoreSpecific) {
      return signature2;
    } else if (!lhsMoreSpecific && rhsMoreSpecific) {
      return signature1;
    } else {
      return null;
    }
  }


  private FunctionSymbol getFunctionForUpdate(QNameHelper qname) {
    FunctionSymbol result = getFunction(qname, ANALYZER_SYMBOLS);
    if (result != null) {
      return result;
    }
    FunctionSymbol engine = getFunction(qname, ENGINE_SYMBOLS);
    if (engine == null) {
      return null;
    }
    result = (FunctionSymbol) engine.clone();
    globals[ANALYZER].addFunction(qname.getQName(), result);
    return result;
  }


  private FunctionSymbol getFunction(QNameHelper qname, int[] maps) {
    if (qname.getRuleset() != null) {
      return getFunction(qname.getFunctionName(), maps);
    } else {
      for (int idx = rulesets.size(); idx-- > 0;) {
        String ruleset = (String) rulesets.get(idx);
        FunctionSymbol result = getFunction(ruleset + '.' + qname.getName(), maps);
        if (result != null) {
          qname.setRuleset(ruleset);
          return result;
        }
      }
    }
    return null;
  }


  private FunctionSymbol getFunction(String qname, int[] maps) {
    FunctionSymbol result = null;
    for (int idx = 0; idx < maps.length; idx++) {
      if (globals[maps[idx]] != null) {
        result = globals[maps[idx]].getFunction(qname);
      }
      if (result != null) {
        break;
      }
    }
    return result;
  }


  //=== LOCALS ===================================================================================


  /**
   * Adds a new local scope to the stack. This is done this way so a local statement can bind
   * in effect have a 'begin' scope and 'end' scope so that we can verify in an analyzer pass
   * if scoping semantics are obeyed.
   */
  void push() {
    // Each local scope also opens a new fold frame. pop() must undo both, or the two stacks fall
    // out of step.
    localDclMaps.addFirst(new HashMap());
    FoldInfo fi = new FoldInfo();
    fi.previous = foldInfo;
    foldInfo = fi;
  }


  /**
   * Removes top local scope from the stack. This is done this way so a local statement can bind
   * in effect have a 'begin' scope and 'end' scope so that we can verify if scoping semantics are
   * obeyed!
   */
  void pop() {
    localDclMaps.removeFirst();
    foldInfo = foldInfo.previous;
  }


  // For use by fold to preserve top-most local map through fold iteration.
  Object mark() {
    if (localDclMaps.isEmpty()) {
      return null;
    }
    return localDclMaps.getFirst();
  }


  // To unwind to top-most local map from fold iteration.
  void pop(Object mark) {
    // A null mark means no local map existed when the mark was taken, so every map is dropped.
    // Otherwise maps are removed innermost-first until the marked map, which is kept.
    if (mark == null) {
      localDclMaps.clear();
    } else {
      for (Iterator it = localDclMaps.iterator(); it.hasNext();) {
        if (it.next() == mark) {
          break;
        }
        it.remove();
      }
    }
  }


  //=== IMPORTS ===================================================================================


  /**
   * Add imported class
   */
  void addImportedClass(String qname, ExceptionFactory ef) throws TypeCheckException {
    QNameHelper in = new QNameHelper(qname);
    if (in.getRuleset() == null) {
      throw ef.createFQNameTypeCheckException();
    }
    String key = in.getName();
    String overwrite = qname;
    String overwritten = importedClasses.get(key);
    // Importing the same simple name again is allowed only if it names the same class.
    if (overwritten != null && !overwritten.equals(overwrite)) {
      throw ef.createMultipleDefinitionException(key);
    }
    importedClasses.put(key, overwrite);
    // A new import may now resolve a name that was cached as missing, or found in a package.
    knownNotFound.remove(key);
    knownFound.remove(key);
  }


  /**
   * Add imported package
   */
  void addImportedPackage(String packageName) {
    importedPackages.add(packageName);
    // A new package can make an earlier resolution ambiguous or resolve a missing name, so both
    // caches are discarded.
    knownFound.clear();
    knownNotFound.clear();
  }


  /**
   * Negative and positive caches for getFullClassName, keyed by the unqualified class name.
   */
  Set<String> knownNotFound = new HashSet();
  Map<String, Class> knownFound = new HashMap();


  private Class getFullClassName(QNameHelper inQname, ExceptionFactory ef) throws TypeCheckException {
    String className = inQname.getQName(); 
    if (knownNotFound.contains(className)) {
      return null;
    }
    Class result = knownFound.get(className);
    if (result == null) {
      String imported = importedClasses.get(className);
      if (imported != null) {
        try {
          result = Class.forName(imported, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException cnfe) {
          ;
        }
      }
      else {
        Iterator it = importedPackages.iterator();
        String find = null;
        // Every imported package is tried. If a class is found in more than one package, the name
        // is ambiguous and a multiple-definition error is thrown.
        while (it.hasNext()) {
          find = ((String) it.next()) + "." + className;
          try {
            result = Class.forName(find, true, Thread.currentThread().getContextClassLoader());
            if (imported != null) {
              throw ef.createMultipleDefinitionException(className);
            }
            imported = find;
          } catch (ClassNotFoundException cnfe) {
            ;
          }
        }
      }
    }
    if (result == null) {
      knownNotFound.add(className);
      return null;
    }
    knownFound.put(className, result);
    // qname is rewritten to the Java package of the class. A class in the default package has a
    // package whose name is empty.
    inQname.setRuleset(result.getPackage().getName());
    return result;
  }


  //=== PUBLIC ADDERS ===============================================================================


  /**
   * Add new class definition.
   */
  void addClass(ClassDefType cdt, ExceptionFactory ef) throws TypeCheckException {
    QNameHelper qname = new QNameHelper(cdt.getQname());
    // Class definitions always belong to the current top ruleset. Their stored qname is rewritten
    // to the fully qualified form.
    qname.setRuleset(topRuleset());
    cdt.setQname(qname.getQName());

    ClassSymbol inGlobal = getClass(qname, ALL_SYMBOLS);
    if (inGlobal != null) {
      throw ef.createMultipleDefinitionException(qname.getQName());
    }
    ClassSymbol symbol = ClassSymbolHelper.create(qname.getQName(), cdt, this, ef);
    globals[ANALYZER].addClass(qname.getQName(), symbol);
    ClassSymbolHelper.initialize(symbol, this, ef);
    internClassDefTypes(cdt);
  }


  private void internClassDefTypes(ClassDefType cdt) {
    List attrs = cdt.getAttribute();
    for (Iterator it = attrs.iterator(); it.hasNext();) {
      ClassDefType.Attribute a = (ClassDefType.Attribute) it.next();
      a.setType(typer.internTypeType(a.getType()));
    }
  }


  /**
   * Create class symbol if it doesn't yet exist in global symbols, with no backing Class.
   *
   * @param qname The class name, qualified or not.
   * @return the new ClassSymbol
   * @throws MultipleDefinitionException
   * @throws UndefinedException
   */
  ClassSymbol addClass(QNameHelper qname, ExceptionFactory ef) throws MultipleDefinitionException, UndefinedException {
    return addClass(qname, (Class) null, ef);
  }


  /**
   * Create class symbol if it doesn't yet exist in global symbols.
   *
   * @param qname The class name, qualified or not.
   * @param clz The class that the ClassSymbol represents, maybe null if it is known to not be possible,
   *          or if a built-in class.
   * @return the new ClassSymbol
   * @throws MultipleDefinitionException
   * @throws UndefinedException
   */
  ClassSymbol addClass(QNameHelper qname, Class clz, ExceptionFactory ef) throws MultipleDefinitionException, UndefinedException {
    if (getClass(qname, ALL_SYMBOLS) != null) {
      throw ef.createMultipleDefinitionException(qname.toString());
    }
    ClassSymbol symbol = ClassSymbolHelper.create(qname.getQName(), clz, ef);
    globals[ANALYZER].addClass(qname.getQName(), symbol);
    return symbol;
  }


  synchronized void addFunction(QNameHelper qname, FunctionType ft, ExceptionFactory ef) throws MultipleDefinitionException {
    qname.setRuleset(topRuleset());
    FunctionSymbol f = getFunctionForUpdate(qname);
    FunctionSymbol.Signature sig = null;
    if (f == null) {
      FunctionSymbol fs = new FunctionSymbol(qname.getQName(), ft);
      globals[ANALYZER].addFunction(qname.getQName(), fs);
      qname.setIndex(0);
      sig = fs.getSignature(0);
    } else {
      sig = new FunctionSymbol.Signature(ft.getParameter(), ft.getReturns());
      int pos = f.addSignature(sig);
      qname.setIndex(pos);
      // Following condition accounts for function calls and declarations that take
      // the form:
      //   a:foo();
      // in which case an implicit declaration is created, already having the actual
      // passed signature.
      if (!ft.isDefStarted()) {
        FunctionSymbol.Signature testSig = null;
        try {
          testSig = getFunction(qname, argTypes(ft.getParameter()), ef);
        }
        catch (InvocationException iex) {
          ;
        }
        if (testSig != sig && !inNamedContext(qname)) {
          throw ef.createMultipleDefinitionException(qname.getFunctionName());
        }
        if (testSig != sig) {
          // the redefinition replaces the signature it matched, whose index qname now holds
          f.setSignature(qname.getIndex(), sig);
        }
      }
    }
    ft.setDefStarted(true);
    internSignatureTypes(sig);
  }


  private void internSignatureTypes(FunctionSymbol.Signature sig) {
    List parms = sig.getParameters();
    for (Iterator it = parms.iterator(); it.hasNext();) {
      ParameterType p = (ParameterType) it.next();
      p.setType(typer.internTypeType(p.getType()));
    }
    sig.setReturns(typer.internTypeType(sig.getReturns()));
  }


  private TypeType[] argTypes(List params) {
    TypeType[] t = new TypeType[params.size()];
    for (int idx = 0; idx < t.length; idx++) {
      t[idx] = ((ParameterType) params.get(idx)).getType();
    }
    return t;
  }


  void addGlobalDcl(QNameHelper qname, TypeType t, boolean isFinal, ExceptionFactory ef) throws MultipleDefinitionException {
    qname.setRuleset(topRuleset());
    VariableSymbol vs = getVariable(qname.getQName());
    if (vs != null) {
      // Redeclaration is allowed only with the identical type object. Types are interned, which
      // makes this reference comparison meaningful.
      if (vs.getType() != t && !inNamedContext(qname)) {
        throw ef.createMultipleDefinitionException(qname.getQName());
      }
      if (globals[ANALYZER].getVariable(qname.getQName()) != vs) {
        // an engine symbol is not changed in place; the analyzer gets its own symbol
        vs = new VariableSymbol(qname.getQName(), t);
      }
    } else {
      vs = new VariableSymbol(qname.getQName(), t);
    }
    vs.setFinal(isFinal);
    vs.setType(typer.internTypeType(t));
    globals[ANALYZER].addVariable(qname.getQName(), vs);
  }


  /**
   * Only Pattern, Aggregate or TypeType values are accepted. A name may not be declared in any
   * enclosing local scope, so shadowing is rejected. At least one scope must have been pushed.
   */
  void addLocalDcl(String name, Object value, ExceptionFactory ef) throws TypeCheckException {
    if (!(value instanceof Pattern) && !(value instanceof Aggregate) && !(value instanceof TypeType)) {
      throw ef.createInternalTypeCheckException(value.getClass().getName());
    }
    for (Iterator it = localDclMaps.iterator(); it.hasNext();) {
      Map m = (Map) it.next();
      if (m.containsKey(name)) {
        throw ef.createMultipleDefinitionException(name);
      }
    }
    ((Map) localDclMaps.getFirst()).put(name, value);
  }


  /**
   * A definition in the named ruleset context the session is in (see RuleSession.setRulesetName)
   * replaces the one of the same name executed before; in "main" that is a multiple definition.
   */
  private boolean inNamedContext(QNameHelper qname) {
    // setRulesetName pushes the context's name right above "main"
    String context = rulesets.size() > 1 ? (String) rulesets.get(1) : main;
    return !main.equals(context) && context.equals(qname.getRuleset());
  }


  //=== FOLD SUPPORT =============================================================================


  FoldInfo getFoldInfo(boolean forMatches) {
    FoldInfo foldInfo = this.foldInfo;
    if (forMatches) {
      // For matches, the search skips fold frames that have no patterns and returns the nearest
      // enclosing frame that has them, or null if none does.
      while (foldInfo != null && !foldInfo.hasPatterns()) {
        foldInfo = foldInfo.previous;
      }
    }
    return foldInfo;
  }


  void newRulegroupHelper() {
    rulegroupHelper = new RulegroupHelper();
  }


  RulegroupHelper getRulegroupHelper() {
    return rulegroupHelper;
  }
}
