/*
 * Type-checks a parsed ruleset tree and rewrites it in place: it resolves names through a shared
 * Scope, binds types, and replaces expressions with their converted forms. The static analyze
 * method builds an analyzer, and the constructor runs the whole pass at once. rulesetItems visits
 * the top-level items in order and hands each kind to its handler; some handlers insert generated
 * items into the same list, and those are analyzed when the loop reaches them. When an item fails
 * on an undefined name that setNeedDef recorded, matching definitions further down the list are
 * moved ahead of it and the item is retried. The field xf tracks the current source position, and
 * fcnRetType and hasReturn track the return rules of the current rule or function.
 */
package oracle.rules.rl.analyze;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.QNameHelper;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.exceptions.TypeCheckException;
import oracle.rules.rl.exceptions.UndefinedException;
import oracle.rules.rl.xml.ActionBlockType;
import oracle.rules.rl.xml.ActionType;
import oracle.rules.rl.xml.AssignType;
import oracle.rules.rl.xml.AssociationType;
import oracle.rules.rl.xml.BinPlusOp;
import oracle.rules.rl.xml.ClassDefType;
import oracle.rules.rl.xml.DefinitionType;
import oracle.rules.rl.xml.ExprBlockType;
import oracle.rules.rl.xml.ExprType;
import oracle.rules.rl.xml.FactClassType;
import oracle.rules.rl.xml.ForType;
import oracle.rules.rl.xml.ForUpdateType;
import oracle.rules.rl.xml.FunctionType;
import oracle.rules.rl.xml.GlobalDclType;
import oracle.rules.rl.xml.IfType;
import oracle.rules.rl.xml.ImportType;
import oracle.rules.rl.xml.IncludeType;
import oracle.rules.rl.xml.LiteralType;
import oracle.rules.rl.xml.ModifyType;
import oracle.rules.rl.xml.OptValue;
import oracle.rules.rl.xml.ParameterType;
import oracle.rules.rl.xml.PrimaryExprType;
import oracle.rules.rl.xml.Primitive;
import oracle.rules.rl.xml.RLFactory;
import oracle.rules.rl.xml.RulePropertyType;
import oracle.rules.rl.xml.RuleType;
import oracle.rules.rl.xml.RulegroupType;
import oracle.rules.rl.xml.RulesetType;
import oracle.rules.rl.xml.TryType;
import oracle.rules.rl.xml.TypeType;
import oracle.rules.rl.xml.VariableDclType;
import oracle.rules.rl.xpath.RulesetGenerator;
import oracle.rules.rl.xpath.XPathSession;

/**
 * Implements the "real" static analyzer.
 */
public class RulesetAnalyzer {
    /**
     * Exception factory for the current source position; handlers replace it with a positioned
     * copy as they visit items, so later errors report the most recent position.
     */
    ExceptionFactory xf;

    /**
     * Shared symbol scope; the handlers push and pop frames on it around rules, functions, blocks,
     * loops and catch clauses.
     */
    Scope scope;

    RLFactory factory;

    /**
     * Root ruleset of this analyzer; include uses its qname as the default for an included body,
     * and the retry search uses it as the context for name comparison.
     */
    RulesetType ruleset;

    TypeHelper typer;

    // the return type of the function being analyzed
    TypeType fcnRetType = null;

    // set when a return action is seen in the current function
    boolean hasReturn = false;

    // the type of the java.lang.Throwable
    TypeType throwable;

    // fact classes added during analysis of the current item; they are
    // inserted into the ruleset list
    List addFactClasses;

    // session used to generate XPath support rulesets
    XPathSession xpathSession;


    /**
     * @param ruleset
     *            a new parsed RulesetType
     * @param factory
     *            the factory to create RL nodes
     * @param scope
     *            the scope of the analysis
     * @param xpathSession
     *            the XPath session
     * @throws RLException
     *             analysis error
     */
    private RulesetAnalyzer(RulesetType ruleset, RLFactory factory,
            Scope scope, XPathSession xpathSession) throws RLException {
        // Base exception factory, built from the session locale and the ruleset's own source and
        // position; every positioned factory below is derived from it.
        this.xf = new ExceptionFactory(scope.getRuleSession().getLocale(),
            ruleset.getSource(), ruleset.getLine(), ruleset.getColumn());
        this.scope = scope;
        this.factory = factory;
        this.ruleset = ruleset;
        this.xpathSession = xpathSession;
        this.typer = new TypeHelper(this.scope);
        // Resolved once here and used by every throw action to check that the thrown value is
        // assignable to Throwable.
        this.throwable = this.typer.objectType("java.lang.Throwable");
        this.addFactClasses = new ArrayList();

        // The whole analysis runs inside the constructor, so a finished instance means the tree
        // has been fully checked.
        ruleset(ruleset, xf);
    }


