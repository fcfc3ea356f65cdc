package oracle.rules.rl.engine;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rules.rl.ObjectFilter;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.RuleSession;
import oracle.rules.rl.Ruleset;
import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.FunctionSymbol;
import oracle.rules.rl.common.QNameHelper;
import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.common.VariableSymbol;
import oracle.rules.rl.engine.nre.NREngine;
import oracle.rules.rl.engine.nre.NRFactory;
import oracle.rules.rl.engine.rete.ReteEngine;
import oracle.rules.rl.engine.rete.ReteFactory;
import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.ByteValue;
import oracle.rules.rl.engine.shrt.CharValue;
import oracle.rules.rl.engine.shrt.Deffunction;
import oracle.rules.rl.engine.shrt.Defglobal;
import oracle.rules.rl.engine.shrt.DoubleValue;
import oracle.rules.rl.engine.shrt.Fact;
import oracle.rules.rl.engine.shrt.FloatValue;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.FuncallValue;
import oracle.rules.rl.engine.shrt.IntValue;
import oracle.rules.rl.engine.shrt.LongValue;
import oracle.rules.rl.engine.shrt.ObjectValue;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.ShortValue;
import oracle.rules.rl.engine.shrt.StringValue;
import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.Variable;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.exceptions.RLStackTraceElement;
import oracle.rules.rl.xml.ActionBlockType;
import oracle.rules.rl.xml.ActionType;
import oracle.rules.rl.xml.Arguments;
import oracle.rules.rl.xml.AssignOp;
import oracle.rules.rl.xml.AssignType;
import oracle.rules.rl.xml.ClassDefType;
import oracle.rules.rl.xml.CompareOp;
import oracle.rules.rl.xml.CompareType;
import oracle.rules.rl.xml.ExprBlockType;
import oracle.rules.rl.xml.ExprType;
import oracle.rules.rl.xml.FactClassType;
import oracle.rules.rl.xml.ForType;
import oracle.rules.rl.xml.ForUpdateType;
import oracle.rules.rl.xml.FunctionType;
import oracle.rules.rl.xml.GlobalDclType;
import oracle.rules.rl.xml.IfType;
import oracle.rules.rl.xml.ImportType;
import oracle.rules.rl.xml.ModifyType;
import oracle.rules.rl.xml.NewType;
import oracle.rules.rl.xml.ParameterType;
import oracle.rules.rl.xml.PrimaryExprType;
import oracle.rules.rl.xml.Primitive;
import oracle.rules.rl.xml.RulePropertyType;
import oracle.rules.rl.xml.RuleType;
import oracle.rules.rl.xml.RulegroupType;
import oracle.rules.rl.xml.RulesetType;
import oracle.rules.rl.xml.TryType;
import oracle.rules.rl.xml.TypeType;
import oracle.rules.rl.xml.VariableDclType;

/**
* Defines state and behavior that is common to <CODE>NREngine</CODE> and
* <CODE>ReteEngine</CODE> classes.
* <p>
* The general approach is that non-executable schema switches to the equivalent
* shortRT object model. Inference is accomplished using shortRT facts. User code
* is executed with shortRT functions.
*
*
* @see NREngine
* @see ReteEngine
*/
public abstract class Engine implements Serializable
{
    protected static final String JESS_VAR = "JessVar_Engine";

    protected static final String SLOT_REF = "SlotRef_Engine";

    /**
     * Name for RL property prefix
     */
    protected static final String RL_PROPERTY = "oracle.rules.rl";

    /**
    * Name for property to turn on call to shortRT debug
    */
    protected static final String JESS_DUMP_PROPERTY = "oracle.rules.rl.dumpJessCode";

    /**
    * Name for property to turn off shortRTStackTrace retrieval in catch block
    */
    static final String NO_RLST_PROPERTY = "oracle.rules.rl.disableRLStackTrace";

    static final String NO_PEERS = "oracle.rules.rl.noPeers";

    /**
    * No-op stack trace element
    */
    protected static final RLStackTraceElement noopStackTraceElement =
            new RLStackTraceElement(null, 0, 0, new String[0], 0);

    public static final String AGGR =
            "oracle.rules.rl.IncrementalAggregate";

    /**
    * If this flag is <code>true</code>, the shortRT call to dump the evaluation
    * code is generated.
    * @see #interpretPrimaryExpr
    * @see #interpretArguments
    **/
    protected boolean dumpJessCode;

    /**
    * Disables RL stack trace processing
    **/
    protected boolean disableRLStackTrace;

    /**
    * Set to true once a peer engine has been created from or for this engine
    */
    protected boolean hasPeers;

    /**
    * Set to false once Actions or ActionBlocks have been interpreted, since
    * these could make RuleSessions not safe to be peers
    */
    protected boolean safeToHavePeers = true;

    /**
    * Factory for creating exceptions
    */
    protected ExceptionFactory xf;

    /**
     *  Symbols
     */
    protected transient Symbols symbols;

     /**
     *  Rulesets
     */
    protected LinkedHashMap<String, RLRuleset> rulesets;

    /**
     *  Port to the engine's factory
     */
    protected Factory factory;

    /**
     *  Port to the Rete engine object
     */
    protected RT runtime;

    /**
     * Creates an instance of an "empty" engine (defined globals, functions
     * and RuleSets, but no Rules activated). Algorithm 1 selects the Rete
     * engine, any other value the NR engine.
     */
    public static Engine newInstance(RuleSession rlSession,
        EngineConfig config) throws RLException
    {
        // Only algorithm 1 selects Rete; every other value, including zero, selects NR.
        if (config.getAlgorithm() == 1)
        {
            return new ReteEngine(rlSession, config, new ReteFactory());
        }
        else
        {
            return new NREngine(rlSession, config, new NRFactory());
        }
    }

    /**
     * Creates a new engine instance with a shallow copy
     * of the symbols of this engine. This is only used by RuleSession
     *
     */
    public abstract Engine newPeerInstance(RuleSession rlSession)
    throws RLException ;

    /** Constructor satisfies Factory requirement
    */
    public Engine(RuleSession rlSession, EngineConfig config,
        Factory factory) throws RLException
    {
        this.xf = new ExceptionFactory(rlSession.getLocale());
        this.factory = factory;
        symbols = new Symbols();
        rulesets = new LinkedHashMap<String, RLRuleset>();
        // Every engine starts with a "main" ruleset. Class initializers are registered under the
        // "main." prefix.
        rulesets.put("main", factory.newRLRuleset("main", this));
        try
        {
            // override for caller
            String s = System.getProperty(NO_PEERS);
            if (s != null)
            {
                // The property disables peers, so its value is inverted. Setting it to "true"
                // makes the engine not safe to have peers.
                safeToHavePeers = !Boolean.parseBoolean(s);
            }
            s = System.getProperty(NO_RLST_PROPERTY);
            if (s != null)
            {
                disableRLStackTrace = Boolean.parseBoolean(s);
            }
            s = System.getProperty(JESS_DUMP_PROPERTY);
            if (s != null)
            {
                dumpJessCode = Boolean.parseBoolean(s);
            }
        }
        catch (SecurityException e)
        {
            // properties not readable: keep defaults
        }
    }

    /**
    * Constructor for creating peerRuleSession
    * DO NOT change to make this public.
    */
    protected Engine(Engine engine, RuleSession rlSession) throws RLException
    {
        this.xf = new ExceptionFactory(rlSession.getLocale());
        if (!engine.safeToHavePeers)
        {
            throw xf.createEngineException(
                "Attempt made to create a peer RuleSession when it is not allowed.");
        }
        // Both the source engine and the new engine are marked as having peers.
        engine.hasPeers = true;
        this.hasPeers = true;
        // Peers share the same symbols and rulesets objects, not copies. Declarations made through
        // one peer are visible to the other.
        this.symbols = engine.symbols;
        this.rulesets = engine.rulesets;
        this.dumpJessCode = engine.dumpJessCode;
        this.disableRLStackTrace = engine.disableRLStackTrace;
        this.factory = engine.factory;
    }

    /**
     * A final initialization step called after both RuleSessions have
     * completed initialization.
     */
    public void completePeerInit(Engine engine) throws RLException
    {
        runtime.completePeerInit(engine.runtime) ;
    }

    /**
    * Accessor
    **/
    public boolean isSafeToHavePeers()
    {
        return safeToHavePeers;
    }

    /**
    * Accessor
    **/
    public boolean hasPeers()
    {
        return hasPeers ;
    }

    /** Sets the OutputWriter
     * @param w can be hooked with a PrintWriter to stdOut - wrap it with
     * buffferedWriter for better performance
     * @return previous Writer if it has been set
    */
    public Writer setOutputWriter(Writer w)
    {
       Writer previousWriter = getOutputWriter();
       runtime.setOutputWriter(w);
       return previousWriter;
    }

    /** Gets the outputWriter from the Rete Engine
     */
    public  Writer getOutputWriter()
    {
       return runtime.getOutputWriter();
    }

    /**
    * The symbols of an Engine can be appended by new declarations. This processing
    * must be done in a synchronized block
    */
    public Symbols getSymbols()
    {
        return symbols;
    }


    /**
     * Appends symbols declared in built-in ruleset
     * This is only used by RuleSession
     */
    public void setBuiltinSymbols(Symbols rlSymbols)
    {
        Iterator iter = rlSymbols.classIterator();
        while (iter.hasNext())
        {
            ClassSymbol next = (ClassSymbol)iter.next();
            symbols.addClass(next.getFullName(), next);
        }
        iter = rlSymbols.variableIterator();
        while (iter.hasNext())
        {
            VariableSymbol var = (VariableSymbol)iter.next();
            symbols.addVariable(var.getFullName(), var);
        }
        iter = rlSymbols.functionIterator();
        while (iter.hasNext())
        {
            FunctionSymbol fun = (FunctionSymbol)iter.next();
            symbols.addFunction(fun.getFullName(), fun);
        }
    }

    /**
     * Initializes an object's properties to their default values
     */
    public void initRLObject(RLObject rlo) throws RLException
    {
        try
        {
            // This calls the initializer generated by generateRLClassInitializer. It exists only
            // for classes that were interpreted by this engine.
            String funcName = "main.init-" + rlo.getRLClass().getName();
            Funcall fc = new Funcall(funcName, runtime);
            fc.setRLStackTraceElement(noopStackTraceElement);
            fc.add(new ObjectValue(rlo));
            fc.execute(runtime.getGlobalContext());
        }
        catch (RLException rlx)
        {
            throw rlx;
        }
        catch (Exception rtx)
        {
            throw xf.createEngineException(rtx.toString(), rtx);
        }
    }

    /**
     * Returns an Iterator on the rlObjects in working memory
     */
    public Iterator getFactObjects()
    {
        return runtime.listDefinstances();
    }

    /**
     * Returns an iterator on the subset of rlObjects in working memory
     * passing the filter
     */
    public Iterator getFactObjects(ObjectFilter of)
    {
        return runtime.getObjects(of);
    }

