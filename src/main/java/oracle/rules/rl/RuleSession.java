package oracle.rules.rl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.rules.rl.analyze.RulesetAnalyzer;
import oracle.rules.rl.analyze.RulesetParser;
import oracle.rules.rl.analyze.Scope;
import oracle.rules.rl.analyze.TypeFactory;
import oracle.rules.rl.analyze.TypeHelper;
import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.FunctionSymbol;
import oracle.rules.rl.common.QNameHelper;
import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.common.TypeTypeCache;
import oracle.rules.rl.common.VariableSymbol;
import oracle.rules.rl.engine.Engine;
import oracle.rules.rl.engine.EngineConfig;
import oracle.rules.rl.exceptions.EngineException;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.InvocationException;
import oracle.rules.rl.exceptions.LogWriter;
import oracle.rules.rl.exceptions.Messages;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.exceptions.UndefinedException;
import oracle.rules.rl.extensions.ClassFilter;
import oracle.rules.rl.session.FactPackage;
import oracle.rules.rl.xml.RLFactory;
import oracle.rules.rl.xml.RulesetType;
import oracle.rules.rl.xml.TypeType;
import oracle.rules.rl.xpath.Link;
import oracle.rules.rl.xpath.RulesetGenerator;
import oracle.rules.rl.xpath.Step;
import oracle.rules.rl.xpath.XPathSession;

/**
 * Provides access to the rule language engine to execute rules. It is
 * the hub through which almost all interaction with the rule language is
 * controlled.
 *
 * <p>the following events will cause RuleLanguageExceptions to be logged.
 * <ul>
 * <li> constructor exceptions
 * <li> executeRuleset exceptions
 * <li> callFunction exceptions and exceptions while interpreting a function
 * <li> assertFact exceptions  (programming error severity)
 * <li> interpret exceptions (e.g. user interrupt; time slice expired) (operator error severity)
 * <li> List-related exceptions (e.g. external iterate with no head) (operator error, or possibly attack severity)
 * </ul>
 * Not logged because interpreted code responsibility
 * <ul>
 * <li> array index out of bounds
 * <li> list access exceptions (remove, insert, etc)
 * <li> List Iterator exceptions
 * </ul>
 *
 * @see RLObject
 **/
public class RuleSession implements Serializable {

    // constants for property names
    /**
     * Configuration property name, {@value}
     * value of this property specifies the <code>Locale</code> of this
     * RuleSession, default is <code>Locale.getDefault()</code>.
     */
    public static final String CFG_LOCALE = "oracle.rules.rl.configLocale";
    /**
     * Configuration property name, {@value}
     * value of this property specifies the name of this RuleSession, default is
     * ruleSession_&lt;systemHashCode&gt;_&lt;currentTime&gt;
     */
    public static final String CFG_SESSION_NAME = "oracle.rules.rl.configSessionName";
    /**
     * Configuration property name, {@value}
     * value of this property determines whether or not to enable logging.
     * If true, enable logging, else not.
     */
    public static final String CFG_LOGGING = "oracle.rules.rl.configLogging";
    /**
     * Deprecated configuration property, {@value}
     *
     * @deprecated This property has no effect.
     */
    @Deprecated
    public static final String CFG_DMS = "oracle.rules.rl.configDMS";
    /**
     * Configuration property name, {@value}
     * value of this property specifies application name.
     */
    public static final String CFG_APP_NAME = "oracle.rules.rl.configAppName";
    /**
     * Configuration property name, {@value}
     * value of this property indicates which engine watch flags are set.
     * Expressed as the logical 'or' of the WATCH_ constants.
     */
    public static final String CFG_WATCH = "oracle.rules.rl.watch";
    /**
     * watch rule firings for this RuleSession
     */
    public static final int WATCH_RULES = 1;
    /**
     * watch rule activations for this RuleSession
     */
    public static final int WATCH_ACTIVATIONS = 2;
    /**
     * watch fact operations for this RuleSession
     */
    public static final int WATCH_FACTS = 4;
    /**
     * watch pushes and pops for this RuleSession
     */
    public static final int WATCH_FOCUS = 8;
    /**
     * watch compilations for this RuleSession
     */
    public static final int WATCH_COMPILATIONS = 16;
    /**
     * watch all for this RuleSession
     */
    public static final int WATCH_ALL = 31;

    /**
     * Configuration property name, {@value}
     * value of this property specifies the decision trace level.
     */
    public static final String CFG_DECISION_TRACE_LEVEL = "oracle.rules.rl.trace.level";
    /**
     * turn off decision tracing.
     */
    public static final int DECISION_TRACE_OFF = 0;
    /**
     * turn on backward traceable decision tracing.
     */
    public static final int DECISION_TRACE_PRODUCTION = 1;
    /**
     * turn on raw decision tracing.
     */
    public static final int DECISION_TRACE_DEVELOPMENT = 2;
   /**
     * Configuration property name, {@value}
     * Value of this property specifies the maximum decision trace limit.
     */
    public static final String CFG_DECISION_TRACE_LIMIT = "oracle.rules.rl.trace.limit";

    /**
     * Configuration property name, {@value}
     * Value of this property specifies which RuleSession algorithm to use.
     */
    public static final String CFG_ALGORITHM = "oracle.rules.rl.algorithm";

    /**
     * Use the RETE algorithm
     */
    public static final int ALGORITHM_RETE = 1;

    /**
     * Use the NRE algorithm
     */
    public static final int ALGORITHM_NRE = 2;
    
    /**
     * Configuration property name, {@value}
     * Value of this property specifies if byte code be generated.
     */
    public static final String CFG_GENERATE_BYTE_CODE = "oracle.rules.rl.generateByteCode";

    /**
     * The name of the Logger to use for rule language engine logging
     */
    public static final String RL_LOGGER = "oracle.rules.rl";

    /**
     * Shared by every session in the JVM. They are filled once, by the first session constructed,
     * using that session's TypeFactory. They map a boxed class to its primitive rule type and to
     * its wrapper object type.
     */
    private static Map<Class, TypeType> toPrimitive = new HashMap<Class, TypeType>();
    private static Map<Class, TypeType> toWrapper = new HashMap<Class, TypeType>();
    /**
     * Volatile so a constructor on another thread sees the maps as filled only after initToMaps
     * has finished writing them.
     */
    private static volatile boolean toMapsInitialized = false;