    /**
     * Main entry point for ruleset analysis
     *
     * @param ruleset
     *            a new parsed RulesetType
     * @param factory
     *            the factory to create RL nodes
     * @param scope
     *            the scope of the analysis
     * @param xpathSession
     *            the XPath session
     * @throws RLException
     *             analysis error
     */
    public static void analyze(RulesetType ruleset, RLFactory factory,
            Scope scope, XPathSession xpathSession) throws RLException {
        // The instance is dropped at once; the results are the changes made to the ruleset tree
        // and to the scope.
        new RulesetAnalyzer(ruleset, factory, scope, xpathSession);
    }


    private void ruleset(RulesetType ruleset, ExceptionFactory xf)
            throws RLException {
        // Pushes this ruleset's qname for the duration of its items; nested rulesets and included
        // bodies push their own on top.
        this.scope.pushRuleset(ruleset.getQname());
        // popped also when the analysis fails, so the session's ruleset context stays in place
        try {
            rulesetItems(ruleset, xf);
        } finally {
            this.scope.popRuleset();
        }
    }


    private void rulesetItems(RulesetType ruleset, ExceptionFactory xf)
            throws RLException {
        // A new rulegroup helper is set up for each ruleset analyzed, including nested and
        // included ones.
        this.scope.newRulegroupHelper();

        // The live item list is changed while it is iterated: generated items are inserted,
        // includes are replaced, and definitions are reordered on retry, so the loop re-reads
        // size() on every pass.
        List obj = ruleset.getRuleOrClassDefOrFunction();

        // Counts every retry across the whole list, not per item.
        int undefTries = 0;
        // Upper bound on retries for undefined names: n*(n-1)/2 for n items, e.g. 6 items give 15.
        // Each retry moves the later definitions of one name ahead of the failed item, so this caps
        // total reordering and keeps a cycle of mutual references from looping forever.
        int undefLimit = obj.size() * (obj.size() - 1) / 2;

        // note the facts can be added in the middle, keep track of
        // fact classes for the association pass below
        List factClassTypes = new ArrayList(1);

        reParse: for (int i = 0; i < obj.size(); i++) {
            try {
                Object o = obj.get(i);
                if (o instanceof DefinitionType) {
                    DefinitionType def = (DefinitionType) o;
                    // Each definition gets a factory at its own position, stored both locally and
                    // in the field so that nested handlers report errors from the same place.
                    xf = this.xf = new ExceptionFactory(xf, def.getLine(), def.getColumn());

                    if (o instanceof RuleType) {
                        rule((RuleType) o, xf);
                    } else if (o instanceof RulegroupType) {
                        rulegroup((RulegroupType) o, xf);
                    } else if (o instanceof GlobalDclType) {
                        globalDcl((GlobalDclType) o, xf);
                    } else if (o instanceof FunctionType) {
                        function((FunctionType) o, xf);
                    } else if (o instanceof RulesetType) {
                        ruleset((RulesetType) o, xf);
                    } else if (o instanceof ClassDefType) {
                        // note ---------- increase by 1
                        obj.add(i + 1, classDef((ClassDefType) o, xf));
                    } else {
                        throw xf.createInternalTypeCheckException(o.getClass()
                                .toString());
                    }
                } else if (o instanceof ActionType) {
                    action((ActionType) o);
                } else if (o instanceof ActionBlockType) {
                    block((ActionBlockType) o);
                } else if (o instanceof ImportType) {
                    javaImport((ImportType) o);
                } else if (o instanceof IncludeType) {
                    // The include is replaced in place by its already analyzed body; the loop then
                    // moves past it, so the body is not analyzed a second time.
                    obj.set(i, include((IncludeType) o));
                } else if (o instanceof FactClassType) {
                    // A non-null result is a generated XPath support ruleset, which is inserted
                    // after the fact class and analyzed as a nested ruleset on the next iteration.
                    RulesetType xpathType = factClass((FactClassType) o);
                    if (xpathType != null) {
                        // note ---------- increase by 1
                        obj.add(i + 1, xpathType);
                    }
                    // Kept aside because associations can only be checked once every class in the
                    // list is defined.
                    factClassTypes.add((FactClassType) o);
                } else {
                    throw xf.createInternalTypeCheckException(o.getClass()
                            .toString());
                }
                // Fact classes queued by fact() during this item are inserted ahead of it, in
                // queue order; add(i++) keeps i on the current item. For example, with the item at
                // 4 and two queued facts, they land at 4 and 5, the item moves to 6, and i ends at
                // 6.
                Iterator it = this.addFactClasses.iterator();
                while (it.hasNext()) {
                    obj.add(i++, it.next());
                }
            } catch (UndefinedException x) {
                // Retries only when the failing code recorded a needed name and the limit is not
                // yet used up; because of the short-circuit, the counter grows only when a name
                // was recorded.
                if (this.needDefName != null
                        && undefTries++ < undefLimit) {
                    // search for the missing definitions later in the list (>i)
                    int moved = i;
                    // remove(j) followed by an insert at an index below j leaves the next element
                    // at j + 1, so the scan skips nothing.
                    for (int j = i + 1; j < obj.size(); j++) {
                        Object nextObj = obj.get(j);
                        if (nextObj instanceof DefinitionType) {
                            DefinitionType nextDef = (DefinitionType) nextObj;
                            // The qname is compared with the needed name in the context of this
                            // ruleset's qname.
                            int cmp = QNameHelper
                                    .compare(nextDef.getQname(),
                                        this.needDefName,
                                        ruleset.getQname());
                            // A result of 1 counts only when the definition is an instance of the
                            // recorded type; a result of 2 counts for any definition type.
                            if ((cmp == 1 && this.needDefType.isInstance(nextObj))
                                    || cmp == 2) {
                                // move each such definition (every overload of a function)
                                // ahead of the failed item, keeping their order
                                obj.remove(j);
                                obj.add(moved++, nextDef);
                            }
                        }
                    }
                    if (moved > i) {
                        // Decrementing i means the loop's i++ lands back on the first moved
                        // definition, so they are analyzed first and the failed item is retried
                        // right after them.
                        i--;
                        continue reParse;
                    }
                }

                // for whatever reason, rethrow
                throw x;
            } finally {
                // Runs after every item, whether it succeeded, failed or is being retried, so
                // queued fact classes and the recorded name never leak into the next item; on
                // failure the queued facts are discarded.
                this.addFactClasses.clear();
                clearNeedDef();
            }
        }

        // handle association at end because it depends on all classes
        // being defined
        for (Iterator i = factClassTypes.iterator(); i.hasNext();) {
            // Each association is checked with a new non-rule Expr against the fact class's name,
            // after all items, including inserted ones, have been analyzed.
            FactClassType fct = (FactClassType) i.next();
            if (isSet(fct.getAssociation())) {
                for (Iterator j = fct.getAssociation().iterator(); j.hasNext();) {
                    AssociationType at = (AssociationType) j.next();
                    String facts = fct.getClassName();
                    new Expr(this.scope, false, this, xf).association(facts, at);
                }
            }
        }
    }