    /**
     * This wraps an iterator of Fact objects and returns their ids. remove is not supported.
     */
    public static class IdIterator implements Iterator, Serializable
    {
        private Iterator factIterator;
        private int m_index;

        public IdIterator(Iterator i)
        {
            factIterator = i;
        }

        public boolean hasNext()
        {
            return factIterator.hasNext();
        }

        public Object next()
        {
            return ((Fact)factIterator.next()).getFactId();
        }

        public void remove() throws UnsupportedOperationException
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Factory method of an Iterator that wraps the runtime.listFacts function
     */
    public Iterator getFactIds()
    {
            Iterator r = runtime.listFacts();
            // the first fact is skipped
            r.next();
            return new IdIterator(r);
    }

    /**
     * Returns a ruleset by name
     */
    public Ruleset getRuleset(String rulesetName)
    {
        return (Ruleset)rulesets.get(rulesetName);
    }

    /**
     * Returns a map of Rulesets. The map is a clone not a live view
     */
    public Map<String, Ruleset> getRulesets()
    {
        // The clone is shallow: the map is new, but the RLRuleset values are the live objects.
        return (Map<String, Ruleset>)rulesets.clone();
    }

    protected boolean isFunctionOptimized(String funcName)
    {
        return false;
    }

    /** Fast-lane for function calls whose operands can be passed as Objects
    * Derived classes must implement this
    */
    protected Object callFunctionOptimized(String funcName, List arguments)
    throws RLException
    {
        throw xf.createEngineException("Invalid invocation of callFunctionOptimized for " + funcName);
    }

    /**
     * Exposed method: Executes a function given an argument list (will map
     *  the arguments to the JAVA argument list, then apply them). May consider
     * optimized paths for simple calls.<br>
     */
    public Object callFunction(String funcName, List arguments,
        List formalTypes, TypeType returnType)
        throws RLException
    {
        // Arguments and formals are paired one by one below, so their counts must match before
        // anything is added to the funcall.
        if (arguments.size() != formalTypes.size())
        {
            throw xf.createEngineException("Invalid number of arguments, "
                + arguments.size() + ", expected " + formalTypes.size());
        }
        if (this.isFunctionOptimized(funcName))
        {
            return callFunctionOptimized(funcName, arguments);
        }
        try
        {
            Iterator args = arguments.iterator();
            Iterator types = formalTypes.iterator();
            Object result = null;
            Object argVal = null;
            // Builtins maps some RL function names to runtime names. Names without a mapping are
            // passed through unchanged.
            String builtin = Builtins.get(funcName);
            Funcall fc = null;
            if (builtin != null)
            {
                fc = new Funcall(builtin, runtime);
            }
            else
            {
                fc = new Funcall(funcName, runtime);
            }
            fc.setRLStackTraceElement(noopStackTraceElement);
            while (args.hasNext())
            {
                Object arg = args.next();
                ParameterType param = (ParameterType)types.next();
                TypeType type = param.getType();
                fc.add(objectToValue(arg, type));
            }
            return valueToObject(fc.execute(runtime.getGlobalContext()),
                    returnType);
        }
        catch (RLException rlx)
        {
            throw rlx;
        }
        catch (Exception rtx)
        {
            throw xf.createEngineException(rtx.toString(), rtx);
        }
    }

    /**
     * Exposed method: Gets the value of a global variable<br>
     */
    public Object getVariable(String qname, TypeType type)
            throws RLException
    {
        String varName = symbols.getVariable(qname).getRTName();
        return valueToObject(runtime.getGlobalContext().getVariable(varName),
                type);
    }

    /**
     * Exposed method: Sets the value of a global variable<br>
     */
    public void setVariable(String qname, TypeType type, Object o)
             throws RLException
    {
        String varName = symbols.getVariable(qname).getRTName();
        Value v = objectToValue(o, type);
        runtime.getGlobalContext().setVariable(varName, v);
    }

    public void assertObjectGraph(Object rlObjOrJavaRLObject) throws RLException
    {
        runtime.assertObjectGraph(rlObjOrJavaRLObject);
    }

    /** Asserts an object graph into working memory, using the supplied entry
    * point if the object converts to a fact.
    * @param entryPoint identifies the alpha network where the fact
    * will be asserted. The naming is ruleset qualified with the '.' separator.
    * @param rlOrJavaRLObject an assignable root object
    **/
    public void assertObjectGraph(String entryPoint, Object rlOrJavaRLObject)
            throws RLException
    {
        runtime.assertObjectGraph(entryPoint, rlOrJavaRLObject);
    }

    /**
     * Interpret a RuleSet, after copying the non-fact, non-RL class symbols
     * of the primary symbols into this engine's symbols.
     */
    public void interpret(RulesetType ruleset, Symbols primarySymbols)
    throws RLException
    {
        // dump non-fact/java class symbols
        copyNonFCJavaClassSymbols(primarySymbols);
        // process each ruleset
        interpret(
                ruleset,
                factory.newContext(
                    new ExceptionFactory(xf, null, ruleset.getLine(), ruleset.getColumn()),
                    symbols,
                    primarySymbols,
                    this.disableRLStackTrace));

    }

    private void copyNonFCJavaClassSymbols(Symbols rlSymbols)
    throws RLException
    {
        Iterator iter = rlSymbols.classIterator();
        while (iter.hasNext())
        {
            ClassSymbol next = (ClassSymbol)iter.next();
            // fact classes and RL class definitions are not copied
            if (next.getClassDef() == null && !(next.isFactClass()))
            {
                symbols.addClass(next.getFullName(), next);
            }
        }
        // append the collection of forbidden facts
        symbols.getForbiddenFacts().addAll(rlSymbols.getForbiddenFacts());
    }

    /**
     * Process a ruleset
     */
    private void interpret(RulesetType ruleset, Context c)
    throws RLException
    {
        try
        {
            String currentSource = c.getExceptionFactory().getSource();
            String rulesetSource = ruleset.getSource() ;
            String rsName = ruleset.getQname();
            // may create engine ruleset without notifying ruleset
            addRulesetIfNecessary(rsName, c);
            String previousRuleset = setCurrentRuleset(rsName, c);
            String markedRuleset = null;
            String markedSource = null;
            c.setSource(ruleset.getSource());
            // peek any extra context present
            if (!c.isExtraContextEmpty())
            {
                String xtraCtx = c.peekExtraContext();
                if (xtraCtx.startsWith("Ruleset("))
                {
                    markedRuleset = xtraCtx;
                    // pop xtraContext
                    c.popExtraContext();
                    // query for Source context
                    if (!c.isExtraContextEmpty())
                    {
                        xtraCtx = c.peekExtraContext();
                        if (xtraCtx.startsWith("Source("))
                        {
                            markedSource = xtraCtx;
                            // pop it
                            c.popExtraContext();
                        }
                    }

                }

            }
            // dump appropriate context which may include the source context

            if (rulesetSource != null && !rulesetSource.equals(rsName))
            {
                // create source context if source is present
                if (rulesetSource.indexOf("generated xpath support") > -1)
                {
                    // implicit import
                    c.pushExtraContext("Ruleset(" + rulesetSource + ")");
                    rulesetSource = null;
                }
                else
                {
                    // The order matters: Source is pushed first, so the Ruleset entry sits on top
                    // and the first pop at the end removes it.
                    c.pushExtraContext("Source(" + rulesetSource + ")");
                    c.pushExtraContext("Ruleset(" + rsName + ")");
                }
            }
            else
            {

                c.pushExtraContext("Ruleset(" + rsName + ")");
                rulesetSource = null;
            }
            Iterator rOrc = ruleset.getRuleOrClassDefOrFunction().iterator();
            while (rOrc.hasNext())
            {
                Object next = rOrc.next();

                if (next instanceof ClassDefType)
                {
                    interpret((ClassDefType)next, c);
                }

                else if (next instanceof RuleType)
                {
                    interpret((RuleType)next, c);
                }
                else if (next instanceof ActionBlockType)
                {
                    // Top-level actions run immediately and can change shared state. Once any has
                    // been interpreted, this engine refuses to create peers.
                    safeToHavePeers = false;
                    interpret((ActionBlockType)next, c);
                }
                else if (next instanceof ActionType)
                {
                    safeToHavePeers = false;
                    interpret((ActionType)next, c);
                }

                else if (next instanceof GlobalDclType)
                {
                    interpret((GlobalDclType)next, c);
                }
                else if (next instanceof FunctionType)
                {
                    interpret((FunctionType)next, c);
                }
                else if (next instanceof FactClassType)
                {
                    interpret((FactClassType)next, c);
                }
                else if (next instanceof RulesetType)
                {
                    interpret((RulesetType)next, c);
                }
                else if (next instanceof RulegroupType)
                {
                    interpret((RulegroupType)next, c);
                }
                else if (next instanceof ImportType)
                {
                    interpret((ImportType)next);
                }
                else
                {
                    throw (c.getExceptionFactory()
                    .createEngineException("Unhandled construct: " +
                    next.getClass().getName() + " after "));
                }
                // Every construct must leave the local frame stack empty. A nonzero depth means
                // some interpreter path pushed a frame without popping it.
                if (c.getLocalSymbols().frameStackDepth() != 0)
                {
                    throw (c.getExceptionFactory().createEngineException(
                    "frames left on stack: " +
                    c.getLocalSymbols().frameStackDepth() +
                    " after line " + c.getExceptionFactory().getLine()));
                }
            }
            // The previous source and ruleset are restored before the markers are pushed back.
            // Nested rulesets therefore return control to their parent's state.
            c.setSource(currentSource);
            setCurrentRuleset(previousRuleset, c);
            // one pop peels off the ruleset context dumped above
            c.popExtraContext();
            if (rulesetSource != null)
            {
                c.popExtraContext();
            }
            // puts back marks
            if (markedSource != null)
            {
                c.pushExtraContext(markedSource);
            }
            if (markedRuleset != null)
            {
                c.pushExtraContext(markedRuleset);
            }
        }
        catch (Exception x)
        {
            if (x instanceof RLException)
            {
                throw (RLException)x;
            }
            throw xf.createEngineException(x.toString(), x);
        }
    }

    /**
     * Interpret declaration of a Rulegroup
     */
    private void interpret(RulegroupType rulegroupType, Context c) throws RLException
    {
        String rulesetName = getCurrentRuleset();
        RLRuleset rlRuleset = rulesets.get(rulesetName);
        // grab current rulegroup (if any)
        RLRulegroup parent = c.currentRulegroup();
        RLRulegroup rlRulegroup = new RLRulegroup(rulegroupType.getQname()
            , rulegroupType.isMutex(), parent);
        rlRuleset.addRulegroup(rlRulegroup);
        c.pushRulegroupStack(rlRulegroup);
        try
        {
            Iterator rOrRg = rulegroupType.getRuleOrRulegroup().iterator();
            while (rOrRg.hasNext())
            {
                Object obj = rOrRg.next();
                if (obj instanceof RuleType)
                {
                   RuleType ruleType = (RuleType)obj;
                   interpret(ruleType, c);
                }

                else if (obj instanceof RulegroupType)
                {
                    RulegroupType childRulegroupType = (RulegroupType)obj;
                    interpret(childRulegroupType, c);
                }
                else
                {
                    throw (c.getExceptionFactory().createEngineException(
                "Unhandled construct: " + obj.getClass().getName() + " after "));
                }
            }
        }
        finally
        {
            // restore the rulegroup on the stack to its preexisting state
            c.popRulegroupStack();
        }
    }