    // session members
    private Locale locale;
    private RLFactory factory;
    private Scope scope;
    private TypeFactory type;
    private XPathSession xpathSession;
    private Object executeRulesetLock;
    /**
     * This cache belongs to this session only. Peers do not copy it.
     */
    private TypeTypeCache typeCache = new TypeTypeCache();
    private boolean loggingEnabled = true;
    private String appName;
    private String sessionName;
    private boolean supportsXPathEnabled = true;
    private int watchConfig;
    /**
     * -1 means no trace level was configured. processConfig rejects negative configured values, so
     * -1 can only mean "unset".
     */
    private int traceConfig = -1;
    /**
     * -1 means no trace limit was configured, in the same way as traceConfig.
     */
    private int traceLimit = -1;
    private boolean frozen = false;
    private int algorithm = ALGORITHM_RETE;
    private boolean generateByteCode = true;

    // rule engine members
    private Engine engine;

    // ruleset context, exceptions and logging
    private String rsName = "main";
    private ExceptionFactory xf;
    private transient Logger logger;
    /**
     * Becomes false once parsing, analysis or execution of a ruleset fails. Nothing here sets it
     * back to true.
     */
    private boolean valid = true;
    /**
     * Transient, so readObject must recreate it. Field initializers do not run during
     * deserialization.
     */
    private transient Map<String, ClassFilter> filterCache
        = new HashMap<String, ClassFilter>();

    /**
     * Constructs a rule session object and uses {@link
     * #CFG_LOCALE} to initialize the represented locale.
     * @param config a map of name --> value configuration pairs,
     * an asterisk (*) in the following list indicates the property has an
     * 'optional' default.
     * <ul>
     * <li> *CFG_LOCALE
     * <li> *CFG_LOGGING
     * <li> *CFG_DMS
     * <li> *CFG_APP_NAME
     * <li> *CFG_WATCH
     * <li> *CFG_DECISION_TRACE_LEVEL - no default
     * <li> *CFG_DECISION_TRACE_LIMIT - no default
     * <li> *CFG_ALGORITHM
     * </ul>
     * @throws oracle.rules.rl.exceptions.RLException critical error
     */
    public RuleSession(Map config) throws RLException {
        // A null ruleset list means the session is not frozen after construction.
        this(null, config);
    }

    /**
     * Constructs a rule session object and uses {@link
     * #CFG_LOCALE} to initialize the represented locale.
     * @throws oracle.rules.rl.exceptions.RLException critical error
     */
    public RuleSession() throws RLException {
        // The cast picks the Map overload. A bare null would be ambiguous with the peer
        // constructor.
        this((Map) null);
    }

    /**
     * Constructs a session with optional list of rulesets to load and freeze.
     * Once frozen, no new rules, functions, classes, etc. can be added, nor will
     * IdentifierExpressions be allowed to be transformed into Assert actions.
     * @param rulesets - the list of rules sets to execute, each list element
     * is a string to be interpreted as a ruleset.
     * @param config - the configuration Map, see the constructor that has
     * this same 2nd parameter for details.
     */
    public RuleSession(List<String> rulesets, Map config) throws RLException {
        try {
            // make sure we synchronize on a unique key as the lock is shared
            // by reference with peers created via the peer constructor
            executeRulesetLock = new String("executeRulesetLock");
            // A null config is treated like an empty map, so every property takes its default.
            if (config == null) {
                config = new HashMap();
            }
            // Must run first. It sets locale, rsName-dependent state and the engine flags used
            // just below.
            processConfig(config);
            // Built after processConfig, so exceptions use the configured locale.
            xf = new ExceptionFactory(locale, rsName, 0, 0);
            engine = Engine.newInstance(this, new EngineConfig(
                                            watchConfig,
                                            traceConfig,
                                            traceLimit,
                                            algorithm,
                                            generateByteCode));
            factory = new RLFactory();
            type = new TypeFactory(factory);
            scope = new Scope(this, factory);
            // Runs after the engine exists, because initLogger may install a LogWriter as the
            // engine's output writer.
            initLogger();
            // Only the first session builds the maps. initToMaps checks the flag again under the
            // lock.
            if (toMapsInitialized == false) {
                initToMaps();
            }
            // The engine needs the builtin symbols before any ruleset is executed.
            engine.setBuiltinSymbols(scope.getAnalyzerSymbols());
            xpathSession = new XPathSession(new ExceptionFactory(locale));
            // Declare java.lang.Object as a fact class with all its properties hidden
            executeRuleset(
                "fact class java.lang.Object { hide property *; }");
            // Runs after java.lang.Object is declared, so the generated fact classes can build on
            // that declaration.
            executeRuleset(RulesetGenerator.getFactClasses());
            // Any non-null list freezes the session, even an empty one. After this, parse rejects
            // every further ruleset.
            if (rulesets != null) {
                for (String ruleset : rulesets) {
                    executeRuleset(ruleset);
                }
                // The engine is frozen before the flag is set. If any ruleset above throws,
                // neither happens and the exception is rethrown.
                engine.freeze();
                frozen = true;
            }
        } catch (RLException e) {
            logIt(e);
            throw e;
        }

    }

    /**
     * Creates a peer. It shares the lock, factory, scope, type factory and XPath session with the
     * given session, but gets its own engine instance. rsName keeps its initializer value "main"
     * and is not copied from the peer. Once peers exist, parse refuses new rulesets on either
     * side.
     */
    public RuleSession(RuleSession peer) throws RLException {
        try {
            // Sharing the same lock object serializes ruleset execution across all peers.
            executeRulesetLock = peer.executeRulesetLock;
            loggingEnabled = peer.loggingEnabled;
            appName = peer.appName;
            sessionName = peer.sessionName;
            supportsXPathEnabled = peer.supportsXPathEnabled;
            locale = peer.locale;
            factory = peer.factory;
            scope = peer.scope;
            type = peer.type;
            // Uses this object's own rsName, which is still "main" at this point.
            xf = new ExceptionFactory(locale, rsName, 0, 0);
            engine = peer.engine.newPeerInstance(this);
            initLogger();
            xpathSession = peer.xpathSession;
            // Runs after initLogger, so the peer's output writer is already set when the engine
            // finishes peer setup.
            engine.completePeerInit(peer.engine);
        } catch (RLException e) {
            logIt(e);
            throw e;
        }
    }