    /**
     * Returns false only for null or an empty List; any other object counts as set, whatever its
     * value.
     */
    static boolean isSet(Object test) {
        if (test == null)
            return false;
        if (test instanceof List && ((List) test).isEmpty())
            return false;
        return true;
    }


    /**
     * Moves the field xf to the import's position, so later errors without a position of their own
     * also point here.
     */
    private void javaImport(ImportType javaImport) throws TypeCheckException {
        this.xf = new ExceptionFactory(this.xf, javaImport.getLine(),
                javaImport.getColumn());
        // An import naming a class adds that class; otherwise the package is added.
        if (isSet(javaImport.getJavaClass())) {
            this.scope.addImportedClass(javaImport.getJavaClass(), this.xf);
        } else {
            this.scope.addImportedPackage(javaImport.getJavaPkg());
        }
    }


    // analyzes the class def and returns the FactClass for it; inserting
    // it into the ruleset is the responsibility of the ruleset level.
    private FactClassType classDef(ClassDefType classDef, ExceptionFactory xf1)
            throws TypeCheckException {
        // The class is entered into scope before its attributes and associations are bound.
        this.scope.addClass(classDef, xf1);
        Expr expr = new Expr(this.scope, false, this, xf1);
        if (isSet(classDef.getAttribute())) {
            for (Iterator i = classDef.getAttribute().iterator(); i.hasNext();) {
                ClassDefType.Attribute attr = (ClassDefType.Attribute) i.next();
                // Binds the attribute type before the initializer is converted to it, so the
                // conversion has a resolved target type.
                expr.type(attr.getType()); // bind
                if (isSet(attr.getInit())) {
                    attr.setInit(expr.convert(expr.expr(attr.getInit()),
                        attr.getType(), true));
                }
                // Each attribute's shadow type is derived from its bound type, whether or not it
                // has an initializer.
                attr.setShadow(ClassSymbolHelper.shadowType(attr.getType(),
                    this.scope, xf1));
            }
        }
        if (isSet(classDef.getAssociation())) {
            for (Iterator i = classDef.getAssociation().iterator(); i.hasNext();) {
                AssociationType at = (AssociationType) i.next();
                expr.association(classDef.getQname(), at);
            }
        }

        // The fact class takes the class definition's position, its qname, and its final and xpath
        // flags, and is marked as not being a Java class.
        FactClassType fact = this.factory.createFactClassType();
        fact.setLine(xf1.getLine());
        fact.setColumn(xf1.getColumn());
        fact.setClassName(classDef.getQname());
        fact.setJavaClass(false);
        fact.setFinal(classDef.isFinal());
        fact.setXpath(classDef.isXpath());

        return fact;
    }