    /**
     * Interprets a Class definition: registers the class symbol and
     * generates its initializer function.
    */
    protected void interpret(ClassDefType classDef, Context c)
    throws RLException
    {
        c.setLineAndColumn(classDef.getLine(), classDef.getColumn());
        String rootClassName = classDef.getQname();
        ClassSymbol classSymbol =
        c.getAnalyzerSymbols().getClass(rootClassName);

        if (!symbols.addClass(rootClassName, classSymbol))
        {
            throw c.getExceptionFactory().createEngineException(
               "Duplicate definition of " + rootClassName);
        }
        // Generate a function to facilitate initialization processing
        generateRLClassInitializer(classDef, rootClassName, c);
    }

    /**
    * Defines a deffunction "main.init-" + rootClassName, bound to an rlObject,
    * that calls the superclass initializer and initializes the attributes
    * to their declared or default values
    */
    protected void generateRLClassInitializer(ClassDefType classDef,
    String rootClassName, Context c) throws RLException
    {
        // The initializer first calls the superclass initializer, then sets this class's own
        // attributes. Subclass defaults therefore override inherited ones.
        Deffunction f = new Deffunction("main.init-" + rootClassName,  "", void.class);

        final String rloArg = "rlo";
        f.addArgument(rloArg, Types.VARIABLE, RLObject.class);
        String superName = classDef.getExtends();
        if (superName != null)
        {
            // instantiate and dump a call to init-[superName]()
           Funcall init =
               c.createFuncall("main.init-" + superName, runtime);
           init.add(new Variable(rloArg, RLObject.class));
           f.addAction(init);
        }
        Iterator attrs = classDef.getAttribute().iterator();
        // init the slot as dictated by the type
        while (attrs.hasNext())
        {
            Value initValue = null;
            ClassDefType.Attribute attr =
                 (ClassDefType.Attribute)attrs.next();
            ExprType initType = attr.getInit();
            if (initType != null)
            {
                // A declared initializer takes priority over a default. The init expression is
                // compiled into the function and evaluated each time an object is created.
                initValue = interpretExpr(initType, c).exprValue();
            }
            else
            {
                TypeType type = attr.getType();
                Primitive b = type.getPrimitive();
                // Arrays and non-primitive attributes get no default here and keep whatever value
                // the object already holds. Boolean defaults to FALSE, and numbers and char
                // default to zero.
                if (b != null && !type.isArray())
                {
                    if (b == Primitive.INT)
                    {
                        initValue = new IntValue(0);
                    }
                    else if (b == Primitive.LONG)
                    {
                        initValue = new LongValue(0L);
                    }
                    else if (b == Primitive.BYTE)
                    {
                        initValue = new ByteValue((byte)0);
                    }
                    else if (b == Primitive.SHORT)
                    {
                        initValue = new ShortValue((short)0);
                    }
                    else if (b == Primitive.BOOLEAN)
                    {
                        initValue = BooleanValue.FALSE;
                    }
                    else if (b == Primitive.DOUBLE)
                    {
                        initValue = new DoubleValue(0.0);
                    }
                    else if (b == Primitive.FLOAT)
                    {
                        initValue = new FloatValue(0.0d);
                    }
                    else if (b == Primitive.CHAR)
                    {
                        initValue = new CharValue(0);
                    }
                }

            }
            // Attributes without an init expression and without a primitive default get no setter
            // call at all.
            if (initValue != null)
            {
               // instantiate and dump a call to the property setter
               Funcall putSlot =  c.createFuncall(
                    runtime.getRLPropertyFunctionName(rootClassName,
                       attr.getName(), false),
                       runtime);
               // add rlObject
               putSlot.add(new Variable(rloArg, RLObject.class));
               putSlot.add(initValue);
               f.addAction(putSlot);
            }
        }

        // finalize
        runtime.addUserfunction(f);
    }

    /**
     * Interpret Fact Class
     */
    protected void interpret(FactClassType factClassType, Context c)
        throws RLException
    {
        c.setLineAndColumn(factClassType.getLine(), factClassType.getColumn());
        boolean analyzed = false;
        String className = factClassType.getClassName();
        ClassSymbol classSymbol = c.getAnalyzerSymbols().getClass(className);
        c.pushExtraContext("Class(" + className + ")");
        c.setReferencePtLine(factClassType.getLine());
        c.pushExtraContext("Property");
        // Classes unknown to the analyzer are looked up in the context
        if (classSymbol != null)
        {
            analyzed = true;
        }
        else
        {
            classSymbol = c.lookupClass(className);
        }
        Set properties = classSymbol.getProperties().keySet();
        String baseClassName = classSymbol.getExtends();
        runtime.factclass(className, baseClassName, properties,
                classSymbol.getRLClass() == null);
        if (analyzed)
        {
            symbols.removeClass(className);
            symbols.addClass(className, classSymbol);
        }
        c.popExtraContext();
        c.popExtraContext();
    }

    protected void pushPatternContext(Context c, String pattern, int line)
    {
        c.pushExtraContext("Pattern(" + pattern + ")");
        c.pushExtraContext("Test");
        c.setReferencePtLine(line);
    }

    protected void popPatternContext(Context c)
    {
        // Each pop is conditional, so this is safe to call when only part of the pattern context
        // was pushed.
        if (c.peekExtraContext().equals("Test"))
            c.popExtraContext();
        if (c.peekExtraContext().startsWith("Pattern("))
            c.popExtraContext();
    }

    /** All concrete Engines MUST implement this
    */
    public abstract void interpret(RuleType rule, Context c)
        throws RLException;

    /** Gets the Expression value of a type-qualified rule property
    * @return property value, or null if absent in the rule
    */
    protected ExprCtx getRulePropertyValue(RuleType rule,
    String property, Context c) throws RLException
    {
        Object ec = null;
        Iterator itr = rule.getRuleProperties().iterator();
        while (itr.hasNext())
        {
            RulePropertyType p = (RulePropertyType)itr.next();
            if (p.getName().equals(property))
            {
                return interpretExpr(p.getExpr(), c);
            }
        }
        return null;
    }

    protected boolean isCE(ExprType type)
    {
        boolean isCE = false;
        Primitive primitive = type.getType().getPrimitive();
        if (primitive != null)
        {
            if (primitive == Primitive.RESULTSET)
            {
                isCE = true;
            }
        }
        return isCE;
    }

    /** All concrete Engines MUST implement this
    * Responsible not only to pop patterns but to remove extraCtx
    */
    public abstract void finishCurrentPattern(Context c)
        throws RLException;

    /** Provides an ExprCtx for an expression.
    */
    public abstract ExprCtx interpretExpr(ExprType expr, Context c)
        throws RLException;

    /** Adds operands from an iterator to operator
     * @param operands provides Iterator to ExprTypes
     * @param result extended by 'add'ing Operands
     */
    protected void processOperands(Iterator operands, Funcall result,
            Context context)
        throws RLException
    {
        while (operands.hasNext())
        {
            ExprType e = (ExprType)operands.next();
            ExprCtx ec = interpretExpr(e, context);
            result.add(ec.exprValue());
        }
    }

    /** Provides an ExprCtx for a primary expression. Kept separate from
    * expression evaluation because assignment (interpretAssignment) relies on
    * being able to know that its target designates an array, object or slot.
    */
    public abstract ExprCtx interpretPrimaryExpr(PrimaryExprType p,
    Context c, boolean isAssignmentTarget) throws RLException;

    /**
     * Interpret an "new" expression
     */
    protected void interpret(NewType create, ExprCtx result, Context context)
            throws RLException
    {
        TypeType t = create.getType();
        String name = null;
        Class type = rlTypeToJavaType(t);
        if (t.getPrimitive() == null)
        {
            name = t.getClassName();
        }
        else
        {
            name =  t.getPrimitive().value();
        }

        NewType.Array a = null;
        if ((a = create.getArray()) != null)
        {
            //  pass array type all the way to doAdd as a literal primitive

            Funcall mk = context.createFuncall("new-array",  runtime);
            mk.add(runtime.getValueFactory().getSymbolValue(name));
            ExprType arraySize = a.getLength();
            if (arraySize != null)
            {
                mk.add(runtime.getValueFactory().getSymbolValue("size"));
                mk.add(interpretExpr(arraySize, context).exprValue());
            }
            else
            {
                mk.add(runtime.getValueFactory().getSymbolValue("init"));
                Iterator alt = a.getElement().iterator();
                while (alt.hasNext())
                {
                    ExprCtx rv = interpretExpr((ExprType)alt.next(), context);
                    mk.add(rv.exprValue());
                }
            }
            result.addFuncall(mk, type);
        }
        else
        {
           Funcall fnew;
           Arguments args;
           if ((args = create.getArgs()) != null)
           {
               if (t.isJavaClass())
               {
                  Arguments.JavaMethod jm = args.getJavaMethod();
                  String match = jm.getClassName();
                  Class[] argTypes =
                           getJavaTypes(jm.getFormalTypes());
                  String funcName = runtime.getConstructorFunctionName(match,
                       argTypes);
                  fnew = context.createFuncall(funcName,  runtime);
               }
               else
               {
                  fnew = context.createFuncall("new-rlobj",  runtime);
                  fnew.add(runtime.getValueFactory().getSymbolValue(name));
               }
               interpretArguments(args, fnew, context);
           }
           else
           {
               if (t.isJavaClass())
               {
                   fnew = context.createFuncall("rl-propval-new", runtime);
               }
               else
               {
                   fnew = context.createFuncall("new-rlobj", runtime);
               }
               fnew.add(runtime.getValueFactory().getSymbolValue(name));
               NewType.Attributes attrs = create.getAttributes();
               if (attrs != null)
               {
                   // dump the attribute  names and values
                   Iterator attrIt =
                           attrs.getAttributeValue().iterator();
                   while (attrIt.hasNext())
                   {
                        NewType.Attributes.AttributeValue attr
                            = (NewType.Attributes.AttributeValue)attrIt.next();
                        ExprCtx alt = interpretExpr(attr.getExpr(), context);
     // fixed attribute name
                        fnew.add(runtime.getValueFactory().getSymbolValue(attr.getAttribute()));
                        fnew.add(alt.exprValue());
                   }
               }
           }
           result.addFuncall(fnew, type);
    }

    }