    /**
     * Returns the Writer used for logging actions of the rule language.
     */
    public Writer getOutputWriter() {
        return engine.getOutputWriter();
    }

    /**
     * Changes the Writer used for logging actions of the rule language
     * engine. Note that the buffering of output is a responsibility of
     * the caller.
     * @param writer
     */
    public void setOutputWriter(Writer writer) {
        engine.setOutputWriter(writer);
    }

    /**
     * Returns the name of this rule session.
     * @return the name of this rule session.
     */
    public String getName() {
        return sessionName;
    }

    /**
     * Returns name of ruleset currently in context.
     * Helpful for matching exceptions with their source text
     * when multiple rulesets have been executed
     * @see #executeRuleset(Reader)
     * @see #executeRuleset(String)
     */
    public String getRulesetName() {
        // Synchronized with setRulesetName so a reader never sees a name while it is being
        // changed.
        synchronized (this) {
            return rsName;
        }
    }

    /**
     * Sets the name of the ruleset in context.
     * Helpful for matching exceptions with their source text when multiple
     * rulesets have been executed.  When ruleset execution on a given name
     * takes place, any symbols already associated with the name are overwritten.
     * Setting the name to "main" puts the RuleSession in the default context,
     * in which execution on a name results in collisions throwing an exception
     * if the ruleset has already been executed. Fact classes are not affected
     * by setting the ruleset name.
     */
    public void setRulesetName(String newRsName) {
        // The scope keeps at most one pushed ruleset name above "main". Going from "main" to "a"
        // pushes "a". Going from "a" to "b" pops "a" and pushes "b". Going from "b" to "main" only
        // pops. Setting "main" while already in "main" does nothing.
        synchronized (this) {
            // The scope is shared with peers, so its push/pop stack is guarded by its own monitor
            // as well.
            synchronized (this.scope) {
                if (this.rsName.equals("main")) {
                    if (! newRsName.equals("main")) {
                        this.rsName = newRsName;
                        scope.pushRuleset(newRsName);
                    }
                } else {
                    scope.popRuleset();
                    this.rsName = newRsName;
                    if (! newRsName.equals("main")) {
                        scope.pushRuleset(newRsName);
                    }
                }
            }
            // Rebuilt so later exceptions report the new ruleset name.
            xf = new ExceptionFactory(locale, rsName, 0, 0);
        }
    }

    /**
     * Returns the Locale of this rule session, which was
     * initialized during execution of the constructors.
     *
     * @return the locale for this rule session.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Parses and executes a ruleset.
     *
     * @param ruleset - a string containing a source code representation.
     *
     * @throws RLException execution error (semantic check, timeout,
     *  IO, etc.)
     */
    public void executeRuleset(String ruleset) throws RLException {
        // All parsing and interpretation goes through this lock, which is shared with peers.
        synchronized (executeRulesetLock) {
            executeRuleset(parse(ruleset));
        }
    }

    /**
     * Parses and executes a ruleset.
     *
     * @param ruleset - a reader containing a source code representation.
     *
     * @throws RLException execution error (semantic check, timeout,
     *  IO, etc.)
     */
    public void executeRuleset(Reader ruleset) throws RLException {
        synchronized (executeRulesetLock) {
            executeRuleset(parse(ruleset));
        }
    }

    /**
     * Parses and analyzes a ruleset without interpreting it. On any RLException the analyzer
     * globals are cleared and the session is marked invalid before the exception is rethrown.
     */
    private RulesetType parse(Reader ruleset) throws RLException {
        try {
            // Checked before parsing, so a frozen session never reads the reader.
            if (frozen) {
                throw xf.createFreezeViolationException();
            }
            // Both the session and its peers share the scope, so new definitions are refused while
            // peers exist.
            if (hasPeers()) {
                throw xf.createPeerViolationException();
            }
            RulesetType ruleseq =
                RulesetParser.parse(ruleset, factory, new ExceptionFactory(xf, 0, 0));
            // A ruleset without its own name takes the name currently in context. For example,
            // with rsName "main" an unnamed ruleset is named "main".
            if (ruleseq.getQname() == null) {
                ruleseq.setQname(getRulesetName());
            }
            ruleseq.setSource(ruleseq.getQname());
            // The analyzer resolves names against the engine's current symbols, so it sees
            // everything already interpreted.
            scope.setEngineGlobals(engine.getSymbols());
            RulesetAnalyzer.analyze(ruleseq, factory, scope, xpathSession);
            return ruleseq;
        } catch (RLException e) {
            logIt(e);
            scope.clearAnalyzerGlobals();
            valid = false;
            throw e;
        }
    }

    private RulesetType parse(String ruleset) throws RLException {
        return parse(new StringReader(ruleset));
    }

    /**
     * Interprets a ruleset that parse has already analyzed. It must run under executeRulesetLock,
     * as both public callers do.
     */
    private void executeRuleset(RulesetType ruleset) throws RLException {
        try {
            // A null ruleset is reported as an RLException, so it is logged and marks the session
            // invalid like any other failure.
            if (ruleset == null) {
                throw xf.createNullPointerException();
            }
            // Takes the symbols the analyzer collected and resets the analyzer globals in one
            // step. The same symbols are then given to the engine.
            Symbols symbols = scope.clearAnalyzerGlobals();
            engine.interpret(ruleset, symbols);
        } catch (RLException e) {
            logIt(e);
            valid = false;
            throw e;
        }
    }

    /**
     * Invoke a global function.
     *
     * @param name  - the name of the function to execute
     *
     * @throws RLException - the function is basically compiled
     *   interpreted,  an exception can occur at anytime and anywhere
     *   within the function
     *
     */
    public Object callFunction(String name) throws RLException {
        return callFunctionWithArgumentList(name, Collections.EMPTY_LIST);
    }

    /**
    * Invoke a global function with a single argument
    * This is a more efficient implementation of
    * {@link #callFunctionWithArguments
    * callFunctionWithArguments(name, new Object() {arg})}
    *
    * @param name  - the name of the function to execute
    * @param arg - value of argument
    *
    * @throws RLException - the function is basically compiled
    *   interpreted,  an exception can occur at anytime and anywhere
    *   within the function
    *
    */
    public Object callFunctionWithArgument(String name, Object arg)
                throws RLException {
        return callFunctionWithArgumentList(name, Collections.singletonList(arg));
    }