    // analyzes the rules and nested rulegroups of a rulegroup, entering
    // and leaving the group in the rulegroup helper.
    private void rulegroup(RulegroupType rulegroup, ExceptionFactory xf1)
            throws TypeCheckException {
        // The group is left in the finally block, so the helper's nesting stays balanced even when
        // a rule inside fails.
        this.scope.getRulegroupHelper().enterGroup(rulegroup, xf1);
        try {
            List obj = rulegroup.getRuleOrRulegroup();

            // Only rules and nested rulegroups may appear here; anything else is reported as an
            // internal type check error.
            for (int i = 0; i < obj.size(); i++) {
                Object o = obj.get(i);
                if (o instanceof DefinitionType) {
                    DefinitionType def = (DefinitionType) o;
                    xf1 = this.xf = new ExceptionFactory(xf1, def.getLine(), def.getColumn());
                    if (o instanceof RuleType) {
                        rule((RuleType) o, xf1);
                    } else if (o instanceof RulegroupType) {
                        rulegroup((RulegroupType) o, xf1);
                    } else {
                        throw xf1.createInternalTypeCheckException(o.getClass()
                                .toString());
                    }
                } else {
                    throw xf1.createInternalTypeCheckException(o.getClass()
                            .toString());
                }
            }
        } finally {
            this.scope.getRulegroupHelper().leaveGroup();
        }
    }


    void rule(RuleType rule, ExceptionFactory xf1) throws TypeCheckException {
        // The mark lets the finally block pop every frame pushed during this rule in one step,
        // including the one pushed below.
        Object marker = this.scope.mark();
        // A void return type lets a return action be used in a rule's action block; a return with
        // no value passes the void check in action.
        this.fcnRetType = this.typer.voidType();
        try {
            // Properties are checked before the rule is entered into the rulegroup helper, so a
            // bad property fails before the helper is touched.
            checkRuleProperties(rule, xf1);

            this.scope.getRulegroupHelper().enterRule(rule, xf1);

            this.scope.push();
            Expr expr = new Expr(this.scope, true, this, xf1);

            // a boolean condition is converted to a fact set
            ExprType newType = expr.expr(rule.getIf());
            TypeType type = newType.getType();
            // A boolean condition is wrapped by an exact conversion to a RESULTSET type; any other
            // type is left as it is and checked next.
            if (TypeHelper.isBoolean(type)) {
                TypeType res = this.factory.createTypeType();
                res.setPrimitive(Primitive.RESULTSET);
                newType = expr.convertExact(newType, res);
                type = newType.getType();
            }
            rule.setIf(newType);

            // After the conversion, the condition must be a fact set; for example, an int
            // condition is reported as a failed conversion to fact set.
            if (!TypeHelper.isResultset(type)) {
                throw xf1.createConversionException(TypeHelper.name(type),
                    "fact set");
            }
            // Runs after checkRuleProperties, which has turned any logical property into an int
            // literal.
            checkLogical(rule, xf1);
            block(rule.getThen());
            // Only reached on success; on failure the finally block still restores the scope and
            // resets the return state.
            this.scope.getRulegroupHelper().leaveRule(xf1);
        } finally {
            // The return state is cleared so that a later function or top-level action does not
            // inherit this rule's void return type or its return flag.
            this.scope.pop(marker);
            this.fcnRetType = null;
            this.hasReturn = false;
        }
    }