    /**
     * Interprets the arguments of a new-style constructor
     */
    protected void interpretArguments(Arguments args, Funcall fnew,
            Context context)
        throws RLException
    {
        Iterator i = args.getArg().iterator();
        while (i.hasNext())
        {
            ExprType argumentType = (ExprType)i.next();
            ExprCtx result = interpretExpr(argumentType, context);
            Value v =  result.exprValue();
            fnew.add(v);
        }
    }

    /**
    * Interprets an array subscript expression.
    * @param sub the subscript
    * @param target the array expression
    * @param result Used to record the funcall, and if assignment,
    * indicates array modification
    * @param context Used to qualify errors
    * @param isAssignment Set if the subscript is an assignment target
    */
    protected void interpretSubscript(
      PrimaryExprType.Suffix.Subscript sub,
      ExprCtx target, ExprCtx result, Context context, boolean isAssignment)
    throws RLException
    {
          ExprCtx ec = interpretExpr(sub.getIndex(), context);
          Funcall fc;
          Class type;
          if (isAssignment)
          {
                result.setArrayMod(true);
                fc = context.createFuncall("set-array-element",  runtime);
                type = void.class;
          }
          else
          {
                fc = context.createFuncall("get-array-element",  runtime);
                type = rlTypeToJavaType(sub.getPrefixType());
                // an array of an RL class is an RLObject, and so are its elements
                type = type == RLObject.class ? type : type.getComponentType();
          }
          fc.add(target.exprValue());
          fc.add(ec.exprValue());
          result.addFuncall(fc, type);
    }

    /**
    * Interprets a member suffix.
    * @param mem Member, may be field, method or property
    * @param result Where evaluation code is recorded
    * @param target Necessary for call
    * @param context Used for property access
    * @param isAssignment Set if the member is an assignment target
    * @param formalTypes Argument formal types
    * @param typePos Offset in formals of this parameter
    * @param resultType Member's return type
    */
    public abstract void interpretMember(PrimaryExprType.Suffix.Member mem,
    ExprCtx result, ExprCtx target, Context context,
    boolean isAssignment, List formalTypes, int typePos, TypeType resultType)
    throws RLException;

    /**
     *  A group of disjunctive "==" comparing against the same path and value
     */
    protected Funcall detectIsAnyOfCase(List<ExprType> collector, Context c)
    throws RLException
    {
        PrimaryExprType isAnyOf = null;
        String base = null;
        String property = null;
        Collection values;
        // For fewer than three values a list is used; otherwise a HashSet is used for membership
        // tests. Duplicate literals collapse only in the set form.
        if (collector.size() < 3)
        {
            values = new ArrayList(collector.size());
        }
        else
        {
            values = new HashSet(collector.size());
        }
        Iterator itr = collector.iterator();
        while (itr.hasNext())
        {
            ExprType type = (ExprType)itr.next();
            CompareType comp = type.getCompare();
            if (comp == null)
            {
                 return null;
            }
            if (comp.getOp() != CompareOp.EQ)
            {
               return null;
            }
            // The pattern matches only when every disjunct is an == between a literal and the same
            // name, optionally followed by one plain member. For example, x.a == 1 || x.a == 2 ||
            // 3 == x.a collapses to anyOf(x.a, {1,2,3}).
            ExprType lhs = comp.getOperand().get(0);
            ExprType rhs = comp.getOperand().get(1);
            // evaluate both
            ExprCtx lhsCtx = interpretExpr(lhs, c);
            ExprCtx rhsCtx = interpretExpr(rhs, c);
            // could be 1 == path or path == 1
            PrimaryExprType p1;
            ExprCtx valueCtx;
            // If both sides are literals, the left side is taken as the value and the right side
            // as the path. The right side then has no primary, and null is returned.
            if (lhsCtx.isLiteral())
            {
                valueCtx = lhsCtx;
                p1 = rhs.getPrimary();
            }
            else if (rhsCtx.isLiteral())
            {
                valueCtx = rhsCtx;
                p1 = lhs.getPrimary();
            }
            else
            {
                return null;
            }
            if (p1 == null)
            {
               return null;
            }
            if (p1.getQname() == null)
            {
               return null;
            }

            List suffix = p1.getSuffix();
            if (suffix.size() > 1)
            {
                return null;
            }
            if (suffix.size() == 1)
            {
                if (((PrimaryExprType.Suffix)suffix.get(0))
                        .getSubscript() != null ||
                    ((PrimaryExprType.Suffix)suffix.get(0)).getArgs() != null
                )
                {
                    return null;
                }
            }
            // Now cache the info on the first time in.
            if (isAnyOf == null)
            {
                isAnyOf = p1;
                base = p1.getQname();
                if (suffix.size() == 1)
                {
                    property = ((PrimaryExprType.Suffix)suffix.get(0))
                            .getMember().getName();
                }
            }
            else
            {
                if (! base.equals(p1.getQname()))
                {
                  return null;
                }
                // All disjuncts must agree on whether a property is present and on its name.
                // Mixing x == 1 with x.a == 2 returns null.
                if (property != null && suffix.size() == 0 ||
                    property == null && suffix.size() == 1 ||
                    property != null && ! property.equals(
                            ((PrimaryExprType.Suffix)suffix.get(0))
                            .getMember().getName()))
                {
                   return null;
                }
            }
            values.add(valueCtx.exprValue());
        }
        // if here, original predicate set collapsed into a single "isAnyOf"
        ExprCtx path = interpretPrimaryExpr(isAnyOf, c, false);
        Funcall fc = c.createFuncall("anyOf", runtime);
        fc.add(path.exprValue());
        fc.add(new ObjectValue(values));
        return fc;
    }

    /**
     * Interpret a function declaration
     */
    protected void interpret(FunctionType fType, Context c)
        throws RLException
    {
        QNameHelper helper =
            new QNameHelper(fType.getQname(), true);
        String fName = helper.getName();
        String indexedName = helper.getFunctionName();
        String jessName = helper.getSignatureName();
        FunctionSymbol old = null;
        boolean first = true;
        boolean redefined = false;
        c.setLineAndColumn(fType.getLine(), fType.getColumn());
        try
        {
            c.pushExtraContext("Function(" + fName + ")");
            c.setReferencePtLine(fType.getLine());
            old = symbols.getFunction(indexedName);
            // The first definition of a name creates its symbol. Later overloads leave the symbol
            // as it is and add a signature after the body compiles.
            first = (old == null);
            c.getAnalyzerSymbols().getFunction(indexedName);
            if (first)
            {
                FunctionSymbol symbol = new FunctionSymbol(indexedName,
                        fType);
                symbols.addFunction(indexedName, symbol);
            }
            c.getLocalSymbols().pushFrame(false);
            // the same function defined before (in a named ruleset context) is redefined
            Object previous = runtime.findUserfunction(jessName);
            Deffunction f = new Deffunction(jessName, "",
                    rlTypeToJavaType(fType.getReturns()));
            // The deffunction is registered before its body is interpreted, so recursive calls
            // resolve.
            runtime.addUserfunction(f);
            Iterator params = fType.getParameter().iterator();
            while (params.hasNext())
            {
                ParameterType p = (ParameterType)params.next();
                String rlName = p.getName();
                TypeType pType = p.getType();
                String rtName = toJessVarName(rlName);
                LocalVariable var = new LocalVariable(rlName, pType);
                var.setRTName(rtName);
                addLocal(rlName, var, c);
                f.addArgument(rtName, Types.VARIABLE, rlTypeToJavaType(pType));
            }
            List bodyActions = interpretActionBlock(fType.getBlock(), null, c);
            for (Iterator i = bodyActions.iterator(); i.hasNext();)
            {
                Funcall a = (Funcall)i.next();
                    f.addAction(a);
            }
            if (previous instanceof Deffunction)
            {
                // the calls already bound to it run the new definition, whose signature replaces
                // the old one
                ((Deffunction)previous).redefine(f);
                old.setSignature(helper.getIndex(), new FunctionSymbol.Signature(
                    fType.getParameter(), fType.getReturns()));
                runtime.addUserfunction((Deffunction)previous);
                redefined = true;
            }
            // popAllFrames also discards the parameter frame pushed above together with any nested
            // frames.
            c.getLocalSymbols().popAllFrames();
            c.popExtraContext();
        }
        catch (Exception x)
        {
            // On failure, a symbol created by this call is removed, and the user function is
            // removed in every case. A failed definition leaves no partial function behind.
            if (first)
            {
                // remove function Symbols
                symbols.removeFunction(indexedName);
            }
            // remove udf if previously defined
            runtime.removeUserfunction(jessName);
            if (x instanceof RLException)
            {
                throw (RLException)x;
            }
            throw c.getExceptionFactory().createEngineException(x.toString(), x);
        }
        if (! first && ! redefined)
        {
                int index = old.addSignature(
                    new FunctionSymbol.Signature(
                    fType.getParameter(), fType.getReturns()));
                // Overloads must be declared in the same order their qualified names number them.
                // The index returned by addSignature has to match the index encoded in the name.
                if (index != helper.getIndex())
                {
                    throw c.getExceptionFactory().createEngineException(
                   "Function overload index mismatch for " + indexedName +
                   "( is " + index + " expected " + helper.getIndex() + ")");
                }
        }
    }

    /**
     * Interpret and execute a top-level ActionBlock
     */
    protected void interpret(ActionBlockType block, Context c)
        throws RLException
    {
        List actions = interpretActionBlock(block, null, c);
        execute(actions, c);
    }

    /**
     * Interpret an ActionBlock in rhs, method or other body (collects actions)
     * @param block is a sequence of actions!
     */
    protected List<Funcall> interpretActionBlock(ActionBlockType block,
    List<Funcall> actions, Context c)
    throws RLException
    {
        if (actions == null)
        {
            actions = new ArrayList<Funcall>();
        }
        // Each block opens a scope frame, so locals declared inside the block are not visible
        // after it.
        c.getLocalSymbols().pushFrame(false);
        Iterator itr = block.getVariableDclOrActionOrBlock().iterator();
        while (itr.hasNext())
        {
            Object instr = itr.next();
            // an Action or a Block!
            if (instr instanceof VariableDclType)
            {
                actions.add(interpret((VariableDclType)instr, c));
            }
            else if (instr instanceof ActionType)
            {
                interpretAction((ActionType)instr, actions, c);
            }
            else
            {
                interpretActionBlock((ActionBlockType)instr, actions, c);
            }
        }
        c.getLocalSymbols().popBoundedFrames();
        return actions;
    }