    /**
     * Invoke a global function using an array of arguments
     * This is a more efficient implementation of
     * {@link #callFunctionWithArguments
     * callFunctionWithArguments(name, arg0, arg1, ...)}
     *
     * @param name  - the name of the function to execute
     * @param args - value of arguments
     *
     * @throws RLException - the function is basically compiled
     *   interpreted,  an exception can occur at anytime and anywhere
     *   within the function
     *
     */
    public Object callFunctionWithArgumentArray(String name, Object[] args)
                throws RLException {
        // A null array is treated as no arguments.
        return callFunctionWithArgumentList(name, args != null ? Arrays.asList(args) :
                                                                 Collections.EMPTY_LIST);
    }

    /**
     * Invoke a global function using a variable-length
     * argument list
     *
     * @param name  - the name of the function to execute
     * @param args  - a variable length list of arguments
     *
     * @throws RLException - the function is basically compiled
     *   interpreted,  an exception can occur at anytime and anywhere
     *   within the function
     *
     */
    public Object callFunctionWithArguments(String name, Object... args)
                throws RLException {
        // A null varargs array, for example from an explicit (Object[]) null, is treated as no
        // arguments.
        return callFunctionWithArgumentList(name, args != null ? Arrays.asList(args) :
                                            Collections.EMPTY_LIST);
    }

    /**
     * Invoke a global function.
     *
     * @param name  - the name of the function to execute
     * @param args  - a list of arguments
     *
     * @throws RLException - the function is basically compiled
     *   interpreted,  an exception can occur at anytime and anywhere
     *   within the function
     *
     */
    public Object callFunctionWithArgumentList(String name, List args)
                throws RLException {
        // Overload resolution with boxing retries. Each boxed argument first counts as its
        // primitive type and is marked ambiguous. Whenever lookup throws InvocationException, one
        // ambiguous argument is switched between primitive and wrapper, and lookup is tried again.
        // For two Integer arguments the order tried is (int,int), then (Integer,int), then
        // (int,Integer), then (Integer,Integer). After that the retries stop.
        if (args == null) {
            args = Collections.EMPTY_LIST;
        }
        int size = args.size();
        BitSet ambiguous = new BitSet(size);
        BitSet tried = new BitSet(size);
        TypeType[] argList = initialArgTypes(args, ambiguous, tried);
        boolean done = false;
        int start = 0;
        try {
            while (!done) {
                FunctionSymbol.Signature fs = null;
                QNameHelper qn = null;
                try {
                    qn = new QNameHelper(name, true);
                    fs = scope.getFunction(qn, argList, xf);
                    // A missing function throws UndefinedException. That is not caught below, so
                    // it leaves the loop at once without any retry.
                    if (fs == null) {
                        throw xf.createUndefinedException(name);
                    }
                    done = true;
                }
                catch (InvocationException ie) {}

                if (done) {
                    // The original argument values are passed unchanged. Only their assumed types
                    // changed during resolution.
                    return engine.callFunction(qn.getSignatureName(), args, fs.getParameters(), fs.getReturns());
                } else {
                    // There are no more combinations when no argument was boxed, or when every
                    // ambiguous argument has been switched to its wrapper type.
                    if (ambiguous.isEmpty() || ambiguous.equals(tried)) {
                        throw xf.createArgTypeInvocationException();
                    } else {
                        start = nextArgTypes(args, ambiguous, tried, argList, start);
                    }
                }
            }
        } catch (RLException e) {
            logIt(e);
            throw e;
        }
        // not reached; the loop only exits by return or throw
        return null;
    }

    // args should never be null
    private TypeType[] initialArgTypes(final List args, BitSet ambiguous,
                                       BitSet tried) {
        int size = args.size();
        TypeType[] argList = new TypeType[size];
        for (int x = 0; x < size; x++) {
            Object arg = args.get(x);
            // A null argument gets the null type. It is never ambiguous, so it is never retried.
            if (arg == null) {
                argList[x] = type.nullType();
                continue;
            }
            Class c = arg.getClass();
            // The exact class is looked up, so only the eight standard wrapper classes count as
            // ambiguous.
            TypeType t = toPrimitive.get(c);
            if (t != null) {
                argList[x] = t;
                ambiguous.set(x);
            } else if (c.isArray()) {
                if (arg instanceof int[]) {
                    argList[x] = type.intArrayType();
                } else if (arg instanceof long[]) {
                    argList[x] = type.longArrayType();
                } else if (arg instanceof short[]) {
                    argList[x] = type.shortArrayType();
                } else if (arg instanceof byte[]) {
                    argList[x] = type.byteArrayType();
                } else if (arg instanceof char[]) {
                    argList[x] = type.charArrayType();
                } else if (arg instanceof double[]) {
                    argList[x] = type.doubleArrayType();
                } else if (arg instanceof float[]) {
                    argList[x] = type.floatArrayType();
                } else if (arg instanceof boolean[]) {
                    argList[x] = type.booleanArrayType();
                } else if (arg instanceof String[]) {
                    argList[x] = type.stringArrayType();
                } else if (arg instanceof Object[]) {
                    argList[x] = type.objectArrayType(
                            arg.getClass().getComponentType().getName());
                }
            } else if (arg instanceof RLObject) {
                argList[x] = type.rlObjectType((RLObject) arg);
            } else {
                argList[x] = type.objectType(arg.getClass().getName());
            }
        }
        return argList;
    }

    /**
     * Steps to the next combination, counting over the ambiguous arguments at or after start:
     * each wrapper becomes primitive again until a primitive becomes wrapper. It returns 0, where
     * the next step starts. The caller must make sure ambiguous is not empty, or this loop never
     * ends.
     */
    private int nextArgTypes(List args, BitSet ambiguous, BitSet tried,
                             TypeType[] argList, int start) {
        // wraps around to the first ambiguous argument when none is left after start
        while (true) {
            int pos = ambiguous.nextSetBit(start);
            if (pos >= 0) {
                // A set bit in tried means this position currently holds its wrapper type.
                tried.flip(pos);
                if (tried.get(pos)) {
                    argList[pos] = toWrapper.get(args.get(pos).getClass());
                    return 0;
                } else {
                    argList[pos] = toPrimitive.get(args.get(pos).getClass());
                }
                start = pos + 1;
                continue;
            }
            // Nothing ambiguous remains at or after start, so the search starts again from the
            // first argument.
            start = 0;
        }
    }