    private void checkRuleProperties(RuleType rule, ExceptionFactory xf1)
            throws TypeCheckException {
        Expr expr = new Expr(this.scope, false, this, xf1);

        // Names are compared by exact string, so each property may appear at most once per rule.
        Iterator it = rule.getRuleProperties().iterator();
        HashSet set = new HashSet();
        while (it.hasNext()) {
            RulePropertyType prop = (RulePropertyType) it.next();
            // The expression is analyzed before the duplicate check, so the error for a repeated
            // name is positioned at its expression.
            ExprType pe = expr.expr(prop.getExpr());

            if (set.contains(prop.getName())) {
                xf1 = new ExceptionFactory(xf1, pe.getLine(), pe.getColumn());
                throw xf1.createMultipleDefinitionException(prop.getName());
            }
            set.add(prop.getName());

            // priority and effectiveDateForm are converted to int, and the two effective date
            // properties to java.util.Calendar.
            if (prop.getName().equals("priority")) {
                prop.setExpr(expr.convert(pe, this.typer.intType(), false));

            } else if (prop.getName().equals("loop")
                    || prop.getName().equals("autofocus")
                    || prop.getName().equals("active")) {
                // These three flags accept only a boolean literal; a boolean variable or any other
                // expression is rejected as a conversion to boolean literal.
                if (!TypeHelper.isBoolean(pe.getType())
                        || pe.getPrimary() == null
                        || pe.getPrimary().getLiteral() == null) {
                    xf1 = new ExceptionFactory(xf1, pe.getLine(), pe.getColumn());
                    throw xf1.createConversionException(TypeHelper.name(pe
                            .getType()), "boolean literal");
                }

                prop.setExpr(pe);
            } else if (prop.getName().equals("effectiveDateForm")) {
                prop.setExpr(expr.convert(pe, this.typer.intType(), false));
            } else if (prop.getName().equals("effectiveStartDate")
                    || prop.getName().equals("effectiveEndDate")) {
                prop.setExpr(expr.convert(pe, this.typer
                        .objectType("java.util.Calendar"), false));
            } else if (prop.getName().equals("logical")) {
                // a boolean literal becomes -1 (true) or 0 (false); otherwise
                // only a positive int literal is allowed
                int cnt = -1;
                if (TypeHelper.isBoolean(pe.getType()) && pe.getPrimary() != null
                        && pe.getPrimary().getLiteral() != null) {
                    // The literal node is rewritten from boolean to int in place, and both the
                    // expression and its primary are given the int type before it is analyzed
                    // again.
                    cnt = pe.getPrimary().getLiteral().getBoolean().isValue() ? -1
                            : 0;
                    // now we must convert true/false to int
                    pe.getPrimary().getLiteral().setBoolean(null);
                    LiteralType.Int li = this.factory.createLiteralTypeInt();
                    li.setValue(cnt);
                    pe.getPrimary().getLiteral().setInt(li);
                    pe.setType(this.typer.intType());
                    pe.getPrimary().setType(this.typer.intType());

                    prop.setExpr(expr.convert(expr.expr(pe), this.typer
                            .intType(), true));
                } else if (pe.getPrimary() != null
                        && pe.getPrimary().getLiteral() != null) {
                    prop.setExpr(expr.convert(pe, this.typer.intType(), true));

                    // Any literal other than a boolean is converted to int and must be positive;
                    // for example, 0 or -3 raises an invalid logical error.
                    cnt = pe.getPrimary().getLiteral().getInt().getValue();
                    if (cnt <= 0) {
                        xf1 = new ExceptionFactory(xf1, pe.getLine(), pe
                                .getColumn());
                        throw xf1.createInvalidLogicalException(cnt);
                    }
                } else {
                    xf1 = new ExceptionFactory(xf1, pe.getLine(), pe.getColumn());
                    throw xf1.createConversionException(TypeHelper.name(pe
                            .getType()), "boolean | positive int literal");
                }
            } else {
                xf1 = new ExceptionFactory(xf1, pe.getLine(), pe.getColumn());
                // An unknown property name is reported as an assignment error at its expression.
                throw xf1.createAssignmentException();
            }
        }
    }


    // must run after checkRuleProperties has converted the logical property
    // to an int literal
    private void checkLogical(RuleType rule, ExceptionFactory xf1)
            throws TypeCheckException {
        // Assumes the properties have already passed checkRuleProperties, so logical is an int
        // literal and appears at most once.
        RulePropertyType logical = null;
        for (Iterator i = rule.getRuleProperties().iterator(); i.hasNext();) {
            RulePropertyType prop = (RulePropertyType) i.next();
            if (prop.getName().equals("logical")) {
                logical = prop;
                break; // can't be more than 1, we checked for that elsewhere
            }
        }
        if (logical != null) {
            int cnt = logical.getExpr().getPrimary().getLiteral().getInt()
                    .getValue();
            // A count of 0 came from false and skips the bound check; -1 came from true and never
            // exceeds the operand count.
            if (cnt != 0) {
                // count the fact set operands of the condition
                int ands = 1;
                BinPlusOp bpo;
                if (isSet(bpo = rule.getIf().getAnd())) {
                    for (int i = 1; i < bpo.getOperand().size(); i++) {
                        if (TypeHelper.isResultset(bpo.getOperand()
                                .get(i).getType())) {
                            ands++;
                        }
                    }
                }
                if (cnt > ands) {
                    throw xf1.createLogicalOutOfBoundsException(ands);
                }
            }
        }
    }


    RulesetType include(IncludeType include) throws RLException {
        InputStream stream = null;
        String source = include.getSource();
        // The field xf is moved to the include's position; xf1 then points at the start of the
        // included source and is used for parse errors.
        this.xf = new ExceptionFactory(this.xf, include.getLine(), include
                .getColumn());
        ExceptionFactory xf1 = new ExceptionFactory(this.xf, source, 0, 0);
        InputStreamReader reader;
        try {
            stream = new URL(source).openStream();
            reader = new InputStreamReader(stream);
        } catch (Exception e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {

                }
            }
            throw this.xf.createIncludeException(source, e);
        }