    /**
     * interpret a local variable declaration
     */
    protected Funcall interpret(VariableDclType varDcl, Context c)
        throws RLException
    {
        String rlName = varDcl.getName();
        String rtName = toJessVarName(rlName);
        TypeType type = varDcl.getType();
        c.setLineAndColumn(varDcl.getLine(), varDcl.getColumn());
        // Action is pushed only when it is not already on top, and popped only when it is on top.
        // Nested declarations and actions therefore share one Action entry.
        if (c.isExtraContextEmpty() ||
            ! c.peekExtraContext().equals("Action"))
        {
            c.pushExtraContext("Action");
        }
        c.pushExtraContext("Variable(" + rlName + ")");
        // A reference line of zero means none is set yet. The line before the declaration is used
        // so that line offsets inside the action start at one.
        if (c.getReferencePtLine() == 0)
        {
          c.setReferencePtLine(varDcl.getLine() - 1);
        }
        LocalVariable var = new LocalVariable(rlName, type);
        var.setRTName(rtName);
        addLocal(rlName, var, c);
        ExprCtx init = interpretExpr(varDcl.getInit(), c);
        // The initializer is converted to the declared primitive when the types differ. For
        // example, an int value bound to a long variable is wrapped in a "long" funcall.
        Value value = checkForImplicitConversion(type, init, c);
        // instantiate and dump
        Funcall bindFc = c.createFuncall("bind",  runtime);
        bindFc.add(new Variable(rtName, rlTypeToJavaType(type)));
        bindFc.add(value);
        c.popExtraContext();
        if (!c.isExtraContextEmpty() && c.peekExtraContext().equals("Action"))
        {
            c.popExtraContext();
        }
        return bindFc;
    }

    protected void addActionsToFuncall(Funcall fc, List<Funcall> actions)
    throws RLException
    {
        Iterator itr = actions.iterator();
        while (itr.hasNext())
        {
            Funcall action = (Funcall)itr.next();
            fc.add(new FuncallValue(action, void.class));
        }
    }

    /**
     * Interpret and execute a top-level Action
     */
    protected void interpret(ActionType action, Context c)
    throws RLException
    {
         List actions = interpretAction(action, null, c);
         execute(actions, c);
    }

    /**
     * Interprets an Action in rhs, method or other body (collects actions)
     * @param action the action to interpret
     * @param actions receives the generated funcalls; created if null
     */
    protected List<Funcall> interpretAction(ActionType action,
    List<Funcall> actions, Context c)
    throws RLException
    {
        PrimaryExprType primary = null;
        AssignType assign = null;
        ModifyType modify = null;
        ForType forStmt = null;
        IfType ifStmt = null;
        ExprBlockType loop = null;
        TryType tcf = null;
        ExprType exprStmt = null;
        ExprBlockType syncStmt = null;
        if (actions == null)
        {
            actions = new ArrayList<Funcall>();
        }

        c.setLineAndColumn(action.getLine(), action.getColumn());

        if (c.isExtraContextEmpty() ||
            ! c.peekExtraContext().equals("Action"))
        {
          c.pushExtraContext("Action");
        }
        if (c.getReferencePtLine() == 0)
        {
          c.setReferencePtLine(action.getLine() - 1);
        }

        if ((primary = action.getPrimary()) != null)
        {

           ExprCtx code = interpretPrimaryExpr(primary, c, false) ;
           Funcall funcall = code.getFuncall() ;
           actions.add(funcall) ;
        }
        else if ((forStmt = action.getFor()) != null)
        {
            actions.add(interpretFor(forStmt, c));
        }
        else if ((loop = action.getWhile()) != null)
        {
                // instantiate and dump a funcall called "while"
                ExprCtx condition = interpretExpr(loop.getExpr(), c);
                Funcall fc = c.createFuncall("while",  runtime);
                fc.add(condition.exprValue());
                fc.add(runtime.getValueFactory().getSymbolValue("do"));
                List actionList = new ArrayList();
                interpretActionBlock(loop.getBlock(), actionList, c);
                addActionsToFuncall(fc,
                        actionList);
                actions.add(fc);
        }
        else if ((ifStmt = action.getIf()) != null)
        {
            actions.add(interpretIf(ifStmt, c));
        }

        else if ((assign = action.getAssign()) != null)
        {
            // note side-effect on ExprCtx
            ExprCtx target = factory.newExprCtx(runtime);
            actions.add(interpretAssignment(assign, target, c));

        }

        else if ((modify = action.getModify()) != null)
        {
            actions.add(interpretModify(modify, c));
        }
        else if ((action.getReturn()) != null)
        {
            // instantiate and dump a funcall called "return"
            Funcall retFc = c.createFuncall("return",  runtime);
            ExprType retVal = action.getReturn().getValue();
            if (retVal != null)
            {
               retFc.add(interpretExpr(retVal, c).exprValue());
            }
            actions.add(retFc);
        }
        else if ((exprStmt = action.getThrow()) != null)
        {
            // instantiate and dump a funcall called "throw"
            Funcall throwFc = c.createFuncall("throw",  runtime);
            throwFc.add(interpretExpr(exprStmt, c).exprValue());
            actions.add(throwFc);
        }
        else if ((tcf = action.getTry()) != null)
        {
            // instantiate and dump a funcall called "try"
            Funcall tryFc = c.createFuncall("try",  runtime);
            List actionList = new ArrayList();
            interpretActionBlock(tcf.getTry(), actionList, c);
            addActionsToFuncall(tryFc,
                   actionList);
            List catches = tcf.getCatch();
            if (catches.size() > 0)
            {
                Iterator catchIt = catches.iterator();
                tryFc.add(runtime.getValueFactory().getSymbolValue("catch"));

                // anything but an RLException is rethrown, else the catches are tried
                Funcall ifEx = c.createFuncall("if",  runtime);
                Funcall iOx = c.createFuncall("not",  runtime);
                Funcall p3 = c.createFuncall("instanceof",  runtime);
                p3.add(new Variable("ERROR", Exception.class));
                p3.add(runtime.getValueFactory().getSymbolValue("oracle.rules.rl.exceptions.RLException"));
                iOx.add(new FuncallValue(p3, boolean.class));
                ifEx.add(new FuncallValue(iOx, boolean.class));
                ifEx.add(runtime.getValueFactory().getSymbolValue("then"));
           // must rethrow
                Funcall rcx = c.createFuncall("throw",  runtime);
                rcx.add(new Variable("ERROR", Exception.class));
                ifEx.add(new FuncallValue(rcx, void.class));
                ifEx.add(runtime.getValueFactory().getSymbolValue("else"));

           // singly nested if/else
                Funcall _nested = ifEx;
                TryType.Catch next = null;
                Funcall cur;
                while (true)
                {
                    // The loop is entered only when catches is non-empty, so this first next()
                    // always has an element. Each clause gets its own local frame, so its
                    // parameter name is bound only inside that clause's block.
                    next = (TryType.Catch)catchIt.next();
                    c.getLocalSymbols().pushFrame(false);
                    ParameterType param = next.getException();
                    TypeType exType = param.getType();
                    LocalVariable catchVar = new LocalVariable(param.getName(), exType);
                    // Every catch parameter is mapped to the single runtime variable ERROR. The
                    // clause body therefore reads the thrown exception under the user's parameter
                    // name, whatever that name is.
                    catchVar.setRTName("ERROR");
                    addLocal(param.getName(), catchVar, c);
                    cur = c.createFuncall("if",  runtime);
                    // Each catch clause is tried in declaration order through its own instanceof
                    // test on the ERROR variable. A clause that does not match falls through to
                    // the else branch of the previous clause, so the clauses form a singly nested
                    // if/else chain.
                    Funcall p = c.createFuncall("instanceof",  runtime);
                    p.add(new Variable("ERROR", Exception.class));
                    p.add(runtime.getValueFactory().getSymbolValue(exType.getClassName()));
                    cur.add(new FuncallValue(p, boolean.class));
                    cur.add(runtime.getValueFactory().getSymbolValue("then"));
                    addActionsToFuncall(cur,
                         interpretActionBlock(next.getBlock(), null, c));
                    c.getLocalSymbols().popBoundedFrames();
                    // On the last clause the loop exits before this clause is linked into the
                    // chain. The code after the loop adds the final rethrow branch and then does
                    // the linking.
                    if (! catchIt.hasNext())
                    {
                        break;
                    }
                    cur.add(runtime.getValueFactory().getSymbolValue("else"));
                    _nested.add(new FuncallValue(cur, void.class));
                    _nested = cur;
                }
                // If no catch clause matches, the exception is thrown again rather than swallowed.
                // This keeps Java semantics for unmatched catches.
                cur.add(runtime.getValueFactory().getSymbolValue("else"));
           // must rethrow
                Funcall rx = c.createFuncall("throw",  runtime);
                rx.add(new Variable("ERROR", Exception.class));
                cur.add(new FuncallValue(rx, void.class));
                // This links the last clause into its parent. When there is exactly one catch,
                // _nested is still ifEx, so the single clause becomes the else branch of the outer
                // RLException test.
                _nested.add(new FuncallValue(cur, void.class));
                tryFc.add(new FuncallValue(ifEx, void.class));
            }

            if (tcf.getFinally() != null)
            {
                // build a list of funcalls and push them in there
                tryFc.add(runtime.getValueFactory().getSymbolValue("finally"));
                addActionsToFuncall(tryFc,
                      interpretActionBlock(tcf.getFinally(), null, c));
            }
            actions.add(tryFc);
        }
        else if ((syncStmt = action.getSynchronized()) != null)
        {
            ExprCtx tcx = interpretExpr(syncStmt.getExpr(), c);
            // instantiate and dump a funcall called "synchronized"
            Funcall syncFc = c.createFuncall("synchronized",  runtime);
            syncFc.add(tcx.exprValue());
            addActionsToFuncall(syncFc,
                   interpretActionBlock(syncStmt.getBlock(), null, c));
            actions.add(syncFc);
        }
        else
        {
            throw c.getExceptionFactory().createEngineException(
                "Unhandled Action: " + action);
        }
        if (!c.isExtraContextEmpty() && c.peekExtraContext().equals("Action"))
        {
           c.popExtraContext();
        }
        return actions;
    }
    /**
     *  Intepret a Java style for loop
     * @param f for statement
     * @return funcall implementing for
     * @exception RLException if error occurs
     */
    protected Funcall interpretFor(ForType f, Context c) throws RLException
    {
        // The loop variable's frame surrounds init, condition, update and body, and is popped
        // after the whole for statement.
        c.getLocalSymbols().pushFrame(false);
        // instantiate and dump a funcall called "rl-for"
        Funcall foot = c.createFuncall("rl-for",  runtime);
        VariableDclType var = null;
        if ((var = f.getVariable()) != null)
        {
            foot.add(runtime.getValueFactory().getSymbolValue("init"));
            // annotate decl funcall with return type
            foot.add(new FuncallValue(interpret(var, c),
                     rlTypeToJavaType(var.getType())));
        }
        else
        {
            ForUpdateType fut;
            if ((fut = f.getInit()) != null)
            {
                foot.add(runtime.getValueFactory().getSymbolValue("init"));
                foot.add(interpret(fut, c));
            }
        }

        ExprType condition;
        if ((condition = f.getWhile()) != null)
        {
            foot.add(runtime.getValueFactory().getSymbolValue("while"));
            foot.add(interpretExpr(condition, c).exprValue());
        }

        ForUpdateType ftu;
        if ((ftu = f.getUpdate()) != null)
        {
            foot.add(runtime.getValueFactory().getSymbolValue("update"));
            foot.add(interpret(ftu, c));
        }

        foot.add(runtime.getValueFactory().getSymbolValue("do"));
        addActionsToFuncall(foot,
                   interpretActionBlock(f.getBlock(), null, c));
        c.getLocalSymbols().popBoundedFrames();
        return foot;
    }