    /**
     * Decomposes a in-memory regular java object (or primitive type, or array)
     * into a RL object with <code>initRLObject</code> having been called
     * on each RLObject allocated.
     * The object inserted per this call is added to the <code>recent</code>
     * list if reached.
     * <p>
     * If an error occurs during the assertion attempt,
     * an attempt will be made to retract any objects (and any of their
     * children, recursively) that were successfully asserted.
     *
     * @param o the object graph to be analyzed for allocation &amp;
     * assertion.
     *
     * @return the same object is returned to simplify Strings etc.
     *
     * @throws RLException
     */
    public Object assertTree(Object o) throws RLException {
        // If the assertion fails, retracting the root is attempted as best effort. Errors from the
        // retract are ignored so that the original exception is the one logged and thrown.
        try {
            engine.assertObjectGraph(o);
        } catch (RLException e) {
            try {
                callFunctionWithArgument("retract", o);
            } catch (Exception e2) {
            }
            logIt(e);
            throw e;
        }
        return o;
    }

    /**
     * Decomposes a in-memory regular java object (or primitive type, or array)
     * into a RL object with <code>initRLObject</code> having been called
     * on each RLObject allocated.
     * The object that has the <code>handle</code> field filled in per the
     * specified <code>name</code> argument.
     * <p>
     * If an error occurs during the assertion attempt,
     * an attempt will be made to retract any objects (and any of their
     * children, recursively) that were successfully asserted.
     *
     * @param o the object graph to be analyzed for allocation &amp;
     * assertion.
     *
     * @return the same object is returned to simplify Strings etc.
     *
     * @throws RLException
     */
    public Object assertTree(String name, Object o) throws RLException {
        try {
            engine.assertObjectGraph(name, o);
        } catch (RLException e) {
            try {
                callFunctionWithArgument("retract", o);
            } catch (Exception e2) {
            }
            logIt(e);
            throw e;
        }
        return o;
    }

    /**
     * Decompose a in-memory regular java object into a RL object and assert the
     * object graph, using the specified <code>xpath</code> to match any object
     * within that graph. The <code>name</code> parameter represents the base
     * "tag" being used, separating multiple groups of rules that are
     * independent from each other.
     * <ul>
     *   <li>You can only have one group per name at any point in time. I.e. if
     *       you call <code>assertXPath("foo", ...)</code>, then nested call
     *       <code>assertXPath("foo", ...)</code> would be an error but calls
     *       with name <code>"foo-bar"</code> (or any name not starting with
     *       <code>"foo."</code>) would be fine</li>
     *   <li>You, the caller, don't have to do any cleanup -- no need to
     *       retract any of the facts that were asserted. Upon successful
     *       completion of this method call, all facts successfully asserted
     *       will be retracted.</li>
     *   <li>If an <em>error</em> occurs during the assertion attempt, an
     *       attempt will be made to retract all facts that were successfully
     *       asserted. No additional cleanup will be needed for facts matching
     *       rules in the current group, but no effort is made to retract facts
     *       that were asserted and matched rules in other rulesets.</li>
     *   <li>It's your responsibility to ensure that only one call to one of
     *       the assertXPath methods is pending at a time.</li>
     *   <li><strong>Warning!</strong> If you do not consume all the facts
     *       asserted through your group <em>before completing this method
     *       call</em> then you will leave the RuleSession in an undefined
     *       state. The facts that were consumed as a result of your session
     *       will be retracted before running further rules, though any actions
     *       you fail to consume of those that have been <code>notify</code>'ed
     *       will be consumed, and you'll have no recourse.
     * </ul>
     * <p>
     * If {@link #isSupportsXPathEnabled()} returns false, this method
     * will assert the entire object graph. Notably, it will not
     * run rulesets or invoke functions in a ruleset for processing the
     * xpath. It then only accepts the xpath "//*" and asserts the object
     * graph as assertTree(name, o) does.
     *
     * @param name the "tag" for this object graph
     * @param o the object graph to be analyzed for allocation &amp;
     * assertion.
     * @param xpath an xpath expression for an object inside <code>o</code>.
     *
     * @throws RLException
     */
    @Deprecated
    public void assertXPath(String name, Object o, String xpath)
        throws RLException {
        if (supportsXPathEnabled) {
            fullAssertXPath(name, o, xpath);
        } else {
            abridgedAssertXPath(name, o, xpath);
        }
    }

    /**
     * Order matters here. The caller's ruleset stack is saved and cleared first, so only the XPath
     * rulesets run. The link and step are asserted before running. The finally block restores the
     * saved stack whether or not an error occurred.
     */
    private void fullAssertXPath(String name, Object o, String xpath) throws RLException {
        Step s = null;
        Link l = null;
        String[] ruleStack = null;
        synchronized (executeRulesetLock) {
            try {
                s = xpathSession.compileXPath(xpath, name);
                l = new Link(o, "root", null, s);
                // The stack is read before clearing it. If this call fails, ruleStack stays null
                // and nothing is restored.
                ruleStack = (String[]) callFunction("getRulesetStack");
                callFunction("clearRulesetStack");
                callFunctionWithArgument("assert", l);
                callFunctionWithArgument("assert", s);
                // The pushed and run names are formed from the group name. For "foo" they are
                // "foo.__xpath" and "foo.__xpathStep".
                callFunctionWithArgument("pushRuleset", name + ".__xpath");
                callFunctionWithArgument("run", name + ".__xpathStep");
            } catch (RLException e) {
                // On failure, every step in the compiled chain is retracted, then the root object,
                // then the link. Each retract ignores its own errors, so one failure does not stop
                // the rest.
                Step tmp = s;
                s = null;
                while (tmp != null) {
                    try {
                        callFunctionWithArgument("retract", tmp);
                    } catch (Exception e2) {
                    }
                    tmp = tmp.getNext();
                }
                try {
                    if (o != null) {
                        callFunctionWithArgument("retract", o);
                    }
                } catch (Exception e2) {
                }
                try {
                    if (l != null) {
                        callFunctionWithArgument("retract", l);
                    }
                } catch (Exception e2) {
                }
                logIt(e);
                throw e;
            } finally {
                if (ruleStack != null) {
                    callFunctionWithArgument("setRulesetStack", ruleStack);
                }
            }
        }
    }