        RulesetType body;
        try {
            // throws RL Parse Exception
            body = RulesetParser.parse(reader, this.factory, xf1);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        // An included body without a name takes the including ruleset's qname.
        if (body.getQname() == null) {
            body.setQname(this.ruleset.getQname());
        }
        body.setSource(source); // source is used in exceptions

        // throws RL Analysis Exception
        analyze(body, this.factory, this.scope, this.xpathSession);
        // let the line numbers drive errors to be thrown in caller
        // context
        body.setLine(this.xf.getLine());
        body.setColumn(this.xf.getColumn());
        return body;
    }


    void globalDcl(GlobalDclType global, ExceptionFactory xf1)
            throws TypeCheckException {
        // The type is bound and the initializer converted before the global is added to the scope.
        Expr expr = new Expr(this.scope, false, this, xf1);
        expr.type(global.getType()); // bind
        if (isSet(global.getInit())) {
            global.setInit(expr.convert(expr.expr(global.getInit()), global
                    .getType(), true));
        }

        // The qname goes through a QNameHelper passed to addGlobalDcl, and the helper's resulting
        // name is written back to the node.
        QNameHelper accepted = new QNameHelper(global.getQname());
        this.scope.addGlobalDcl(accepted, global.getType(), global.isFinal(),
            xf1);
        global.setQname(accepted.getQName());
    }


    void localDcl(VariableDclType variable) throws TypeCheckException {
        // A positioned factory is used for this declaration only; the field xf is left unchanged.
        ExceptionFactory xf1 = new ExceptionFactory(this.xf, variable
                .getLine(), variable.getColumn());
        Expr expr = new Expr(this.scope, false, this, xf1);
        expr.type(variable.getType()); // bind
        if (isSet(variable.getInit())) {
            variable.setInit(expr.convert(expr.expr(variable.getInit()),
                variable.getType(), true));
        }
        // Declared in the innermost scope frame, after its initializer has been analyzed.
        this.scope.addLocalDcl(variable.getName(), variable.getType(), xf1);
    }


    void function(FunctionType function, ExceptionFactory xf1)
            throws TypeCheckException {
        Object marker = this.scope.mark();
        try {
            this.scope.push();
            Expr expr = new Expr(this.scope, false, this, xf1);

            // A function without a return type is given void, and that void type is written onto
            // the node, so later code always finds a return type.
            this.fcnRetType = function.getReturns();
            if (this.fcnRetType != null) {
                expr.type(this.fcnRetType); // bind
            } else {
                this.fcnRetType = this.typer.voidType();
                function.setReturns(this.fcnRetType);
            }

            // Parameters are bound and declared as locals in the frame pushed above, so the body
            // can see them.
            for (Iterator i = function.getParameter().iterator(); i.hasNext();) {
                ParameterType param = (ParameterType) i.next();
                expr.type(param.getType()); // bind
                this.scope.addLocalDcl(param.getName(), param.getType(), xf1);
            }

            QNameHelper accepted = new QNameHelper(function.getQname(), true);
            // The function is registered in scope before its body is analyzed.
            this.scope.addFunction(accepted, function, xf1);
            function.setQname(accepted.getQName());

            block(function.getBlock());

            // hasReturn is set by any return action anywhere in the body, so one return inside a
            // single if branch is enough for a non-void function to pass this check.
            if (!TypeHelper.isVoid(this.fcnRetType) && !this.hasReturn) {
                throw xf1.createNoReturnInFunctionContextException();
            }
        } finally {
            this.scope.pop(marker);
            this.fcnRetType = null;
            this.hasReturn = false;
        }
    }