    /**
     *  Intepret a ForUpdate construct.
     */
    protected FuncallValue interpret(ForUpdateType f, Context c)
    throws RLException
    {
        c.setLineAndColumn(f.getLine(), f.getColumn());

        AssignType assign;
          if ((assign = f.getAssign()) != null)
          {

            ExprCtx target = factory.newExprCtx(runtime);
            // rvalue is a funcall
            return new FuncallValue(interpretAssignment(assign, target, c),
                    void.class);
          }

          PrimaryExprType primary;
          if ((primary = f.getPrimary()) != null)
          {
              ExprCtx code = interpretPrimaryExpr(primary, c, false);
              // This cast assumes the primary expression evaluates to a funcall, such as a method
              // call.
              return (FuncallValue)code.exprValue();
          }
          if (f.getIncrDecr() != null)
          {
              throw c.getExceptionFactory().createEngineException(
          "Incr/Decr expression not implemented");
          }
          throw c.getExceptionFactory().createEngineException(
          "Invalid ForUpdateType");
    }

    /**
    * Interprets an assignment
    * First gets an Expression context of the Assign target. If the
    * context indicates a property or field modifier, it configures the
    * assignment to use the accessor function, instead of binding to the
    * Value of the primary expression.
    * @param assign specifies lvalue, rvalue and operator
    * @param result receives the type of the target
    * @param c Context for querying symbol table
    */
    protected Funcall interpretAssignment(AssignType assign,
    ExprCtx result, Context c)
        throws RLException
    {
        AssignOp op = assign.getOp();
        // implement simple now
        if (op != AssignOp.NONE)
        {
            throw c.getExceptionFactory().createEngineException(
                "Unexpected assignment op: " + op  + "=", null);
        }
        // All targets should evaluate to a path or an Array[Funcall]
        TypeType target = assign.getTarget().getType();
        ExprCtx lhs = interpretPrimaryExpr(assign.getTarget(), c, true);
        ExprCtx rhs = interpretExpr(assign.getSource(), c);
        // modifies rhs and create effective constant, if necessary
        Value value = checkForImplicitConversion(target, rhs, c);
        Funcall fc = null;
        // rl assignment to property has no return
        if (lhs.isPropertyMod())
        {
            String rlClass = lhs.getTargetClass();
            String rlProperty = lhs.getTargetProperty();
            String jessFuncName = null;
            if (lhs.isBeanPropertyMod())
            {
                jessFuncName =
                  runtime.getJavaPropertyFunctionName(rlClass, rlProperty, false);
            }
            else
            {
                jessFuncName =
                  runtime.getRLPropertyFunctionName(rlClass, rlProperty, false);
            }
            fc = c.createFuncall(jessFuncName,  runtime);
        }
        else if (lhs.isFieldMod())
        {
            String rlClass = lhs.getTargetClass();
            String rlField = lhs.getTargetField();
            String jessFuncName =
                runtime.getFieldFunctionName(rlClass, rlField, false);
            fc = c.createFuncall(jessFuncName,  runtime);
        }
        // interpretSubscript leaves lhs as funcall to set array element
        else if (! lhs.isArrayMod())
        {
            fc = c.createFuncall("bind",  runtime);
            fc.add(lhs.exprValue());
        }
        else
        {
            fc = lhs.getFuncall();
        }
        // Here we have 0, 1 or more fragments to append
        int slen = lhs.fragmentCount();
        if (slen != 0)
        {
            for (int i = 0; i < slen; i++)
            {
                fc.add(lhs.getFragment(i));
            }
        }
        fc.add(value);
        result.setType(lhs.getType());
        return fc;
    }

    /**
     * Interpret "if" constructor
     */
    protected Funcall interpretIf(IfType ifStmt, Context c)
        throws RLException
    {
        ExprBlockType ifBranch = ifStmt.getIf();
        ExprCtx condition = interpretExpr(ifBranch.getExpr(), c);
        // instantiate and dump a funcall called "if"
        Funcall foof = c.createFuncall("if",  runtime);
        foof.add(condition.exprValue());
        foof.add(runtime.getValueFactory().getSymbolValue("then"));
        addActionsToFuncall(foof,
                interpretActionBlock(ifBranch.getBlock(), null, c));
        IfType elseIfStmt;
        if ((elseIfStmt = ifStmt.getElseIf()) != null)

        {
            // recursively call interpretIf with the elseIf branch
            foof.add(runtime.getValueFactory().getSymbolValue("else"));
            Funcall recurseFoof = interpretIf(elseIfStmt, c);
            foof.add(new FuncallValue(recurseFoof, void.class));
        }
        else
    {
            ActionBlockType elseBlock;
            if ((elseBlock = ifStmt.getElse()) != null)
            {
               foof.add(runtime.getValueFactory().getSymbolValue("else"));
               addActionsToFuncall(foof,
                     interpretActionBlock(elseBlock, null, c));
            }
        }
        return foof;
    }

    /**
    * Interprets a global declaration.
    * @param var is tree node
    * @param c the context
    */
    protected void interpret(GlobalDclType var, Context c) throws RLException
    {
        String qname = var.getQname();
        QNameHelper qnh = new QNameHelper(qname);
        String ruleset = qnh.getRuleset();
        String rlName = qnh.getName();
        TypeType type = var.getType();
        // Globals get a runtime name qualified by ruleset and wrapped in '*'. For example, x in
        // ruleset main becomes *main.x*.
        String rtName = "*" + ruleset + "." + toJessVarName(rlName) + "*";
        c.setLineAndColumn(var.getLine(), var.getColumn());
        c.pushExtraContext("Variable(" + rlName + ")");
        c.setReferencePtLine(var.getLine());
        VariableSymbol v = c.getAnalyzerSymbols().getVariable(qname);
        v.setRTName(rtName);
        ExprCtx init = interpretExpr(var.getInit(), c);
        Value value = checkForImplicitConversion(type, init, c);
        List<Defglobal> list = null;
        Value rhs = value;
        if (var.isFinal())
        {
            // final globals are resolved once
            rhs = value.resolveValue(runtime.getGlobalContext());
        }
        list = new ArrayList<Defglobal>(1);
        list.add(new Defglobal(rtName, rhs));
        runtime.addDefglobals(list);
        symbols.addVariable(qname, v);
        c.popExtraContext();
    }

    /**
    * Creates an effective final Value for the Expression<br>
    * @param argType formal
    * @param rhs the expression to convert
    * @return the expression value, wrapped in a conversion funcall if the
    * formal is a numeric or char primitive that differs from the expression's
    * primitive
    *
    */
    protected Value checkForImplicitConversion(TypeType argType,
        ExprCtx rhs, Context c)
    throws RLException
    {
        Primitive base = argType.getPrimitive();


        if (! argType.isArray() && base != null)
        {
            // A conversion is added only for non-array numeric or char primitives whose type
            // differs from the value's type. Boolean and object types pass through unchanged.
            if (base != rhs.getType().getPrimitive())
            {
                if (base == Primitive.INT || base == Primitive.LONG ||
                    base == Primitive.DOUBLE || base == Primitive.CHAR ||
                    base == Primitive.SHORT || base ==  Primitive.BYTE ||
                    base == Primitive.FLOAT)
                {
                    // funcall funnels to correct types handler
                    Funcall fc = c.createFuncall(base.value(),  runtime);
                    fc.add(rhs.exprValue());
                    return new FuncallValue(fc, rlTypeToJavaType(argType));
                }
            }
            return rhs.exprValue();
        }
        return rhs.exprValue();
    }

    /**
     * Processes imports<br>
     * Import is a no-op
     */
    private void interpret(ImportType i) throws RLException
    {
        return;
    }

    /**
    * Interprets a modify statement<br>
    * Builds modify object funcall, passing any invoked attributes as pairs
    * of attribute name and evaluation function.
    */
    protected Funcall interpretModify(ModifyType modify, Context c)
    throws RLException
    {
       // instantiate and dump a funcall called "modify-object"
       Funcall fcMod = c.createFuncall("modify-object",  runtime);
       ExprType targetExpr = modify.getTarget();
       // This flag must be set before the target is interpreted, because interpreting the target
       // is what fills the context's list of nested targets.
       c.setNestedModify(checkForNestedModify(targetExpr));
       ExprCtx ec = interpretExpr(targetExpr, c);
       Value val = ec.exprValue();
       fcMod.add(val);
       List treatAsModifiedActions = new ArrayList();

       if (c.isNestedModify())
       {
           List nestedTargets = c.getNestedModifyTargets();
           // nestedTargets holds the chain of path prefixes, outermost object first. For a modify
           // of a.b.c, each later prefix is a property of the one before it.
           Value chainVal = (Value)nestedTargets.get(0);
           RTCtx rtc = runtime.getGlobalContext();
           for (int i = 1; i < nestedTargets.size(); i++)
           {
               Value val2 = (Value)nestedTargets.get(i);
// one-level up
               Funcall fcTAM = c.createFuncall("treat-as-modified",  runtime);
               fcTAM.add(chainVal);
               // The slot name is the last dotted segment of the first argument of the prefix
               // funcall. For example, "Foo.bar" yields "bar".
               String slot = val2.funcallValue(rtc).get(0).stringValue(rtc);
               slot = slot.substring(slot.lastIndexOf(".") + 1);
               fcTAM.add(runtime.getValueFactory().getSymbolValue(slot));
               treatAsModifiedActions.add(fcTAM);
               // Each step marks the previous object as modified in the slot that leads to the
               // next object. This lets rules matching on the outer objects see the nested change.
               chainVal = val2;
           }
           // The nested-modify state lives on the shared Context. It is cleared here so the next
           // modify statement starts fresh.
           nestedTargets.clear();
           c.setNestedModify(false);
       }
       ModifyType.Attributes attrs = modify.getAttributes();
       if (attrs != null)
       {
            Iterator i = attrs.getAttributeValue().iterator();
            while (i.hasNext())
            {
                ModifyType.Attributes.AttributeValue attr = (ModifyType.Attributes.AttributeValue)i.next();
                ExprCtx expr = interpretExpr(attr.getExpr(), c);
                fcMod.add(runtime.getValueFactory().getSymbolValue(attr.getAttribute()));
                fcMod.add(expr.exprValue());
            }
       }
       // need to place any treat-as-modified actions
       fcMod.add(new ObjectValue(treatAsModifiedActions));
       return fcMod;
    }