    private void abridgedAssertXPath(String name, Object o, String xpath)
        throws RLException {
        if (!xpath.equals("//*")) {
            throw xf.createIllegalArgumentException(xpath, "assertXPath");
        }
        try {
            engine.assertObjectGraph(name, o);
        } catch (RLException e) {
            try {
                callFunctionWithArgument("retract", o);
            } catch (Exception e2) {
            }
            logIt(e);
            throw e;
        }
    }

    /**
     * Provide access to the parse tree, symbols and fact classes from a ruleset parsed at run
     * time.
     */
    public class ParsedRulesetInfo {
        private RulesetType _parseTree;
        private oracle.rules.rl.session.Ruleset _symbols;
        private FactPackage _factClasses;

        /**
         ** Gets the resulting parse tree produced by parsing a ruleset.
         */
        public RulesetType getParseTree() {
            return _parseTree;
        }

        /**
         * Sets parse tree
         */
        private void setParseTree(RulesetType parseTree) {
            _parseTree = parseTree;
        }

        /**
         * Gets the ruleset's symbol table.
         */
        public oracle.rules.rl.session.Ruleset getSymbols() {
            return _symbols;
        }

        /**
         * Sets symbols
         */
        private void setSymbols(oracle.rules.rl.session.Ruleset symbols) {
            _symbols = symbols;
        }

        /**
         * Gets fact classes implied by parsing the ruleset.
         */
        public FactPackage getFactClasses() {
            return _factClasses;
        }

        /**
         * Sets fact classes
         */
        private void setFactClasses(FactPackage factClasses) {
            _factClasses = factClasses;
        }
    }

    /**
     * Parses a ruleset without changing the state of the engine.
     * If the freeze operation had occurred, a freeze exception is thrown.
     *
     * @param ruleset A String containing a source code representation.
     * @return parse results
     * @throws RLException freeze or peer violation, syntax or semantic error
     */
    public ParsedRulesetInfo parseRuleset(String ruleset) throws RLException {
        // The analyzer symbols are taken out while still holding the lock, so another ruleset
        // parsed in between cannot replace them and a later executeRuleset does not see them.
        ParsedRulesetInfo info = new ParsedRulesetInfo();
        synchronized (executeRulesetLock) {
            info.setParseTree(parse(ruleset));
            Symbols symbols = scope.clearAnalyzerGlobals();
            info.setSymbols(new oracle.rules.rl.session.Ruleset(symbols));
            info.setFactClasses(new FactPackage(symbols));
        }
        return info;
    }

    /**
     * Parses a ruleset without changing the state of the engine.
     * If the freeze operation had occurred, a freeze exception is thrown.
     *
     * @param ruleset A reader containing a source code representation.
     * @return parse results
     * @throws RLException freeze or peer violation, syntax or semantic error
     */
    public ParsedRulesetInfo parseRuleset(Reader ruleset) throws RLException {
        ParsedRulesetInfo info = new ParsedRulesetInfo();
        synchronized (executeRulesetLock) {
            info.setParseTree(parse(ruleset));
            Symbols symbols = scope.clearAnalyzerGlobals();
            info.setSymbols(new oracle.rules.rl.session.Ruleset(symbols));
            info.setFactClasses(new FactPackage(symbols));
        }
        return info;
    }

    /**
     * Throws UndefinedException both for an unknown class name and for a class symbol that has no
     * RLClass yet.
     */
    RLClass getRLClass(String className) throws UndefinedException {
        ClassSymbol cs = scope.getEngineGlobals().getClass(className);
        RLClass rlc;
        if (cs == null || (rlc = cs.getRLClass()) == null) {
            throw xf.createUndefinedException(className);
        }
        return rlc;
    }

    /**
     * Decomposes a RL fact into component parts and allocates symbols
     * for the boolean, int, java.lang.String, and arrays of the
     * same. The object passed to this method is not added to the
     * <code>recent</code> list because it is assumed that the caller
     * of this method is making the decision to assert that object
     * into memory.
     *
     * @param o object to initialize.
     *
     * @throws RLException
     */
    void initRLObject(RLObject o) throws RLException {
        try {
            engine.initRLObject(o);
        } catch (RLException e) {
            logIt(e);
            throw e;
        }
    }

    /**
     * Return iterator for fact objects.
     */
    public Iterator getFactObjects() {
        return engine.getFactObjects();
    }

    /**
     * Return iterator for fact objects matching the filter, which
     * permits advanced selection criteria used to improve efficiency.
     */
    public Iterator getFactObjects(ObjectFilter filter) {
        return engine.getFactObjects(filter);
    }

    /**
     * Return iterator for Ids.
     */
    public Iterator getFactIds() {
        return engine.getFactIds();
    }

    public Ruleset getRuleset(String name) {
        return engine.getRuleset(name);
    }

    public Map<String, Ruleset> getRulesets() {
        return engine.getRulesets();
    }

    /**
     * @param enabled
     * true to enable or false to disable XPath.
     * @return the previous setting
     */
    public boolean setSupportsXPathEnabled(boolean enabled) {
        // Returns the previous setting so a caller can restore it later.
        boolean result = supportsXPathEnabled;
        supportsXPathEnabled = enabled;
        return result;
    }

    /**
     * Used to test XPath enablement settings
     * @return true if XPath support is enabled
     */
    public boolean isSupportsXPathEnabled() {
        return supportsXPathEnabled;
    }

    public Object getVariable(String name) throws RLException {
        try {
            QNameHelper qn = new QNameHelper(name);
            Object obj = scope.getVariable(qn);
            String qname = qn.getQName();
            if (obj == null || ! (obj instanceof VariableSymbol)) {
                throw xf.createUndefinedException(qname);
            }
            return engine.getVariable(qname, ((VariableSymbol) obj).getType());
        } catch (RLException e) {
            logIt(e);
            throw e;
        }
    }