    void action(ForUpdateType action) throws TypeCheckException {
        // The field xf is also moved to this action, so nested handlers and exprBlock report from
        // here.
        ExceptionFactory xf1 = this.xf = new ExceptionFactory(this.xf, action.getLine(), action
                .getColumn());
        Expr expr = new Expr(this.scope, false, this, xf1);
        if (isSet(action.getAssign())) {
            expr.assign(action.getAssign(), xf1);
        } else if (isSet(action.getIncrDecr())) {
            // replace the increment/decrement by an equivalent assignment
            AssignType handle = expr.incrDecr2Assign(action.getIncrDecr());
            action.setIncrDecr(null);
            action.setAssign(handle);
            expr.assign(handle, xf1);
        } else if (isSet(action.getPrimary())) {
            // a primary such as a function call is a valid action, its type
            // is ignored; a bare literal is not
            PrimaryExprType primary = action.getPrimary();
            expr.primary(primary, false, null);
            if (primary.getLiteral() != null
                    && primary.getSuffix().size() == 0) {
                throw xf1.createInvalidActionException();
            }
        } else {
            // The remaining cases need the node to be an ActionType; a plain ForUpdateType with no
            // assign, increment or primary does not fit here.
            ActionType subAction = (ActionType) action;
            if (isSet(subAction.getModify())) {
                ModifyType modify = subAction.getModify();
                ExprType target = modify.getTarget();
                expr.expr(target);
                TypeType anyfact = target.getType();
                ModifyType.Attributes attrs = modify.getAttributes();
                // The target's class name is resolved and normalized in place, and the type is
                // marked as a Java class when the symbol has no RL class definition.
                QNameHelper calledName = new QNameHelper(anyfact
                        .getClassName());
                ClassSymbol symbol = this.scope.getClass(calledName, true, xf1);
                anyfact.setClassName(calledName.getQName());
                anyfact.setJavaClass(symbol.getClassDef() == null);
                Iterator i = attrs.getAttributeValue().iterator();
                while (i.hasNext()) {
                    ModifyType.Attributes.AttributeValue attr = (ModifyType.Attributes.AttributeValue) i
                            .next();
                    // Each attribute must exist on the class, must be public or belong to a
                    // ruleset present in scope, and must not be final; its value is then exactly
                    // converted to the attribute type.
                    ClassDefType.Attribute attrSym = this.typer.attributeType(
                        symbol, attr.getAttribute(), xf1);
                    if (attrSym == null) {
                        throw xf1.createMemberException(anyfact.getClassName(),
                            attr.getAttribute());
                    }
                    if (attrSym.isPublic()
                            || this.scope.hasRuleset(symbol.getRuleset())) {
                        // ok
                        if (attrSym.isFinal()) {
                            throw xf1.createAssignmentException();
                        }
                        attr.setAttribute(attrSym.getName()); // take real name
                        attr.setExpr(expr.convertExact(
                            expr.expr(attr.getExpr()), attrSym.getType()));
                    } else {
                        throw xf1.createPublicMemberException(anyfact
                                .getClassName(), attr.getAttribute());
                    }
                }
            } else if (isSet(subAction.getFor())) {
                ForType action1 = subAction.getFor();
                VariableDclType init = null;
                try {
                    // A declared loop variable gets its own frame; a plain init action is checked
                    // in the enclosing frame instead.
                    if ((init = action1.getVariable()) != null) // push a scope for
                    // the loop variable
                    {
                        this.scope.push();
                        localDcl(init);
                    } else {
                        ForUpdateType fut;
                        if ((fut = action1.getInit()) != null) {
                            // yes, recurse here
                            action(fut);
                        }
                    }
                    // note could be while null
                    ExprType while1;
                    if ((while1 = action1.getWhile()) != null) {
                        // The while condition is optional; when it is present it must be boolean,
                        // and a missing condition is accepted.
                        action1.setWhile(while1 = expr.expr(while1));
                        if (!TypeHelper.isBoolean(while1.getType())) {
                            throw new ExceptionFactory(xf1, while1.getLine(), while1.getColumn())
                                    .createConversionException(TypeHelper
                                    .name(while1.getType()), "boolean");
                        }
                    }

                    ForUpdateType update;
                    if ((update = action1.getUpdate()) != null) {
                        action(update);
                    } // else null is allowed

                    block(action1.getBlock());
                } finally {
                    // Pops only the scope pushed for a declared loop variable, also when the
                    // loop fails.
                    if (init != null) {
                        this.scope.pop();
                    }
                }
            } else if (isSet(subAction.getIf())) {
                IfType if1 = subAction.getIf();
                // Walks the else-if chain; at each link the condition and then-block are checked,
                // and then that link's else block when it has one.
                while (isSet(if1)) {
                    exprBlock(if1.getIf(), expr);

                    if (isSet(if1.getElse())) {
                        block(if1.getElse());
                    }
                    if1 = if1.getElseIf();
                }
            } else if (isSet(subAction.getReturn())) {
                // A null return type means no rule or function is being analyzed, so a return is
                // out of context.
                if (this.fcnRetType == null) {
                    throw xf1.createReturnContextException();
                }
                this.hasReturn = true;
                OptValue optValue = subAction.getReturn();
                if (isSet(optValue.getValue())) {
                    // A return value is exactly converted to the current return type; a bare
                    // return is accepted only when that type is void.
                    optValue.setValue(expr.convertExact(expr.expr(optValue
                            .getValue()), this.fcnRetType));
                } else if (!TypeHelper.isVoid(this.fcnRetType)) {
                    throw xf1.createConversionException("void", TypeHelper
                            .name(this.fcnRetType));
                }
            } else if (isSet(subAction.getSynchronized())) {
                ExprBlockType expr1 = subAction.getSynchronized();
                // The lock expression is converted to the Object type before its block is checked.
                expr1.setExpr(expr.convert(expr.expr(expr1.getExpr()), this.typer
                        .objectType(), false));
                block(expr1.getBlock());
            } else if (isSet(subAction.getThrow())) {
                ExprType throwExpr;
                subAction.setThrow (throwExpr = expr.expr(subAction.getThrow()));
                TypeType throwType = throwExpr.getType();
                // The thrown expression must be assignable to java.lang.Throwable, which was
                // resolved in the constructor.
                if (!this.typer.isAssignableFrom(this.throwable, throwType)) {
                    throw xf1.createConversionException(TypeHelper
                            .name(throwType), TypeHelper.name(this.throwable));
                }
            } else if (isSet(subAction.getTry())) {
                TryType try1 = subAction.getTry();
                // A try needs at least one catch or a finally.
                if (!isSet(try1.getCatch()) && !isSet(try1.getFinally())) {
                    throw xf1.createCatchOrFinallyContextException();
                }
                block(try1.getTry());

                for (Iterator i = try1.getCatch().iterator(); i.hasNext();) {
                    TryType.Catch c = (TryType.Catch) i.next();
                    // Each catch clause gets its own frame holding its exception parameter; the
                    // frame is popped even when the clause fails.
                    this.scope.push();
                    try {
                        ParameterType pType = c.getException();
                        expr.type(pType.getType());
                        this.scope.addLocalDcl(pType.getName(),
                            pType.getType(), xf1);
                        block(c.getBlock());
                    } finally {
                        this.scope.pop();
                    }
                }
                if (isSet(try1.getFinally())) {
                    block(try1.getFinally());
                }
            } else if (isSet(subAction.getWhile())) {
                exprBlock(subAction.getWhile(), expr);
            } else {
                throw xf1.createInternalTypeCheckException("unknown action");
            }
        }
    }