    /**
    * Checks for a modify of a nested property: the expression is a simple
    * path with all suffixes being dot notation members.
    */
    protected boolean checkForNestedModify(ExprType expr) throws RLException
    {
        if (expr.getPrimary() == null)
        {
          return false;
        }
        PrimaryExprType p = expr.getPrimary();
        if (p.getQname() == null)
        {
          return false;
        }
        List suffix = p.getSuffix();
        int logn = suffix.size();
        if (logn == 0)
        {
          return false;
        }
        // any suffix that's not a member
        for (int i = 0; i < logn; i++)
        {
            if ( ((PrimaryExprType.Suffix)suffix.get(i)).getMember() == null)
            {
                return false;
            }
        }
        return true;
    }

    public ExceptionFactory getExceptionFactory()
    {
        return xf;
    }

    // Routines for Rule Object queries
    //

    /**
     * Returns the salience of an activation
     */
    public abstract int getPriority(RLRule activation);

    /**
     * Returns host auto-focus
     */
    public abstract boolean isAutoFocus(RLRule activation);

    /**
     * Returns host loop
     */
    public abstract boolean isLoop(RLRule activation);

    /**
     * Returns host active
     */
    public abstract boolean isActive(RLRule activation);

    /**
     * Sets the host active
     */
    public abstract void setActive(RLRule activation, boolean b)
            throws RLException;

    /**
     * Returns the host effective-start-date field
     */
    public abstract Calendar getEffectiveStartDate(RLRule activation);

    /**
     * Sets the host effective-start-date
     */
    public abstract void setEffectiveStartDate(RLRule activation, Calendar d)
            throws RLException;

    /**
     * Returns the host expires-on field
     */
    public abstract Calendar getEffectiveEndDate(RLRule activation);

     /**
     * Sets the host expires-on
     */
    public abstract void setEffectiveEndDate(RLRule activation, Calendar d)
            throws RLException;

    /**
     * Returns the host effective date form
     */
    public abstract int getEffectiveDateForm(RLRule activation);

    /**
     * Sets the host effective date form
     *
     **/
    public abstract void setEffectiveDateForm(RLRule activation, int form)
            throws RLException;

    ////////// Private Methods__/

    /**
     * Converts RL variable name syntax to JESS Variable name syntax
     */
    protected String toJessVarName(String varName)
    {
        // replace only when dollar signs are present
        if (varName.indexOf('$') >= 0)
        {
            // '$' is not kept in runtime variable names. For example, a$b becomes a-b.
            return varName.replaceAll("\\$", "-");
        }
        return varName;
    }

    /**
     * Simple Accessor
     */
    protected String getCurrentRuleset()
    {
        return runtime.getCurrentRuleset();
    }

    /**
     * Adds a ruleset if it does not already exist and is not the current one
     *
     * @return true if the ruleset was added
     */
    protected boolean addRulesetIfNecessary(String rsName, Context c)
    throws RLException
    {
        // The current ruleset is never re-added, even if it is missing from the map.
        if (!rsName.equals(getCurrentRuleset())
        && ! rulesets.containsKey(rsName))
        {
            rulesets.put(rsName, factory.newRLRuleset(rsName, this));
            runtime.addRuleset(rsName);
            return true;
        }
        return false;
    }

    /**
     * Sets the current ruleset and returns the prior ruleset
     * @param to target ruleset
     * @return Prior ruleset name
     */
    private String setCurrentRuleset(String to, Context c)
    throws RLException
    {
        String from = getCurrentRuleset();
        runtime.setCurrentRuleset(to);
        return from;
    }

    /**
     * Adds a local symbol
     * Duplicate registation is an error
     * @exception RLException Thrown if duplicate
     */
    protected final void addLocal(String rlName,
    VariableSymbol var, Context c) throws RLException
    {
        // addVariable returns false for a name already in scope, which is reported as an error.
        if (c.getLocalSymbols().addVariable(rlName, var))
        {
            return;
        }
        else
        {
            throw c.getExceptionFactory().createEngineException(
           "duplicate local symbol: " + rlName);
        }
    }

    /** Returns true if type implements Comparable.
     */
    protected boolean implementsComparable(TypeType t)
    throws RLException
    {
         String className = t.getClassName();
         return runtime.getClassRegister().getLoadedClass(className, runtime).isComparable();
    }

    /**
    * Returns a binary operator funcall<br> of the form[op]-[target]<br>
    * where [op] is e.g. eq, add, neq or lt, etc and [target] is <br>
    * primitive or "String", "Object" or "Comparable".
    *
    * Uses rlTypes executable code<br>
    */
    protected Funcall getOpCall(String op,
        TypeType target, Context c)
        throws RLException
    {
       StringBuilder qname = new StringBuilder(op);
       qname.append('-');
       // Arrays and non-String classes use the Object operators. Java classes that implement
       // Comparable use the comparable operators, and primitives use their own name. For example,
       // lt-int maps to "<".
       if (target.isArray())
       {
           qname.append("Object");
       }
       else if (target.getClassName() != null)
       {
           if (target.getClassName().equals("java.lang.String"))
           {
              qname.append("String");
           }
           // check for Javatypes: comparable
           else if (target.isJavaClass() &&  implementsComparable(target))
           {
              qname.append("Comparable");
           }
           else
           {
              qname.append("Object");
           }
       }
       else
       {
           qname.append(target.getPrimitive().value());
       }
       // Combinations with no entry in rlOps, such as lt-Object or mod-double, raise an error.
       String qualifiedOp = rlOps.get(qname.toString());
       if (qualifiedOp != null)
       {
           return c.createFuncall(qualifiedOp,  runtime);
       }
       else
       {
           throw c.getExceptionFactory().createEngineException(
           "no code for " + qname);
       }
    }

    /**
     * These are the class names whose compareTo is consistent with equals.
     */
    public static HashSet comparableConsistentEquals;
    static
    {
        comparableConsistentEquals = new HashSet();
        comparableConsistentEquals.add(Boolean.class.getName());
        comparableConsistentEquals.add(Byte.class.getName());
        comparableConsistentEquals.add(Calendar.class.getName());
        comparableConsistentEquals.add(Character.class.getName());
        comparableConsistentEquals.add(Double.class.getName());
        comparableConsistentEquals.add(Float.class.getName());
        comparableConsistentEquals.add(Integer.class.getName());
        comparableConsistentEquals.add(Long.class.getName());
        comparableConsistentEquals.add(GregorianCalendar.class.getName());
        comparableConsistentEquals.add(String.class.getName());
    }
    static HashMap<String, String> rlOps;
    static
    {
        rlOps = new HashMap<String, String>();
        rlOps.put("eq-boolean", "eq");
        rlOps.put("neq-boolean", "neq");
        rlOps.put("eq-byte", "==");
        rlOps.put("neq-byte", "!=");
        rlOps.put("lt-byte", "<");
        rlOps.put("le-byte", "<=");
        rlOps.put("gt-byte", ">");
        rlOps.put("ge-byte", ">=");
        rlOps.put("eq-short", "==");
        rlOps.put("neq-short", "!=");
        rlOps.put("lt-short", "<");
        rlOps.put("le-short", "<=");
        rlOps.put("gt-short", ">");
        rlOps.put("ge-short", ">=");
        rlOps.put("eq-char", "==");
        rlOps.put("neq-char", "!=");
        rlOps.put("lt-char", "<");
        rlOps.put("le-char", "<=");
        rlOps.put("gt-char", ">");
        rlOps.put("ge-char", ">=");
        rlOps.put("eq-int", "==");
        rlOps.put("neq-int", "!=");
        rlOps.put("lt-int", "<");
        rlOps.put("le-int", "<=");
        rlOps.put("gt-int", ">");
        rlOps.put("ge-int", ">=");
        rlOps.put("eq-long", "==");
        rlOps.put("neq-long", "!=");
        rlOps.put("lt-long", "<");
        rlOps.put("le-long", "<=");
        rlOps.put("gt-long", ">");
        rlOps.put("ge-long", ">=");
        rlOps.put("eq-float", "==");
        rlOps.put("neq-float", "!=");
        rlOps.put("lt-float", "<");
        rlOps.put("le-float", "<=");
        rlOps.put("gt-float", ">");
        rlOps.put("ge-float", ">=");
        rlOps.put("eq-double", "==");
        rlOps.put("neq-double", "!=");
        rlOps.put("lt-double", "<");
        rlOps.put("le-double", "<=");
        rlOps.put("gt-double", ">");
        rlOps.put("ge-double", ">=");
        rlOps.put("eq-String", "eq");
        rlOps.put("neq-String", "neq");
        rlOps.put("lt-String", "<(comparable)");
        rlOps.put("le-String", "<=(comparable)");
        rlOps.put("gt-String", ">(comparable)");
        rlOps.put("ge-String", ">=(comparable)");
        rlOps.put("eq-null", "eq");
        rlOps.put("neq-null", "neq");
        rlOps.put("eq-Object", "eq");
        rlOps.put("neq-Object", "neq");
        rlOps.put("eq-Comparable", "==(comparable)");
        rlOps.put("neq-Comparable", "!=(comparable)");
        rlOps.put("lt-Comparable", "<(comparable)");
        rlOps.put("le-Comparable", "<=(comparable)");
        rlOps.put("gt-Comparable", ">(comparable)");
        rlOps.put("ge-Comparable", ">=(comparable)");

        rlOps.put("add-String", "str-cat");
        rlOps.put("add-byte", "rl-addByte");
        rlOps.put("add-short", "rl-addShort");
        rlOps.put("add-int", "rl-addInt");
        rlOps.put("add-long", "rl-addLong");
        rlOps.put("add-char", "rl-addChar");
        rlOps.put("add-float", "rl-addFloat");
        rlOps.put("add-double", "rl-addDouble");
        rlOps.put("sub-byte", "rl-subByte");
        rlOps.put("sub-short", "rl-subShort");
        rlOps.put("sub-int", "rl-subInt");
        rlOps.put("sub-long", "rl-subLong");
        rlOps.put("sub-char", "rl-subChar");
        rlOps.put("sub-float", "rl-subFloat");
        rlOps.put("sub-double", "rl-subDouble");
        rlOps.put("neg-byte", "rl-negByte");
        rlOps.put("neg-short", "rl-negShort");
        rlOps.put("neg-int", "rl-negInt");
        rlOps.put("neg-long", "rl-negLong");
        rlOps.put("neg-char", "rl-negChar");
        rlOps.put("neg-float", "rl-negFloat");
        rlOps.put("neg-double", "rl-negDouble");
        rlOps.put("mult-byte", "rl-multByte");
        rlOps.put("mult-short", "rl-multShort");
        rlOps.put("mult-int", "rl-multInt");
        rlOps.put("mult-long", "rl-multLong");
        rlOps.put("mult-char", "rl-multChar");
        rlOps.put("mult-float", "rl-multFloat");
        rlOps.put("mult-double", "rl-multDouble");
        rlOps.put("div-byte", "rl-divByte");
        rlOps.put("div-short", "rl-divShort");
        rlOps.put("div-int", "rl-divInt");
        rlOps.put("div-long", "rl-divLong");
        rlOps.put("div-char", "rl-divChar");
        rlOps.put("div-float", "rl-divFloat");
        rlOps.put("div-double", "rl-divDouble");
        rlOps.put("pow-byte", "rl-powByte");
        rlOps.put("pow-short", "rl-powShort");
        rlOps.put("pow-int", "rl-powInt");
        rlOps.put("pow-long", "rl-powLong");
        rlOps.put("pow-char", "rl-powChar");
        rlOps.put("pow-float", "rl-powFloat");
        rlOps.put("pow-double", "rl-powDouble");
        rlOps.put("mod-byte", "rl-modByte");
        rlOps.put("mod-short", "rl-modShort");
        rlOps.put("mod-int", "rl-modInt");
        rlOps.put("mod-long", "rl-modLong");
        rlOps.put("mod-char", "rl-modChar");
    }