    public void setVariable(String name, Object value) throws RLException {
        // Typed with the same boxing rules as function arguments. For an Integer value, the
        // variable is tried first as int and then as Integer.
        List args = new ArrayList(1);
        args.add(value);
        BitSet ambiguous = new BitSet(1);
        BitSet tried = new BitSet(1);
        TypeType[] argList = initialArgTypes(args, ambiguous, tried);
        TypeType vtype = argList[0];
        try {
            QNameHelper qn = new QNameHelper(name);
            Object var = scope.getVariable(qn);
            String qname = qn.getQName();
            if (var == null || ! (var instanceof VariableSymbol)) {
                throw xf.createUndefinedException(qname);
            }
            TypeHelper helper = new TypeHelper(scope);
            TypeType vtyp = ((VariableSymbol) var).getType();
            boolean done = helper.isAssignableFrom(vtyp, vtype);
            int start = 0;
            while (!done) {
                // A single boxed value allows only one retry. After its wrapper type has been
                // tried, tried equals ambiguous, and a conversion error is thrown.
                if (ambiguous.isEmpty() || ambiguous.equals(tried)) {
                    throw xf.createConversionException(TypeFactory.name(vtype),
                                                       TypeFactory.name(vtyp));
                }
                // The returned index is ignored. With only position 0, the search always starts
                // from 0.
                nextArgTypes(args, ambiguous, tried, argList, start);
                vtype = argList[0];
                done = helper.isAssignableFrom(vtyp, vtype);
                start = 0;
            }
            // The value is passed as given, to be stored as the variable's type.
            engine.setVariable(qname, vtyp, value);
        } catch (RLException e) {
            logIt(e);
            throw e;
        }
    }

    /**
     * Indicates whether parsing or executing a ruleset has failed, which
     * leaves the rule session in an undefined state. Any operations past
     * the first failure of a rule session should be considered suspect.
     *
     * @return false once such a failure has occurred
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Indicates that freeze has been called on this rule session.
     */
    public boolean isFrozen() {
        return frozen;
    }

    /**
     * Indicates that this rule session is safe to have peers
     */
    public boolean isSafeToHavePeers() {
        return engine.isSafeToHavePeers();
    }

    /**
     * Indicates that this rule session has peers
     */
    public boolean hasPeers() {
        return engine.hasPeers();
    }

    private void processConfig(Map config) throws RLException {
        // A local factory with the default locale, because the session locale is not known until
        // CFG_LOCALE has been read.
        ExceptionFactory xf = new ExceptionFactory(Locale.getDefault(), rsName, 0, 0);
        Locale l = (Locale) getParameter(config, RuleSession.CFG_LOCALE,
                                         Locale.class, xf);
        if (l == null) {
            l = Locale.getDefault();
        }
        this.locale = l;

        // The CFG_LOGGING system property applies only when the config map has no value for it. A
        // config Boolean always wins.
        String logging = System.getProperty(RuleSession.CFG_LOGGING);
        Boolean b = (Boolean) getParameter(config,
                                           RuleSession.CFG_LOGGING,
                                           Boolean.class, xf);
        if (b != null) {
            loggingEnabled = b.booleanValue();
        } else if (logging != null) {
            loggingEnabled = Boolean.parseBoolean(logging);
        }

        String sessionName = (String) getParameter(config,
                                                  RuleSession.CFG_SESSION_NAME,
                                                  String.class, xf);
        // For example, "ruleSession_12345_" followed by the current time in milliseconds.
        if (sessionName == null) {
            sessionName =  "ruleSession_" + System.identityHashCode(this) + "_" +
                System.currentTimeMillis();
        }
        this.sessionName = sessionName;

        this.appName = (String) getParameter(config,
                                             RuleSession.CFG_APP_NAME,
                                             String.class, xf);

        Integer watch = (Integer) getParameter(config,
                                               RuleSession.CFG_WATCH,
                                               Integer.class, xf);
        if (watch != null) {
            watchConfig = watch.intValue();
        }

        Integer traceLevel = (Integer) getParameter(config,
                                                    RuleSession.
                                                    CFG_DECISION_TRACE_LEVEL,
                                                    Integer.class, xf);
        if (traceLevel != null) {
            // Negative levels are rejected. A missing level leaves traceConfig at -1.
            if (traceLevel.intValue() < 0) {
                throw xf.createIllegalArgumentException(traceLevel.toString(),
                    "RuleSession");
            }
            traceConfig = traceLevel.intValue();
        }

        Integer traceLimit = (Integer) getParameter(config,
                                                    RuleSession.
                                                    CFG_DECISION_TRACE_LIMIT,
                                                    Integer.class, xf);
        if (traceLimit != null) {
            // Negative limits are rejected. A missing limit leaves traceLimit at -1.
            if (traceLimit.intValue() < 0) {
                throw xf.createIllegalArgumentException(traceLimit.toString(),
                    "RuleSession");
            }
            this.traceLimit = traceLimit.intValue();
        }

        // The system property is used only when the config map has no algorithm. Only the exact
        // string "nre" selects NRE.
        String algorithm = System.getProperty(RuleSession.CFG_ALGORITHM);
        Integer i = (Integer) getParameter(config,
                                           RuleSession.CFG_ALGORITHM,
                                           Integer.class, xf);
        if (i != null) {
            // Any integer other than the two ALGORITHM_ constants silently becomes RETE. No error
            // is thrown.
            if (i.intValue() == ALGORITHM_RETE ||
                i.intValue() == ALGORITHM_NRE) {
                this.algorithm = i.intValue();
            } else {
                // Set rete by default
                this.algorithm = ALGORITHM_RETE;
            }
        } else if (algorithm != null) {
            if (algorithm.equals("nre")) {
                this.algorithm = ALGORITHM_NRE;
            } else {
                this.algorithm = ALGORITHM_RETE;
            }
        }
        
        Boolean genByteCode = (Boolean) getParameter(config,
                                           RuleSession.CFG_GENERATE_BYTE_CODE,
                                           Boolean.class,
                                           xf);
        
        if (genByteCode != null) {
            generateByteCode = genByteCode.booleanValue();
        }
    }

    private Object getParameter(Map config, String paramName, Class paramType,
                                ExceptionFactory xf) throws RLException {
        Object value = config.get(paramName);
        // A null or missing value is returned as null. A value of the wrong type is rejected with
        // the property name and the actual class.
        if (value != null && !paramType.isInstance(value)) {
            throw xf.createIllegalArgumentException(paramName + " : " +
                value.getClass().getName(), "RuleSession.RuleSession");
        }
        return value;
    }