    void block(ActionBlockType ba) throws TypeCheckException {
        // Every block opens a frame, so its local declarations go out of scope when it ends, also
        // on failure.
        this.scope.push();
        try {
            for (Iterator j = ba.getVariableDclOrActionOrBlock().iterator(); j
                    .hasNext();) {
                Object o = j.next();
                // Items of any other kind are skipped silently.
                if (o instanceof VariableDclType) {
                    localDcl((VariableDclType) o);
                } else if (o instanceof ActionType) {
                    action((ActionType) o);
                } else if (o instanceof ActionBlockType) { // recurse
                    block((ActionBlockType) o);
                }
            }
        } finally {
            this.scope.pop();
        }
    }


    private RulesetType factClass(FactClassType fact) throws TypeCheckException {
        this.xf = new ExceptionFactory(this.xf, fact.getLine(), fact
                .getColumn());
        QNameHelper accepted = new QNameHelper(fact.getClassName());
        // Resolves the class named by the fact, normalizes its name on the node, and marks it as a
        // Java class when no RL class definition exists.
        ClassSymbol symbol = this.scope.getClass(accepted, true, fact, xf);
        fact.setClassName(accepted.getQName());
        fact.setJavaClass(symbol.getClassDef() == null);
        // generate the XPath support ruleset when enabled
        if (fact.isXpath()
                && this.scope.getRuleSession().isSupportsXPathEnabled()) {
            return new RulesetGenerator(this.xpathSession, symbol,
                    this.factory, this.typer, xf).generate();
        }
        return null;
    }


    void fact(String className, ClassSymbol symbol) throws TypeCheckException {
        // A class already registered as a fact class is not queued again.
        if (symbol.isFactClass()) { // don't add twice
            return;
        }
        // The new fact class takes the current xf position and is queued in addFactClasses; the
        // ruleset loop inserts it ahead of the current item, or drops it if the item fails.
        FactClassType fact = this.factory.createFactClassType();
        fact.setClassName(className);
        fact.setJavaClass(symbol.getClassDef() == null);
        fact.setLine(this.xf.getLine());
        fact.setColumn(this.xf.getColumn());
        QNameHelper qn = new QNameHelper(className);
        this.scope.getClass(qn, true, fact, this.xf);
        fact.setClassName(qn.getQName());
        this.addFactClasses.add(fact);
    }


    private void exprBlock(ExprBlockType exprBlock, Expr expr)
            throws TypeCheckException {
        ExprType expr1;
        // The analyzed condition replaces the original on the node and must be boolean; errors use
        // the field xf rather than the Expr's own factory.
        exprBlock.setExpr(expr1 = expr.expr(exprBlock.getExpr()));
        TypeType tt = expr1.getType();
        if (!TypeHelper.isBoolean(tt)) {
            throw this.xf.createConversionException(TypeHelper.name(tt),
                "boolean");
        }
        block(exprBlock.getBlock());
    }


    // records the definition needed by an item that failed with an
    // undefined exception, so the ruleset loop can move that definition
    // ahead and retry
    void setNeedDef(Class type, String name) {
        // Set when an item fails on an undefined name; read by the retry logic in rulesetItems and
        // cleared after every item.
        this.needDefType = type;
        this.needDefName = name;
    }


    void clearNeedDef() {
        this.needDefType = null;
        this.needDefName = null;
    }

    /**
     * Definition type of the needed name; at a compare result of 1, only definitions of this type
     * are moved.
     */
    Class needDefType;

    /**
     * Qualified name of the missing definition; null means there is nothing to retry.
     */
    String needDefName;
}