    // shortRT type flags
    public static EnumMap<Primitive, Integer> primitiveToJessType;
    static
    {
        primitiveToJessType = new EnumMap(Primitive.class);
        primitiveToJessType.put(Primitive.BYTE, Types.BYTE);
        primitiveToJessType.put(Primitive.CHAR, Types.CHAR);
        primitiveToJessType.put(Primitive.SHORT, Types.SHORT);
        primitiveToJessType.put(Primitive.INT, Types.INTEGER);
        primitiveToJessType.put(Primitive.LONG, Types.LONG);
        primitiveToJessType.put(Primitive.FLOAT, Types.FLOAT);
        primitiveToJessType.put(Primitive.DOUBLE, Types.DOUBLE);
        primitiveToJessType.put(Primitive.BOOLEAN, Types.BOOLEAN);
    }

    public static EnumMap<Primitive, String> primitiveToBoxType;
    static
    {
        primitiveToBoxType = new EnumMap(Primitive.class);
        primitiveToBoxType.put(Primitive.BOOLEAN, "java.lang.Boolean");
        primitiveToBoxType.put(Primitive.BYTE, "java.lang.Byte");
        primitiveToBoxType.put(Primitive.CHAR, "java.lang.Character");
        primitiveToBoxType.put(Primitive.SHORT, "java.lang.Short");
        primitiveToBoxType.put(Primitive.INT, "java.lang.Integer");
        primitiveToBoxType.put(Primitive.LONG, "java.lang.Long");
        primitiveToBoxType.put(Primitive.FLOAT, "java.lang.Float");
        primitiveToBoxType.put(Primitive.DOUBLE, "java.lang.Double");
    }

    /**
    * Executes the funcalls in the global context
    */
    protected void execute(List<Funcall> list, Context c) throws RLException
    {
        Iterator<Funcall> itr = list.iterator();
        while (itr.hasNext())
        {
            // Funcalls run in order in the global context. An exception stops the remaining
            // funcalls.
            itr.next().execute(
               runtime.getGlobalContext());
        }
    }

    /**
     * Writes a value followed by a newline to the assigned OutputWriter
    *
     * @param value the text to write
     * @param c used to create the exception
     * @exception RLException if unable to write values
    */
    protected void writeOutput(String value, Context c)
    throws RLException
    {
        try
        {
            // Each call flushes, so output is visible at once at the cost of buffering.
            Writer w = getOutputWriter();
            w.write(value);
            w.write('\n');
            w.flush();
        }
        catch (IOException ioe)
        {
            throw c.getExceptionFactory().createEngineException(ioe.toString(), ioe);
        }
    }

    /**
     * Iterates over a list of RL types, and obtains a Java type
     */
    protected Class[] getJavaTypes(List<TypeType> types)
        throws RLException
    {
        Class[] jTypes = new Class[types.size()];
        int j = 0;
        Iterator i = types.iterator();
        while (i.hasNext())
        {
            jTypes[j] = rlTypeToJavaType((TypeType)i.next());
            j++;
        }
        return jTypes;
    }

    /**
     * Converts RL type to a JAVA type
     *
     */
    protected Class rlTypeToJavaType(TypeType t)
        throws RLException
    {
        Primitive b = t.getPrimitive();
        Class type = null;
        boolean isArray = t.isArray();
        if (b != null)
        {
            if (b == Primitive.INT)
            {
                type = isArray ? int[].class : int.class;
            }
            else if (b == Primitive.DOUBLE)
            {
                type = isArray ? double[].class : double.class;
            }
            else if (b == Primitive.LONG)
            {
                type = isArray ? long[].class : long.class;
            }
            else if (b == Primitive.CHAR)
            {
                type =  isArray ? char[].class : char.class;
            }
            else if (b == Primitive.SHORT)
            {
                type =  isArray ? short[].class : short.class;
            }
            else if (b == Primitive.BYTE)
            {
                type =  isArray ? byte[].class : byte.class;
            }
            else if (b == Primitive.FLOAT)
            {
                type =  isArray ? float[].class : float.class;
            }
            else if (b == Primitive.BOOLEAN)
            {
                type =  isArray ? boolean[].class : boolean.class;
            }
            else if (b == Primitive.VOID)
            {
                type = void.class;
            }
            else if (b == Primitive.RESULTSET)
            {
                // short-circuit boolean for conditional elements
                type = boolean.class;
            }
            else
            {
                throw xf.createEngineException("No mapping to value for " + b);
            }
        }
        else if (t.isJavaClass())
        {
            String qname = t.getClassName();
            type = runtime.findClass(qname);
            if (isArray)
            {
                // A zero-length array instance is created only to obtain the array class for the
                // element type.
                type = java.lang.reflect.Array.newInstance(type, 0).getClass();
            }
        }
        else
        {
            // A type that is neither primitive nor a Java class is an RL class and is represented
            // as RLObject.
            type = RLObject.class;
        }
        return type;
    }

    /**
     * Converts an item of the RL principal object map to a Value
     * @param o the object conforms to RL semantics
     * @param t the type - note that aliases to primitive types
     *   include object not their wrappers!
     */
    protected Value objectToValue(Object o, TypeType t)
    throws RLException
    {
        Object value = null;
        Value rTValue = null;
        Primitive b = t.getPrimitive();
        if (b != null)
        {
            if (! t.isArray())
            {
                // A boxed value of a narrower type is widened to the declared primitive, a
                // Character to a number through its code.
                if (o instanceof Character && b != Primitive.CHAR)
                {
                    o = Integer.valueOf(((Character)o).charValue());
                }
                if (b == Primitive.INT)
                {
                    value = (Number)o;
                    rTValue = new IntValue(((Number)value).intValue());
                }
                else if (b == Primitive.DOUBLE)
                {
                    value = (Number)o;
                    rTValue = new DoubleValue(((Number)value).doubleValue());
                }
                else if (b == Primitive.LONG)
                {
                    value = (Number)o;
                    rTValue = new LongValue(((Number)value).longValue());
                }
                else if (b == Primitive.CHAR)
                {
                    value = (Character)o;
                    rTValue = new CharValue(((Character)value).charValue());
                }
                else if (b == Primitive.SHORT)
                {
                    value = (Number)o;
                    rTValue = new ShortValue(((Number)value).shortValue());
                }
                else if (b == Primitive.BYTE)
                {
                    value = (Byte)o;
                    rTValue = new ByteValue(((Byte)value).byteValue());
                }
                else if (b == Primitive.FLOAT)
                {
                    value = (Number)o;
                    rTValue = new FloatValue(((Number)value).floatValue());
                }
                else if (b == Primitive.BOOLEAN)
                {
                    value = (Boolean)o;
                    rTValue = BooleanValue.valueOf(((Boolean)value).booleanValue());
                }
                else if (b == Primitive.NULL ||
                         b == Primitive.VOID)

                {
                    value = null;
                    // The NULL and VOID types always give a null ObjectValue, whatever object is
                    // passed.
                    rTValue = new ObjectValue(value);
                }
                else
                {
                    throw xf.createEngineException(
                    "No mapping to value for " + b);
                }
            }
            else
            {
                value = o;
                rTValue = new ObjectValue(value);
            }
        }
        else if (!t.isArray() && t.getClassName().equals("java.lang.String"))
        {
            value = (String)o;
            rTValue = new StringValue((String)value);
        }
        // encapsulate any object
        else
        {
            value = o;
            rTValue = new ObjectValue(value);
        }
        return rTValue;
    }

    /**
     * Converts a shortRT.Value to a Java Object
     * @param value - shortRT.Value
     * @param t Necessary to get pure Java types right
     * @return rlObject or valid primitive wrapper
     * @exception RLException if value cannot be represented as a Java Object
     */
    protected Object valueToObject(Value value, TypeType t)
    throws RLException
    {
        Object o = null;
        // A null value gives a Java null for every type, including primitives.
        if (value.isNull())
        {
            return null;
        }
        Primitive b;
        if ((b = t.getPrimitive()) != null)
        {
            if (! t.isArray())
            {
                     if (b == Primitive.INT)
                     {
                          o = value.intValue(runtime.getGlobalContext());
                     }

                     else if (b == Primitive.LONG)
                     {
                          o = value.longValue(runtime.getGlobalContext());
                     }
                     else if (b == Primitive.DOUBLE)
                     {
                        o = value.doubleValue(runtime.getGlobalContext());
                     }
                     else if (b == Primitive.CHAR)
                     {
                        o = value.charValue(runtime.getGlobalContext());
                     }
                     else if (b == Primitive.SHORT)
                     {
                        o = value.shortValue(runtime.getGlobalContext());
                     }
                     else if (b == Primitive.BYTE)
                     {
                        o = value.byteValue(runtime.getGlobalContext());
                     }
                     else if (b == Primitive.FLOAT)
                     {
                         o = value.floatValue(runtime.getGlobalContext());
                     }
                     else if (b == Primitive.BOOLEAN)
                     {
                        String tmp = value.atomValue(runtime.getGlobalContext());
                        // Any atom other than "false" is taken as true.
                        o = (tmp.equals("false")) ?
                          Boolean.FALSE : Boolean.TRUE;

                     }
                     else if (b == Primitive.NULL ||
                              b == Primitive.VOID)
                     {
                        o = null;
                     }
                     else
                     {
                       throw xf.createEngineException(
                       "No mapping to object for " + b);
                     }
                 }
            else
            {
              o = value.javaObjectValue(runtime.getGlobalContext());
            }
         }
         // encapsulate any object
         else
         {
             o = value.javaObjectValue(runtime.getGlobalContext());
         }
         return o;
    }

    /**
    * Rewires the engine after deserialization.
    * @param rlSession The RuleSession the engine now belongs to
    * @param symbols The symbols to use
    */
    public void finishDeserialization(RuleSession rlSession, Symbols symbols)
    {
        this.symbols = symbols;
        runtime.setRLSession(rlSession);
        runtime.setRLSymbols(symbols);
        // Rulesets are serialized with a link back to the engine, which is reset here. Symbols are
        // transient and must be supplied by the caller.
        Iterator itr = this.rulesets.values().iterator();
        while (itr.hasNext())
        {
            RLRuleset next = (RLRuleset)itr.next();
            next.setEngine(this);
        }
    }

    /** Freezes the engine
    *
    */
    public void freeze()
    throws RLException
    {
    }

}