    /**
     * The flag is checked again under the lock, so two sessions constructed at once fill the maps
     * only once.
     */
    private void initToMaps() {
        synchronized (toPrimitive) {
            if (toMapsInitialized) {
                return;
            }
            toPrimitive.put(Boolean.class, type.booleanType());
            toPrimitive.put(Byte.class, type.byteType());
            toPrimitive.put(Short.class, type.shortType());
            toPrimitive.put(Character.class, type.charType());
            toPrimitive.put(Integer.class, type.intType());
            toPrimitive.put(Long.class, type.longType());
            toPrimitive.put(Float.class, type.floatType());
            toPrimitive.put(Double.class, type.doubleType());

            toWrapper.put(Boolean.class, type.objectType(
                                                        Boolean.class.getName()));
            toWrapper.put(Byte.class, type.objectType(Byte.class.getName()));
            toWrapper.put(Short.class, type.objectType(Short.class.getName()));
            toWrapper.put(Character.class,
                          type.objectType(Character.class.getName()));
            toWrapper.put(Integer.class, type.objectType(Integer.class.getName()));
            toWrapper.put(Long.class, type.objectType(Long.class.getName()));
            toWrapper.put(Float.class, type.objectType(Float.class.getName()));
            toWrapper.put(Double.class, type.objectType(Double.class.getName()));
            // Set last, so no other session skips initialization before both maps are complete.
            toMapsInitialized = true;
        }
    }

    private void initLogger() {
        // When logging is disabled, logger stays null. Then logIt does nothing and the engine's
        // output writer is left unchanged.
        if (loggingEnabled) {
            logger = Logger.getLogger(RuleSession.RL_LOGGER, Messages.class.getName());
            setOutputWriter(new LogWriter(logger));
        }
    }

    private void logIt(RLException e) {
        if (logger == null) {
            return;
        }
        // The message ID and arguments are resolved through the Messages resource bundle.
        logger.log(Level.SEVERE, e.getMsgID(), e.getArgs());
        StringWriter trace = new StringWriter();
        PrintWriter tw = new PrintWriter(trace);
        e.printRLStackTrace(tw);
        // Only engine exceptions also get the Java stack trace. Other exceptions log only the
        // rule-language stack.
        if (e instanceof EngineException) {
            e.printStackTrace(tw);
        }
        tw.flush();
        logger.log(Level.SEVERE, trace.toString());
    }

    /**
     * Get the logger for this RuleSession, this is currently the logger
     * RuleSession.RL_LOGGER
     * @return the logger for this RuleSession, or null if logging is disabled
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Returns the cached ClassFilter for the given filter string,
     * creating it on first use.
     */
    public ClassFilter getClassFilter(String filterString) throws RLException {
        // Synchronized on this session, so one filter string maps to a single shared ClassFilter
        // instance.
        synchronized (this) {
            ClassFilter result = filterCache.get(filterString);
            if (result == null) {
                result = new ClassFilter(filterString, this);
                filterCache.put(filterString, result);
            }
            return result;
        }
    }

    /**
     * Interns a TypeType in this session's type cache.
     */
    public TypeType internTypeType(TypeType tEntry) {
        return typeCache.intern(tEntry);
    }

    // serialization support

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The write order defines the stream format. readObject must read the same fields in
        // exactly this order.
        out.writeObject(locale);
        out.writeObject(factory);
        out.writeObject(scope);
        out.writeObject(type);
        out.writeObject(xpathSession);
        out.writeObject(executeRulesetLock);
        out.writeObject(typeCache);
        out.writeBoolean(loggingEnabled);
        out.writeObject(appName);
        out.writeObject(sessionName);
        out.writeBoolean(supportsXPathEnabled);
        out.writeInt(watchConfig);
        out.writeInt(traceConfig);
        out.writeInt(traceLimit);
        out.writeBoolean(frozen);
        out.writeInt(algorithm);
        out.writeBoolean(generateByteCode);
        // The engine's symbols are written before the engine itself. On read they are needed to
        // rebind classes and to finish the scope and engine.
        out.writeObject(engine.getSymbols());
        out.writeObject(engine);
        out.writeObject(rsName);
        out.writeObject(xf);
        out.writeBoolean(valid);
    }

    private void readObject(ObjectInputStream in) throws IOException,
                                                         ClassNotFoundException {
        locale = (Locale) in.readObject();
        factory = (RLFactory) in.readObject();
        scope = (Scope) in.readObject();
        type = (TypeFactory) in.readObject();
        xpathSession = (XPathSession) in.readObject();
        executeRulesetLock = in.readObject();
        typeCache = (TypeTypeCache) in.readObject();
        loggingEnabled = in.readBoolean();
        appName = (String) in.readObject();
        sessionName = (String) in.readObject();
        supportsXPathEnabled = in.readBoolean();
        watchConfig = in.readInt();
        traceConfig = in.readInt();
        traceLimit = in.readInt();
        frozen = in.readBoolean();
        algorithm = in.readInt();
        generateByteCode = in.readBoolean();
        Symbols syms = (Symbols) in.readObject();
        engine = (Engine) in.readObject();
        rsName = (String) in.readObject();
        xf = (ExceptionFactory) in.readObject();
        valid = in.readBoolean();
        // transient field initializers do not run on deserialization
        filterCache = new HashMap<String, ClassFilter>();
        // In a fresh process no constructor has filled the shared boxed-type maps yet.
        if (toMapsInitialized == false) {
            initToMaps();
        }
        // Deserialized RLClass objects are bound to this new session object.
        for (Iterator cit = syms.classIterator(); cit.hasNext(); ) {
            ClassSymbol cs = (ClassSymbol) cit.next();
            RLClass rlc = cs.getRLClass();
            if (rlc != null) {
                rlc.setRuleSession(this);
            }
        }
        // The scope and engine are finished only after every RLClass has been rebound.
        scope.finishDeserialization(this, syms);
        engine.finishDeserialization(this, syms);
        // The logger is transient and is recreated here. This also reinstalls the LogWriter when
        // logging is enabled.
        initLogger();
    }
}
