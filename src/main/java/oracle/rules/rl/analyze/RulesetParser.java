/*
 * Turns rule-language text into a RulesetType tree in one pass. parse reads the whole Reader into
 * a string, and the lexer cuts that string into tokens only as la asks for them, keeping them in a
 * list so the grammar methods can look several tokens ahead while pos only moves forward. Each
 * grammar method consumes exactly its construct and returns the node built through the RLFactory,
 * positioned at the line and column of its first token. Words all come out of the lexer as ID
 * tokens and are told apart by RESERVED and isKw, so context words stay usable as names. Malformed
 * input becomes an ERROR token that no rule accepts, and error turns the first token that does not
 * fit into the exception.
 */
package oracle.rules.rl.analyze;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.xml.ActionBlockType;
import oracle.rules.rl.xml.ActionType;
import oracle.rules.rl.xml.AggregateFunctionType;
import oracle.rules.rl.xml.AggregateSpecType;
import oracle.rules.rl.xml.AggregateType;
import oracle.rules.rl.xml.Arguments;
import oracle.rules.rl.xml.AssignOp;
import oracle.rules.rl.xml.AssignType;
import oracle.rules.rl.xml.AssociationType;
import oracle.rules.rl.xml.BinPlusOp;
import oracle.rules.rl.xml.BinaryOp;
import oracle.rules.rl.xml.ClassDefType;
import oracle.rules.rl.xml.CompareOp;
import oracle.rules.rl.xml.CompareType;
import oracle.rules.rl.xml.DefinitionType;
import oracle.rules.rl.xml.ExprBlockType;
import oracle.rules.rl.xml.ExprType;
import oracle.rules.rl.xml.FactClassType;
import oracle.rules.rl.xml.FactPathType;
import oracle.rules.rl.xml.ForType;
import oracle.rules.rl.xml.ForUpdateType;
import oracle.rules.rl.xml.FunctionType;
import oracle.rules.rl.xml.GlobalDclType;
import oracle.rules.rl.xml.IfType;
import oracle.rules.rl.xml.ImportType;
import oracle.rules.rl.xml.IncludeType;
import oracle.rules.rl.xml.IncrDecrOp;
import oracle.rules.rl.xml.IncrDecrType;
import oracle.rules.rl.xml.InstanceOfType;
import oracle.rules.rl.xml.LiteralType;
import oracle.rules.rl.xml.ModifyType;
import oracle.rules.rl.xml.NameListType;
import oracle.rules.rl.xml.NewType;
import oracle.rules.rl.xml.OptValue;
import oracle.rules.rl.xml.ParameterType;
import oracle.rules.rl.xml.PatternType;
import oracle.rules.rl.xml.PrimaryExprType;
import oracle.rules.rl.xml.Primitive;
import oracle.rules.rl.xml.RLFactory;
import oracle.rules.rl.xml.ReferencesType;
import oracle.rules.rl.xml.ReversesType;
import oracle.rules.rl.xml.RulePropertyType;
import oracle.rules.rl.xml.RuleType;
import oracle.rules.rl.xml.RulegroupType;
import oracle.rules.rl.xml.RulesetType;
import oracle.rules.rl.xml.TernaryOp;
import oracle.rules.rl.xml.TryType;
import oracle.rules.rl.xml.TypeType;
import oracle.rules.rl.xml.UnaryOp;
import oracle.rules.rl.xml.VarType;
import oracle.rules.rl.xml.VariableDclType;

/**
 * Reads rule-language text and builds its parse tree, a RulesetType, through an RLFactory. A
 * hand-written recursive-descent parser over a lexer that makes tokens on demand, so an error is
 * reported at the first token that does not fit, with its line and column (both from 1).
 * <p>
 * The text is a sequence of ruleset items: nested rulesets, rules, rulegroups, functions, classes,
 * fact classes, global variables, imports, includes, and actions or action blocks that run at
 * once. Statements and expressions follow Java's forms and precedence. The parser builds the tree
 * as written; names are resolved and types checked later by RulesetAnalyzer, which only needs the
 * parser to type the literals (an int literal gets the narrowest type that holds its value).
 * <p>
 * A syntax error is an RLException made by the ExceptionFactory: RUL-00040 when one token was
 * expected, RUL-00041 with the list when several would fit.
 */
public class RulesetParser {

    /**
     * Parses a whole text.
     *
     * @param reader
     *            the rule-language text
     * @param factory
     *            makes the nodes of the tree
     * @param xf
     *            places syntax errors; its source is kept
     * @return the unnamed ruleset holding the items of the text (qname null)
     * @throws RLException
     *             a syntax error, or the text could not be read
     */
    public static RulesetType parse(Reader reader, RLFactory factory, ExceptionFactory xf)
            throws RLException {
        // The whole text is read up front so the lexer can index into it and peek past the current
        // character; a read failure becomes an engine exception with the IOException as its cause,
        // not a syntax error.
        StringBuilder text = new StringBuilder();
        char[] buf = new char[4096];
        try {
            // Each read fills up to 4096 chars, only the n actually read are appended, and the
            // loop ends when read returns -1 at the end of the stream.
            for (int n; (n = reader.read(buf)) != -1;) {
                text.append(buf, 0, n);
            }
        } catch (IOException e) {
            throw xf.createEngineException(e.toString(), e);
        }
        // A fresh parser per call: the lexer position, the token list and pos are per-instance
        // state, so one RulesetParser never parses a second text.
        return new RulesetParser(text.toString(), factory, xf).top();
    }

    // token kinds
    private static final int ID = 0;
    /**
     * The kinds are only compared for equality; EOF is made once and then returned again by la for
     * any lookahead past the end.
     */
    private static final int INT = 1;
    private static final int LONG = 2;
    private static final int FLOAT = 3;
    private static final int DOUBLE = 4;
    private static final int CHAR = 5;
    private static final int STRING = 6;
    /**
     * OP covers every entry of OPERATORS, brackets and punctuation included; isOp also compares
     * the kind, so an OP and an ID with the same text never match each other.
     */
    private static final int OP = 7;
    private static final int EOF = 8;
    // a malformed literal or an unknown character; no rule accepts it
    private static final int ERROR = 9;

    /**
     * These are 2^31 and 2^63, the magnitudes of Integer.MIN_VALUE and Long.MIN_VALUE; unary
     * compares a literal's value against them.
     */
    private static final BigInteger INT_LIMIT = BigInteger.ONE.shiftLeft(31);
    private static final BigInteger LONG_LIMIT = BigInteger.ONE.shiftLeft(63);

    /**
     * Words that cannot name a variable, class, function or member. Other words of the language
     * (mutex, constant, supports, xpath, returns, hide, property, association, references,
     * reverses, using, var) only count as keywords where they are expected.
     */
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(
        "aggregate", "boolean", "break", "byte", "catch", "char", "class", "continue",
        "double", "else", "exists", "extends", "fact", "false", "final", "finally", "float",
        "for", "function", "if", "import", "include", "instanceof", "int", "long", "modify",
        "new", "null", "public", "return", "rule", "rulegroup", "ruleset", "short",
        "synchronized", "then", "throw", "true", "try", "void", "while"));

    /**
     * All of these are also in RESERVED; type, isCast, isDeclaration and newExpression test this
     * set first so these words are read as types before the reserved-word test would reject them
     * as names.
     */
    private static final Set<String> PRIMITIVES = new HashSet<String>(Arrays.asList(
        "boolean", "byte", "char", "double", "float", "int", "long", "short"));

    /**
     * Operators, longest first so that the lexer takes the longest match.
     */
    private static final String[] OPERATORS = {
        "**", "++", "--", "&&", "||", "==", "!=", "<=", ">=", "+=", "-=", "*=", "/=", "%=",
        "(", ")", "{", "}", "[", "]", ";", ",", ".", ":", "?", "=", "<", ">", "!", "+", "-",
        "*", "/", "%"};

    /**
     * A token keeps its own text and start position so an error can report it after later tokens
     * have been lexed; the parser never changes a token once it is lexed.
     */
    private static final class Token {
        int kind;
        String text;
        /**
         * The line and column of the token's first character, both counted from 1, as advance
         * keeps them.
         */
        int line;
        int column;
        // Integer/Long literal value as BigInteger (range checked by the parser, which knows
        // whether a minus precedes it), Double for FLOAT and DOUBLE, Integer for CHAR, String for
        // STRING.
        Object value;
    }

    /**
     * The full source text; at indexes into it and never moves backwards.
     */
    private final String src;
    private final RLFactory factory;
    private final ExceptionFactory xf;
    // types the int and char literals
    private final TypeFactory types;

    // lexer state
    private int at = 0;
    /**
     * The line and column of src.charAt(at), updated by advance as each character is consumed.
     */
    private int line = 1;
    private int column = 1;

    // tokens read so far; pos is the current one
    private final List<Token> tokens = new ArrayList<Token>();
    /**
     * Index into tokens of the current token; tokens before it are never looked at again, and
     * tokens after it are lookahead already lexed.
     */
    private int pos = 0;

    private RulesetParser(String src, RLFactory factory, ExceptionFactory xf) {
        this.src = src;
        this.factory = factory;
        this.xf = xf;
        // TypeFactory is given the same RLFactory, so the literal types it makes are nodes of the
        // same tree.
        this.types = new TypeFactory(factory);
    }

    //=== ruleset items ===========================================================================

    private RulesetType top() throws RLException {
        // The top ruleset has no qname and no keyword of its own, so its position is fixed at the
        // start of the text.
        RulesetType ruleset = this.factory.createRulesetType();
        ruleset.setLine(1);
        ruleset.setColumn(1);
        // Every call of item consumes at least one token or throws, so the loop cannot spin at one
        // position; EOF ends it.
        while (la(0).kind != EOF) {
            item(ruleset.getRuleOrClassDefOrFunction());
        }
        return ruleset;
    }

    /**
     * Parses one ruleset item and appends it to items; called at the top level and again for each
     * nested ruleset, so rulesets may nest to any depth.
     */
    private void item(List<Serializable> items) throws RLException {
        // t is the item's first token, before any public or final, and the position of a class,
        // fact class or global is taken from it.
        Token t = la(0);
        if (isKw(t, "ruleset")) {
            next();
            RulesetType ruleset = this.factory.createRulesetType();
            setPos(ruleset, t);
            ruleset.setQname(ident());
            expectOp("{");
            while (!isOp(la(0), "}")) {
                if (la(0).kind == EOF) {
                    // Without this check an item at EOF would fall through to statement and be
                    // reported as a missing expression; this reports the missing closing brace
                    // instead.
                    throw error(la(0), "\"}\"");
                }
                item(ruleset.getRuleOrClassDefOrFunction());
            }
            next();
            items.add(ruleset);
        } else if (isKw(t, "rule")) {
            items.add(rule());
        } else if (isKw(t, "rulegroup") || (isKw(t, "mutex") && isKw(la(1), "rulegroup"))) {
            items.add(rulegroup());
        } else if (isKw(t, "function") || (isKw(t, "constant") && isKw(la(1), "function"))) {
            items.add(function());
        } else if (isKw(t, "import")) {
            items.add(javaImport());
        } else if (isKw(t, "include")) {
            next();
            IncludeType include = this.factory.createIncludeType();
            setPos(include, t);
            Token s = next();
            // The include source must be a string literal; s.value holds its text with escapes
            // already decoded.
            if (s.kind != STRING) {
                throw error(s, "<string literal>");
            }
            include.setSource((String) s.value);
            expectOp(";");
            items.add(include);
        } else if (isOp(t, "{")) {
            items.add(block());
        } else {
            boolean isPublic = false;
            boolean isFinal = false;
            // Modifiers may come in any order and may repeat; public final class and final public
            // class parse alike.
            while (isKw(la(0), "public") || isKw(la(0), "final")) {
                if (isKw(next(), "public")) {
                    isPublic = true;
                } else {
                    isFinal = true;
                }
            }
            if (isKw(la(0), "class")) {
                items.add(classDef(t, isPublic, isFinal));
            } else if (isKw(la(0), "fact") && isKw(la(1), "class") && !isPublic) {
                items.add(factClass(t, isFinal));
            } else if (isPublic) {
                throw error(la(0), "\"class\"");
            } else if (isFinal || isDeclaration()) {
                GlobalDclType global = this.factory.createGlobalDclType();
                setPos(global, t);
                global.setFinal(isFinal);
                global.setType(type(false));
                global.setQname(ident());
                // A global always needs an initializer: final int x; is reported at the semicolon
                // as a missing =.
                expectOp("=");
                global.setInit(expression());
                expectOp(";");
                items.add(global);
            } else {
                // Anything else is an action at ruleset level, such as a call, added among the
                // definitions in source order.
                items.add(statement());
            }
        }
    }

    private RuleType rule() throws RLException {
        RuleType rule = this.factory.createRuleType();
        // next() consumes the rule keyword, and the rule takes that keyword's position.
        setPos(rule, next());
        rule.setQname(ident());
        expectOp("{");
        // rule properties, name = value;
        while (isVar(la(0))) {
            // Each property is name = expression; before if. Since if is reserved, isVar stops the
            // loop there, and a property named by another reserved word is a syntax error.
            RulePropertyType property = this.factory.createRulePropertyType();
            property.setName(ident());
            expectOp("=");
            property.setExpr(expression());
            expectOp(";");
            rule.getRuleProperties().add(property);
        }
        if (!isKw(la(0), "if")) {
            // Both choices are listed, since at this point either another property or the if would
            // fit.
            throw error(la(0), "\"if\"", "<rule property>");
        }
        next();
        rule.setIf(expression());
        // then is optional, so rule r { if c { ... } } and rule r { if c then { ... } } give the
        // same tree.
        if (isKw(la(0), "then")) {
            next();
        }
        // The action part must be a brace block, and the rule's own closing brace must follow it.
        rule.setThen(block());
        expectOp("}");
        return rule;
    }

    private RulegroupType rulegroup() throws RLException {
        RulegroupType group = this.factory.createRulegroupType();
        // t is either mutex or rulegroup, and the group takes the position of the first of them.
        Token t = next();
        setPos(group, t);
        // always set, as readers unbox it
        group.setMutex(Boolean.valueOf(isKw(t, "mutex")));
        if (isKw(t, "mutex")) {
            next();
        }
        // Rulegroups nest: the loop takes rules and further rulegroups, mutex or not, until the
        // closing brace.
        group.setQname(ident());
        expectOp("{");
        while (!isOp(la(0), "}")) {
            Token u = la(0);
            if (isKw(u, "rule")) {
                group.getRuleOrRulegroup().add(rule());
            } else if (isKw(u, "rulegroup") || (isKw(u, "mutex") && isKw(la(1), "rulegroup"))) {
                group.getRuleOrRulegroup().add(rulegroup());
            } else {
                // Reaching EOF inside a rulegroup also lands here, with <EOF> as the text found.
                throw error(u, "\"rule\"", "\"rulegroup\"", "\"mutex\"", "\"}\"");
            }
        }
        next();
        return group;
    }

    private FunctionType function() throws RLException {
        FunctionType function = this.factory.createFunctionType();
        Token t = next();
        setPos(function, t);
        // t is constant or function; after constant one more token, the function keyword, is
        // skipped.
        if (isKw(t, "constant")) {
            function.setConstant(true);
            next();
        }
        function.setQname(ident());
        expectOp("(");
        // An empty list adds nothing; otherwise parameters are read while commas follow, so a
        // trailing comma is reported as a missing type.
        if (!isOp(la(0), ")")) {
            do {
                function.getParameter().add(parameter());
            } while (acceptOp(","));
        }
        expectOp(")");
        if (isKw(la(0), "returns")) {
            next();
            // Only a return type may be void; type(false) elsewhere rejects void as a reserved
            // word.
            function.setReturns(type(true));
        }
        function.setBlock(block());
        return function;
    }

    private ParameterType parameter() throws RLException {
        ParameterType parameter = this.factory.createParameterType();
        parameter.setType(type(false));
        parameter.setName(ident());
        return parameter;
    }

    private ImportType javaImport() throws RLException {
        ImportType javaImport = this.factory.createImportType();
        setPos(javaImport, next());
        // Names are read one identifier at a time rather than with qname, so that a * after a dot
        // can be noticed.
        StringBuilder name = new StringBuilder(ident());
        boolean pkg = false;
        while (acceptOp(".")) {
            if (isOp(la(0), "*")) {
                next();
                pkg = true;
                break;
            }
            name.append('.').append(ident());
        }
        // import a.b.*; records the package a.b, and import a.b.C; records the class a.b.C; only
        // one of the two is set.
        if (pkg) {
            javaImport.setJavaPkg(name.toString());
        } else {
            javaImport.setJavaClass(name.toString());
        }
        expectOp(";");
        return javaImport;
    }

    private ClassDefType classDef(Token start, boolean isPublic, boolean isFinal)
            throws RLException {
        ClassDefType classDef = this.factory.createClassDefType();
        // start is the first modifier or the class keyword, so the definition's position covers
        // its modifiers.
        setPos(classDef, start);
        classDef.setPublic(isPublic);
        classDef.setFinal(isFinal);
        next(); // class
        classDef.setQname(ident());
        if (isKw(la(0), "extends")) {
            next();
            classDef.setExtends(qname());
        }
        classDef.setXpath(supportsXpath());
        expectOp("{");
        while (!isOp(la(0), "}")) {
            Token t = la(0);
            // Associations and attributes may come in any order; the three-token test of
            // isAssociation keeps an attribute whose type is named association parsing as an
            // attribute.
            if (isAssociation()) {
                classDef.getAssociation().add(association());
                continue;
            }
            ClassDefType.Attribute attribute = this.factory.createClassDefTypeAttribute();
            while (isKw(la(0), "public") || isKw(la(0), "final")) {
                if (isKw(next(), "public")) {
                    attribute.setPublic(true);
                } else {
                    attribute.setFinal(true);
                }
            }
            // la returns the same Token object while pos is unchanged, so t == la(0) means no
            // modifier was consumed; only then is the token checked here with the full list of
            // what may start a member. After a modifier, type reports a bare <type>.
            if (t == la(0) && !isTypeStart(t)) {
                throw error(t, "<type>", "\"public\"", "\"final\"", "\"association\"", "\"}\"");
            }
            attribute.setType(type(false));
            attribute.setName(ident());
            // Unlike a local variable, an attribute's initializer is optional.
            if (acceptOp("=")) {
                attribute.setInit(expression());
            }
            expectOp(";");
            classDef.getAttribute().add(attribute);
        }
        next();
        return classDef;
    }

    private FactClassType factClass(Token start, boolean isFinal) throws RLException {
        FactClassType fact = this.factory.createFactClassType();
        // The position is that of the first modifier, or of fact when there is none.
        fact.setLine(start.line);
        fact.setColumn(start.column);
        fact.setFinal(isFinal);
        // factClass is only called after la(0) and la(1) were seen to be fact and class, so both
        // tokens are skipped unchecked.
        next(); // fact
        next(); // class
        fact.setClassName(qname());
        fact.setXpath(supportsXpath());
        // fact class a.B; with no body declares the fact class with empty lists.
        if (acceptOp(";")) {
            return fact;
        }
        expectOp("{");
        while (!isOp(la(0), "}")) {
            Token t = la(0);
            if (isAssociation()) {
                fact.getAssociation().add(association());
            } else if (isKw(t, "constant")) {
                next();
                // Several constant clauses add to one name list.
                if (fact.getConstant() == null) {
                    fact.setConstant(this.factory.createNameListType());
                }
                names(fact.getConstant().getName());
            } else if (isKw(t, "property")
                    || (isKw(t, "hide") && isKw(la(1), "property"))) {
                // isKw already saw that the word after hide is property, so it is skipped without
                // a check.
                boolean hide = isKw(next(), "hide");
                if (hide) {
                    next();
                }
                if (fact.getProperty() == null) {
                    fact.setProperty(this.factory.createNameListType());
                }
                // Property and hide clauses add to one shared NameListType;
                // ClassSymbolHelper.setProperties later rejects a list that has both exposed and
                // hidden names.
                NameListType list = fact.getProperty();
                names(hide ? list.getHide() : list.getName());
            } else {
                throw error(t, "\"property\"", "\"hide\"", "\"constant\"", "\"association\"",
                    "\"}\"");
            }
        }
        next();
        return fact;
    }

    /**
     * names ; where names is * or a comma-separated list of names.
     */
    private void names(List<String> names) throws RLException {
        // * stands alone: property *, a; fails at the comma, where ; is expected.
        if (acceptOp("*")) {
            names.add("*");
        } else {
            do {
                names.add(ident());
            } while (acceptOp(","));
        }
        expectOp(";");
    }

    private boolean supportsXpath() throws RLException {
        if (isKw(la(0), "supports")) {
            next();
            // supports must be followed by xpath; any other word is reported at that word.
            Token t = next();
            if (!isKw(t, "xpath")) {
                throw error(t, "\"xpath\"");
            }
            return true;
        }
        return false;
    }

    private boolean isAssociation() {
        // Example: association owner references C using id; is an association, while association
        // owner; is an attribute of type association named owner.
        return isKw(la(0), "association") && la(1).kind == ID
                && (isKw(la(2), "references") || isKw(la(2), "reverses"));
    }

    /**
     * association name references Class using property ;
     * association name reverses Class.association ;
     */
    private AssociationType association() throws RLException {
        AssociationType association = this.factory.createAssociationType();
        Token t = next();
        association.setLine(t.line);
        association.setColumn(t.column);
        association.setName(ident());
        // isAssociation already ensured this word is references or reverses, so the else branch is
        // reverses.
        if (isKw(next(), "references")) {
            ReferencesType references = this.factory.createReferencesType();
            references.setClassName(qname());
            Token u = next();
            if (!isKw(u, "using")) {
                throw error(u, "\"using\"");
            }
            references.setUsing(ident());
            association.setReferences(references);
        } else {
            // The reversed association is written as one dotted name and split at its last dot:
            // a.b.C.items gives class a.b.C and association items.
            String name = qname();
            int dot = name.lastIndexOf('.');
            if (dot < 0) {
                // A name without a dot has no association part; the error points at the token
                // after the name.
                throw error(la(0), "\".\"");
            }
            ReversesType reverses = this.factory.createReversesType();
            reverses.setClassName(name.substring(0, dot));
            reverses.setAssociationName(name.substring(dot + 1));
            association.setReverses(reverses);
        }
        expectOp(";");
        return association;
    }

    //=== statements ==============================================================================

    private ActionBlockType block() throws RLException {
        expectOp("{");
        ActionBlockType block = this.factory.createActionBlockType();
        while (!isOp(la(0), "}")) {
            // The same EOF check as for nested rulesets, so an unclosed block is reported as a
            // missing brace.
            if (la(0).kind == EOF) {
                throw error(la(0), "\"}\"");
            }
            block.getVariableDclOrActionOrBlock().add(blockItem());
        }
        next();
        return block;
    }

    /**
     * One item of a block: a nested block, a local declaration with its semicolon, or a statement.
     */
    private Serializable blockItem() throws RLException {
        if (isOp(la(0), "{")) {
            // A brace block inside a block stays a block node rather than becoming an action.
            return block();
        }
        // Declarations are recognised only here and in a for header; a body made of one statement
        // cannot declare a variable.
        if (isDeclaration()) {
            VariableDclType variable = variable();
            expectOp(";");
            return variable;
        }
        return statement();
    }

    /**
     * Type name = init, without the closing semicolon. The engine binds the variable to its
     * initial value, so one is required.
     */
    private VariableDclType variable() throws RLException {
        VariableDclType variable = this.factory.createVariableDclType();
        Token t = la(0);
        variable.setLine(t.line);
        variable.setColumn(t.column);
        variable.setType(type(false));
        variable.setName(ident());
        // No modifiers are read here; a local declaration is just type, name and initializer.
        expectOp("=");
        variable.setInit(expression());
        return variable;
    }

    /**
     * The body of if, else, while and for: a block, or one statement taken as a block of its own.
     */
    private ActionBlockType body() throws RLException {
        if (isOp(la(0), "{")) {
            return block();
        }
        // Wrapping the single statement keeps every body an ActionBlockType, so readers of if,
        // while and for see one shape.
        ActionBlockType block = this.factory.createActionBlockType();
        block.getVariableDclOrActionOrBlock().add(statement());
        return block;
    }

    /**
     * Chooses the statement by its first word; the ; is consumed here for the forms that end in
     * one, while if, while, for, synchronized and try end with their bodies.
     */
    private ActionType statement() throws RLException {
        Token t = la(0);
        // The action's position is that of its first token, set before the branch chooses which
        // part of the action to fill.
        ActionType action = this.factory.createActionType();
        action.setLine(t.line);
        action.setColumn(t.column);
        if (isKw(t, "if")) {
            action.setIf(ifStatement());
        } else if (isKw(t, "while")) {
            next();
            action.setWhile(exprBlock(false));
        } else if (isKw(t, "for")) {
            next();
            action.setFor(forStatement());
        } else if (isKw(t, "return")) {
            next();
            OptValue value = this.factory.createOptValue();
            // return; leaves the OptValue empty; the OptValue itself is set either way, which is
            // what marks the action as a return.
            if (!isOp(la(0), ";")) {
                value.setValue(expression());
            }
            expectOp(";");
            action.setReturn(value);
        } else if (isKw(t, "throw")) {
            next();
            action.setThrow(expression());
            expectOp(";");
        } else if (isKw(t, "synchronized")) {
            next();
            // synchronized takes only a brace block, whereas while also takes a single statement.
            action.setSynchronized(exprBlock(true));
        } else if (isKw(t, "try")) {
            next();
            action.setTry(tryStatement());
        } else if (isKw(t, "modify")) {
            next();
            action.setModify(modify());
            expectOp(";");
        } else if (isKw(t, "break") || isKw(t, "continue")) {
            // a call of the control function of that name
            next();
            // break; becomes the primary break with one empty argument suffix, positioned at the
            // keyword.
            PrimaryExprType call = newPrimary(t);
            call.setQname(t.text);
            PrimaryExprType.Suffix suffix = this.factory.createPrimaryExprTypeSuffix();
            suffix.setArgs(this.factory.createArguments());
            call.getSuffix().add(suffix);
            action.setPrimary(call);
            expectOp(";");
        } else {
            // Every other statement is an expression statement, whose form update checks.
            update(action);
            expectOp(";");
        }
        return action;
    }

    /**
     * An expression used as a statement: an assignment, an increment or decrement, or a primary
     * expression such as a call.
     */
    private void update(ForUpdateType action) throws RLException {
        Token t = la(0);
        // The whole expression is parsed first and its top node decides the kind; a + b; parses
        // and is then reported at its first token.
        ExprType expr = expression();
        if (expr.getAssign() != null) {
            action.setAssign(expr.getAssign());
        } else if (expr.getIncrDecr() != null) {
            action.setIncrDecr(expr.getIncrDecr());
        } else if (isPrimary(expr)) {
            action.setPrimary(expr.getPrimary());
        } else {
            throw error(t, "<statement>");
        }
    }

    /**
     * Parses if ( expr ) body with an optional else; the caller leaves the if keyword unconsumed.
     */
    private IfType ifStatement() throws RLException {
        next(); // if
        IfType ifType = this.factory.createIfType();
        ExprBlockType branch = this.factory.createExprBlockType();
        expectOp("(");
        branch.setExpr(expression());
        expectOp(")");
        branch.setBlock(body());
        ifType.setIf(branch);
        if (isKw(la(0), "else")) {
            next();
            if (isKw(la(0), "if")) {
                // else if is kept as a chained IfType rather than an else body holding an if, so a
                // chain nests one IfType per branch.
                ifType.setElseIf(ifStatement());
            } else {
                ifType.setElse(body());
            }
        }
        return ifType;
    }

    /**
     * ( expr ) body, for while and synchronized (whose body must be a block).
     */
    private ExprBlockType exprBlock(boolean blockOnly) throws RLException {
        ExprBlockType exprBlock = this.factory.createExprBlockType();
        expectOp("(");
        exprBlock.setExpr(expression());
        expectOp(")");
        // blockOnly is true only for synchronized.
        exprBlock.setBlock(blockOnly ? block() : body());
        return exprBlock;
    }

    private ForType forStatement() throws RLException {
        ForType forType = this.factory.createForType();
        expectOp("(");
        if (!isOp(la(0), ";")) {
            // The init part is one declaration or one expression statement; comma-separated lists
            // are not accepted.
            if (isDeclaration()) {
                forType.setVariable(variable());
            } else {
                forType.setInit(forUpdate());
            }
        }
        expectOp(";");
        if (!isOp(la(0), ";")) {
            // An empty condition leaves while unset, so for (;;) parses with no init, test or
            // update.
            forType.setWhile(expression());
        }
        expectOp(";");
        if (!isOp(la(0), ")")) {
            forType.setUpdate(forUpdate());
        }
        expectOp(")");
        forType.setBlock(body());
        return forType;
    }

    /**
     * Wraps one expression statement, for a for header's init or update, in its own positioned
     * node.
     */
    private ForUpdateType forUpdate() throws RLException {
        ForUpdateType update = this.factory.createForUpdateType();
        update.setLine(la(0).line);
        update.setColumn(la(0).column);
        update(update);
        return update;
    }

    private TryType tryStatement() throws RLException {
        TryType tryType = this.factory.createTryType();
        tryType.setTry(block());
        // Any number of catch clauses and an optional finally follow; the parser also accepts a
        // try with neither.
        while (isKw(la(0), "catch")) {
            next();
            TryType.Catch c = this.factory.createTryTypeCatch();
            expectOp("(");
            // The caught exception is declared like a function parameter, type then name.
            c.setException(parameter());
            expectOp(")");
            c.setBlock(block());
            tryType.getCatch().add(c);
        }
        if (isKw(la(0), "finally")) {
            next();
            tryType.setFinally(block());
        }
        return tryType;
    }

    /**
     * modify ( target , name : value , ... )
     */
    private ModifyType modify() throws RLException {
        ModifyType modify = this.factory.createModifyType();
        expectOp("(");
        modify.setTarget(expression());
        // always set: readers iterate over it
        ModifyType.Attributes attributes = this.factory.createModifyTypeAttributes();
        // The target alone, modify(x), gives an empty attribute list; each further , name : value
        // adds one entry.
        while (acceptOp(",")) {
            ModifyType.Attributes.AttributeValue value =
                this.factory.createModifyTypeAttributesAttributeValue();
            value.setAttribute(ident());
            expectOp(":");
            value.setExpr(expression());
            attributes.getAttributeValue().add(value);
        }
        modify.setAttributes(attributes);
        expectOp(")");
        return modify;
    }

    //=== expressions =============================================================================

    private ExprType expression() throws RLException {
        Token t = la(0);
        // t is kept so an assignment node is positioned at the start of its target, not at the
        // operator.
        ExprType left = conditional();
        Token op = la(0);
        AssignOp assignOp = assignOp(op);
        if (assignOp == null) {
            return left;
        }
        // Only a primary can be assigned; for a + b = c the error is at = and asks for the ; that
        // would have ended the expression.
        if (!isPrimary(left)) {
            throw error(op, "\";\"");
        }
        next();
        AssignType assign = this.factory.createAssignType();
        assign.setTarget(left.getPrimary());
        assign.setOp(assignOp);
        // The source is parsed by expression again, so assignment is right-associative: a = b = c
        // assigns b = c first.
        assign.setSource(expression());
        ExprType expr = newExpr(t);
        expr.setAssign(assign);
        return expr;
    }

    /**
     * Returns null for any token that is not an assignment operator, which is how expression
     * learns there is no assignment; == is a separate token and never matches here.
     */
    private static AssignOp assignOp(Token t) {
        if (t.kind != OP) {
            return null;
        }
        if (t.text.equals("=")) {
            return AssignOp.NONE;
        } else if (t.text.equals("+=")) {
            return AssignOp.ADD;
        } else if (t.text.equals("-=")) {
            return AssignOp.SUB;
        } else if (t.text.equals("*=")) {
            return AssignOp.MULT;
        } else if (t.text.equals("/=")) {
            return AssignOp.DIV;
        } else if (t.text.equals("%=")) {
            return AssignOp.REM;
        }
        return null;
    }

    /**
     * Precedence runs down from here: conditional, ||, &&, equality, relational, additive,
     * multiplicative, unary, power, postfix, primary; each level parses the next one for its
     * operands.
     */
    private ExprType conditional() throws RLException {
        Token t = la(0);
        ExprType condition = or();
        if (!acceptOp("?")) {
            return condition;
        }
        TernaryOp op = this.factory.createTernaryOp();
        op.getOperand().add(condition);
        // The middle operand is a full expression, assignments included, since the colon closes
        // it; the last is a conditional, so a ? b : c ? d : e nests to the right.
        op.getOperand().add(expression());
        expectOp(":");
        op.getOperand().add(conditional());
        ExprType expr = newExpr(t);
        expr.setConditional(op);
        return expr;
    }

    private ExprType or() throws RLException {
        Token t = la(0);
        ExprType first = and();
        if (!isOp(la(0), "||")) {
            return first;
        }
        // Operands are flattened into one n-ary node: a || b || c is one BinPlusOp with three
        // operands, not two nested ones.
        BinPlusOp op = this.factory.createBinPlusOp();
        op.getOperand().add(first);
        while (acceptOp("||")) {
            op.getOperand().add(and());
        }
        // The node is made after its first operand is parsed and takes that operand's start token,
        // so the chain is positioned where it begins.
        ExprType expr = newExpr(t);
        expr.setOr(op);
        return expr;
    }

    private ExprType and() throws RLException {
        Token t = la(0);
        ExprType first = equality();
        if (!isOp(la(0), "&&")) {
            return first;
        }
        // && flattens in the same way, and binds tighter than || because each of its operands is
        // an equality.
        BinPlusOp op = this.factory.createBinPlusOp();
        op.getOperand().add(first);
        while (acceptOp("&&")) {
            op.getOperand().add(equality());
        }
        ExprType expr = newExpr(t);
        expr.setAnd(op);
        return expr;
    }

    private ExprType equality() throws RLException {
        Token t = la(0);
        ExprType left = relational();
        while (isOp(la(0), "==") || isOp(la(0), "!=")) {
            // Left-associative: a == b != c compares (a == b) with c, and each new node still
            // takes the chain's first token t.
            CompareOp op = next().text.equals("==") ? CompareOp.EQ : CompareOp.NEQ;
            left = compare(t, op, left, relational());
        }
        return left;
    }

    private ExprType relational() throws RLException {
        Token t = la(0);
        ExprType left = additive();
        // Comparisons and instanceof chain left to right at one level: a < b instanceof Boolean
        // tests the result of the comparison.
        while (true) {
            Token op = la(0);
            if (isOp(op, "<") || isOp(op, ">") || isOp(op, "<=") || isOp(op, ">=")) {
                next();
                CompareOp cop = op.text.equals("<") ? CompareOp.LT
                        : op.text.equals(">") ? CompareOp.GT
                        : op.text.equals("<=") ? CompareOp.LE : CompareOp.GE;
                left = compare(t, cop, left, additive());
            } else if (isKw(op, "instanceof")) {
                next();
                InstanceOfType instanceOf = this.factory.createInstanceOfType();
                instanceOf.setInstance(left);
                // instanceof takes a type, not an expression, and void is not allowed.
                instanceOf.setType(type(false));
                left = newExpr(t);
                left.setInstanceOf(instanceOf);
            } else {
                return left;
            }
        }
    }

    /**
     * Builds a two-operand comparison node positioned at t.
     */
    private ExprType compare(Token t, CompareOp op, ExprType left, ExprType right) {
        CompareType compare = this.factory.createCompareType();
        compare.setOp(op);
        compare.getOperand().add(left);
        compare.getOperand().add(right);
        ExprType expr = newExpr(t);
        expr.setCompare(compare);
        return expr;
    }

    /**
     * + chains into one n-ary add (a + b + c), as the analyzer types string concatenation front
     * to back; - is binary and left-associative.
     */
    private ExprType additive() throws RLException {
        Token t = la(0);
        ExprType left = multiplicative();
        BinPlusOp add = null;
        // Trace of a + b - c + d: a + b makes add[a, b]; - c wraps it as sub(add[a, b], c) and
        // clears add; + d starts a new add[sub(...), d]. Each run of + between minuses becomes one
        // node.
        while (isOp(la(0), "+") || isOp(la(0), "-")) {
            if (next().text.equals("+")) {
                if (add == null) {
                    add = this.factory.createBinPlusOp();
                    add.getOperand().add(left);
                    left = newExpr(t);
                    left.setAdd(add);
                }
                // Later + operands join the same node without making new ExprTypes.
                add.getOperand().add(multiplicative());
            } else {
                BinaryOp sub = this.factory.createBinaryOp();
                sub.getOperand().add(left);
                sub.getOperand().add(multiplicative());
                left = newExpr(t);
                left.setSub(sub);
                add = null;
            }
        }
        return left;
    }

    private ExprType multiplicative() throws RLException {
        Token t = la(0);
        ExprType left = unary();
        BinPlusOp mult = null;
        // * chains into one n-ary node as + does, while / and % each make a binary node and end
        // the chain: a * b / c * d gives mult[div(mult[a, b], c), d].
        while (isOp(la(0), "*") || isOp(la(0), "/") || isOp(la(0), "%")) {
            String op = next().text;
            if (op.equals("*")) {
                if (mult == null) {
                    mult = this.factory.createBinPlusOp();
                    mult.getOperand().add(left);
                    left = newExpr(t);
                    left.setMult(mult);
                }
                mult.getOperand().add(unary());
            } else {
                BinaryOp binary = this.factory.createBinaryOp();
                binary.getOperand().add(left);
                binary.getOperand().add(unary());
                left = newExpr(t);
                if (op.equals("/")) {
                    left.setDiv(binary);
                } else {
                    left.setRem(binary);
                }
                mult = null;
            }
        }
        return left;
    }

    /**
     * Handles the prefix operators, exists and casts, then hands over to power.
     */
    private ExprType unary() throws RLException {
        Token t = la(0);
        if (isOp(t, "-")) {
            next();
            Token n = la(0);
            UnaryOp neg = this.factory.createUnaryOp();
            // The lexer keeps decimal 2147483648 and 9223372036854775808L as the unsigned values
            // 2^31 and 2^63, and literal negates them before its range check. Written anywhere
            // else, such as -(2147483648) or after a cast, they take the normal path and fail that
            // check.
            if ((n.kind == INT && INT_LIMIT.equals(n.value))
                    || (n.kind == LONG && LONG_LIMIT.equals(n.value))) {
                // the one literal that fits only when negated: the analyzer folds the minus
                // into it, and -MIN_VALUE is MIN_VALUE again
                next();
                ExprType min = newExpr(n);
                // The literal takes no suffixes on this path; it is complete as written.
                min.setPrimary(literal(n, true));
                neg.setOperand(min);
            } else {
                // Recursion allows - -x and -(int) y: the operand may be any unary expression.
                neg.setOperand(unary());
            }
            ExprType expr = newExpr(t);
            expr.setNeg(neg);
            return expr;
        } else if (isOp(t, "+")) {
            next();
            // Unary plus leaves no node: +x parses as x.
            return unary();
        } else if (isOp(t, "!") || isKw(t, "exists")) {
            next();
            UnaryOp op = this.factory.createUnaryOp();
            // exists applies to a unary expression, usually a fact pattern such as exists fact A
            // a.
            op.setOperand(unary());
            ExprType expr = newExpr(t);
            if (isOp(t, "!")) {
                expr.setNot(op);
            } else {
                expr.setExists(op);
            }
            return expr;
        } else if (isOp(t, "++") || isOp(t, "--")) {
            next();
            // The operand is parsed as a unary expression and then must be a primary, so ++a.b[i]
            // works but ++(a + b) is reported at the ++.
            ExprType operand = unary();
            return incrDecr(t, operand, t.text.equals("++") ? IncrDecrOp.PRE_INCR
                    : IncrDecrOp.PRE_DECR, t);
        } else if (isOp(t, "(") && isCast()) {
            next();
            // The cast type is stored on the ExprType itself, beside the Cast that holds the
            // operand.
            TypeType type = type(false);
            expectOp(")");
            ExprType.Cast cast = this.factory.createExprTypeCast();
            cast.setOperand(unary());
            ExprType expr = newExpr(t);
            expr.setType(type);
            expr.setCast(cast);
            return expr;
        }
        return power();
    }

    /**
     * ** binds tighter than the unary operators on its left and is right-associative.
     */
    private ExprType power() throws RLException {
        Token t = la(0);
        ExprType left = postfix();
        if (!acceptOp("**")) {
            return left;
        }
        BinaryOp pow = this.factory.createBinaryOp();
        pow.getOperand().add(left);
        // The exponent is parsed by unary, which reaches power again, so 2 ** 3 ** 2 is 2 ** (3 **
        // 2) and 2 ** -1 is accepted; the base is only a postfix, so -2 ** 2 is -(2 ** 2).
        pow.getOperand().add(unary());
        ExprType expr = newExpr(t);
        expr.setPow(pow);
        return expr;
    }

    private ExprType postfix() throws RLException {
        Token t = la(0);
        ExprType expr = primary();
        // Postfix ++ and -- may repeat in the syntax, but a second one meets an operand that is no
        // longer a primary and is reported.
        while (isOp(la(0), "++") || isOp(la(0), "--")) {
            Token op = next();
            expr = incrDecr(t, expr, op.text.equals("++") ? IncrDecrOp.POST_INCR
                    : IncrDecrOp.POST_DECR, op);
        }
        return expr;
    }

    private ExprType incrDecr(Token t, ExprType operand, IncrDecrOp op, Token opToken)
            throws RLException {
        // The error points at the operator token, since the operand may span many tokens.
        if (!isPrimary(operand)) {
            throw error(opToken, "<variable>");
        }
        IncrDecrType incrDecr = this.factory.createIncrDecrType();
        incrDecr.setOperand(operand.getPrimary());
        incrDecr.setOp(op);
        ExprType expr = newExpr(t);
        expr.setIncrDecr(incrDecr);
        return expr;
    }

    /**
     * A cast starts here when ( is followed by a primitive type, or by a class name and ) and a
     * token that can start an operand other than + or - (as in Java, (a) - b subtracts).
     */
    private boolean isCast() {
        Token t = la(1);
        // With a primitive type the parentheses must close right after it, optionally after [];
        // what follows is not checked, so (int) -1 is a cast.
        if (t.kind == ID && PRIMITIVES.contains(t.text)) {
            int i = 2;
            if (isOp(la(i), "[") && isOp(la(i + 1), "]")) {
                i += 2;
            }
            return isOp(la(i), ")");
        }
        // For a class name, skipQname finds where the dotted name ends; if ( is not followed by a
        // name this is not a cast.
        int i = skipQname(1);
        if (i < 0) {
            return false;
        }
        if (isOp(la(i), "[") && isOp(la(i + 1), "]")) {
            i += 2;
        }
        if (!isOp(la(i), ")")) {
            return false;
        }
        // The token after ) decides: (a.B) x, (a.B) 5, (a.B) (x) and (a.B) !x are casts, while (a)
        // - b, (a) + b and (a) [0] are not.
        Token n = la(i + 1);
        switch (n.kind) {
            case ID:
                // Reserved words cannot start an operand except new and the literals true, false
                // and null, so (a) instanceof B is not a cast.
                return !RESERVED.contains(n.text) || isKw(n, "new") || isKw(n, "true")
                        || isKw(n, "false") || isKw(n, "null");
            case INT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case CHAR:
            case STRING:
                return true;
            case OP:
                return isOp(n, "(") || isOp(n, "!");
            default:
                return false;
        }
    }

    /**
     * The head of a primary: a literal, a parenthesised expression, new, fact, aggregate or a
     * name, each followed by suffixes where they apply.
     */
    private ExprType primary() throws RLException {
        Token t = la(0);
        switch (t.kind) {
            case INT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case CHAR:
            case STRING:
                next();
                // Literals take suffixes too, so "abc".length() parses; callable is false, so a
                // literal itself cannot be called.
                return primaryExpr(t, literal(t, false));
            case OP:
                if (isOp(t, "(")) {
                    next();
                    ExprType inner = expression();
                    expectOp(")");
                    // Parentheses followed by . or [ become a primary holding the inner
                    // expression, so (a + b).c and (x)[0] work; plain grouping adds no node and
                    // the inner expression keeps its own position.
                    if (!isOp(la(0), ".") && !isOp(la(0), "[")) {
                        // parentheses only group
                        return inner;
                    }
                    PrimaryExprType p = newPrimary(t);
                    p.setExpr(inner);
                    suffixes(p, false);
                    ExprType expr = newExpr(t);
                    expr.setPrimary(p);
                    return expr;
                }
                break;
            case ID:
                if (isKw(t, "true") || isKw(t, "false") || isKw(t, "null")) {
                    next();
                    // true, false and null are ID tokens, so they are caught here before the
                    // reserved-word test would reject them.
                    return primaryExpr(t, literal(t, false));
                } else if (isKw(t, "new")) {
                    return newExpression();
                } else if (isKw(t, "fact")) {
                    return fact();
                } else if (isKw(t, "aggregate")) {
                    return aggregate();
                } else if (!RESERVED.contains(t.text)) {
                    PrimaryExprType p = newPrimary(t);
                    // qname takes as many dotted names as it can, so member suffixes begin only
                    // after a call or subscript: a.b(1).c gives qname a.b, arguments (1), member
                    // c.
                    p.setQname(qname());
                    suffixes(p, true);
                    ExprType expr = newExpr(t);
                    expr.setPrimary(p);
                    return expr;
                }
                break;
            default:
                break;
        }
        // Reserved words not handled above, and any operator but (, cannot start an expression.
        throw error(t, "<expression>");
    }

    private ExprType primaryExpr(Token t, PrimaryExprType p) throws RLException {
        suffixes(p, false);
        ExprType expr = newExpr(t);
        expr.setPrimary(p);
        return expr;
    }

    /**
     * Member accesses, calls and subscripts after the head of a primary. Arguments form a suffix
     * of their own, after the name they call: directly after a (dotted) name, or after a member.
     */
    private void suffixes(PrimaryExprType p, boolean callable) throws RLException {
        while (true) {
            // Arguments are taken only right after a name or a member; after a subscript or a
            // literal, ( ends the suffixes.
            if (callable && isOp(la(0), "(")) {
                PrimaryExprType.Suffix suffix = this.factory.createPrimaryExprTypeSuffix();
                suffix.setArgs(arguments());
                p.getSuffix().add(suffix);
            }
            // callable is cleared after any step, so f(1)(2) stops after the first argument list.
            callable = false;
            if (acceptOp(".")) {
                PrimaryExprType.Suffix suffix = this.factory.createPrimaryExprTypeSuffix();
                PrimaryExprType.Suffix.Member member =
                    this.factory.createPrimaryExprTypeSuffixMember();
                member.setName(ident());
                suffix.setMember(member);
                p.getSuffix().add(suffix);
                callable = true;
            } else if (acceptOp("[")) {
                PrimaryExprType.Suffix suffix = this.factory.createPrimaryExprTypeSuffix();
                PrimaryExprType.Suffix.Subscript subscript =
                    this.factory.createPrimaryExprTypeSuffixSubscript();
                subscript.setIndex(expression());
                expectOp("]");
                suffix.setSubscript(subscript);
                p.getSuffix().add(suffix);
            } else {
                return;
            }
        }
    }

    /**
     * Each argument is a full expression, assignment included.
     */
    private Arguments arguments() throws RLException {
        expectOp("(");
        Arguments args = this.factory.createArguments();
        if (!isOp(la(0), ")")) {
            do {
                args.getArg().add(expression());
            } while (acceptOp(","));
        }
        expectOp(")");
        return args;
    }

    /**
     * new Class(args), new Class(name: value, ...), new Type[length], new Type[] {elements}.
     */
    private ExprType newExpression() throws RLException {
        Token t = next();
        NewType newType = this.factory.createNewType();
        Token typeStart = la(0);
        TypeType type = this.factory.createTypeType();
        // A primitive element type is a single word, while a class type may be dotted.
        if (typeStart.kind == ID && PRIMITIVES.contains(typeStart.text)) {
            next();
            type.setPrimitive(Primitive.fromValue(typeStart.text));
        } else {
            type.setClassName(qname());
        }
        newType.setType(type);
        PrimaryExprType p = newPrimary(t);
        p.setNew(newType);
        ExprType expr = newExpr(t);
        expr.setPrimary(p);
        // The array forms: new T[n] sets the length and new T[] {a, b} the elements; both mark the
        // type as an array and return without suffixes.
        if (acceptOp("[")) {
            type.setArray(true);
            NewType.Array array = this.factory.createNewTypeArray();
            if (acceptOp("]")) {
                expectOp("{");
                if (!isOp(la(0), "}")) {
                    do {
                        // A comma followed by } ends the list, so new int[] {1, 2,} has two
                        // elements; a leading comma is still an error.
                        if (isOp(la(0), "}")) {
                            break; // trailing comma
                        }
                        array.getElement().add(expression());
                    } while (acceptOp(","));
                }
                expectOp("}");
            } else {
                array.setLength(expression());
                expectOp("]");
            }
            newType.setArray(array);
            return expr;
        }
        // A primitive type can only be created as an array.
        if (type.getPrimitive() != null) {
            throw error(la(0), "\"[\"");
        }
        if (!isOp(la(0), "(")) {
            throw error(la(0), "\"(\"", "\"[\"");
        }
        // Two tokens of lookahead tell the named form: new C(a: 1, b: 2) sets attributes, while
        // new C(a) or new C() passes arguments.
        if (la(1).kind == ID && isOp(la(2), ":")) {
            next();
            NewType.Attributes attributes = this.factory.createNewTypeAttributes();
            do {
                NewType.Attributes.AttributeValue value =
                    this.factory.createNewTypeAttributesAttributeValue();
                value.setAttribute(ident());
                expectOp(":");
                value.setExpr(expression());
                attributes.getAttributeValue().add(value);
            } while (acceptOp(","));
            expectOp(")");
            newType.setAttributes(attributes);
        } else {
            newType.setArgs(arguments());
        }
        // After a constructor call, suffixes may follow, as in new C().m(); callable is false, so
        // new C()(x) is not a call.
        suffixes(p, false);
        return expr;
    }

    /**
     * A fact pattern, fact Class(attribute: value, attribute: var name) name, or a fact path,
     * fact Class[test] name / association[test] name / ...
     */
    private ExprType fact() throws RLException {
        Token t = next();
        ExprType expr = newExpr(t);
        String name = qname();
        // Three forms share the leading fact Name. With no ( or [ next, and no / either directly
        // or after an optional variable, it is a bare pattern such as fact A a; fact A a / b is a
        // path because / follows the variable.
        if (!isOp(la(0), "(") && !isOp(la(0), "[")
                && !isOp(isVar(la(0)) ? la(1) : la(0), "/")) {
            PatternType pattern = this.factory.createPatternType();
            pattern.setClassName(name);
            if (isVar(la(0))) {
                // A bare pattern may also bind no variable: fact A.
                pattern.setVar(ident());
            }
            expr.setPattern(pattern);
            return expr;
        }
        if (acceptOp("(")) {
            PatternType pattern = this.factory.createPatternType();
            pattern.setClassName(name);
            if (!isOp(la(0), ")")) {
                do {
                    pattern.getAttribute().add(patternAttribute());
                } while (acceptOp(","));
            }
            expectOp(")");
            // A pattern with attributes may bind a variable after its parentheses: fact A(x: 1) a.
            if (isVar(la(0))) {
                pattern.setVar(ident());
            }
            expr.setPattern(pattern);
            return expr;
        }
        FactPathType path = this.factory.createFactPathType();
        path.setLine(t.line);
        path.setColumn(t.column);
        FactPathType.FirstStep first = this.factory.createFactPathTypeFirstStep();
        // The first step's name may be a variable as well as a class name; the analyzer decides
        // which.
        first.setVarOrClassName(name);
        first.setBooleanExp(stepTest());
        if (isVar(la(0))) {
            first.setBindVar(ident());
        }
        path.setFirstStep(first);
        // Each further step is / name, then an optional [test], then an optional bound variable.
        while (acceptOp("/")) {
            FactPathType.NextStep step = this.factory.createFactPathTypeNextStep();
            step.setAssoOrPropName(ident());
            step.setBooleanExp(stepTest());
            if (isVar(la(0))) {
                step.setBindVar(ident());
            }
            path.getNextStep().add(step);
        }
        expr.setFactPath(path);
        return expr;
    }

    private ExprType stepTest() throws RLException {
        // A step without brackets has no test, and its boolean expression stays null.
        if (!acceptOp("[")) {
            return null;
        }
        ExprType test = expression();
        expectOp("]");
        return test;
    }

    /**
     * One attribute of a pattern: name : var v, name : -number, or name : primary.
     */
    private PatternType.Attribute patternAttribute() throws RLException {
        PatternType.Attribute attribute = this.factory.createPatternTypeAttribute();
        attribute.setName(ident());
        expectOp(":");
        Token t = la(0);
        // var binds only when a name follows; x: var alone takes var as an ordinary name, since
        // var is not reserved.
        if (isKw(t, "var") && isVar(la(1))) {
            next();
            Token v = la(0);
            VarType var = this.factory.createVarType();
            var.setName(ident());
            var.setLine(v.line);
            var.setColumn(v.column);
            attribute.setVar(var);
        } else if (isOp(t, "-") && isNumber(la(1))) {
            next();
            // negate is true, so x: -2147483648 fits.
            attribute.setValue(literal(next(), true));
            setPos(attribute.getValue(), t);
        } else {
            // Any other value is parsed as a primary and must stay one: a name, literal, call or
            // member access, but not x + 1.
            ExprType value = primary();
            if (!isPrimary(value)) {
                throw error(t, "<name or literal>");
            }
            attribute.setValue(value.getPrimary());
        }
        return attribute;
    }

    /**
     * aggregate pattern : function(expression) name. One function: the analyzer and the engines
     * read the first spec only.
     */
    private ExprType aggregate() throws RLException {
        Token t = next();
        AggregateType aggregate = this.factory.createAggregateType();
        // The pattern is parsed as an || expression, which leaves conditionals and assignments
        // out; the : and the function must follow it.
        aggregate.setPattern(or());
        expectOp(":");
        AggregateSpecType spec = this.factory.createAggregateSpecType();
        AggregateFunctionType function = this.factory.createAggregateFunctionType();
        function.setClassName(qname());
        expectOp("(");
        // The function's argument is optional: f() leaves the expression unset.
        if (!isOp(la(0), ")")) {
            function.setExpression(expression());
        }
        expectOp(")");
        spec.setFunction(function);
        Token v = la(0);
        VarType var = this.factory.createVarType();
        // The result variable is required and keeps its own position.
        var.setName(ident());
        var.setLine(v.line);
        var.setColumn(v.column);
        spec.setVar(var);
        aggregate.getSpecs().add(spec);
        ExprType expr = newExpr(t);
        expr.setAggregate(aggregate);
        return expr;
    }

    /**
     * A literal, typed as the analyzer expects: an int by the narrowest type holding its value, a
     * char as an int of a char type, a float as a double of type float.
     */
    private PrimaryExprType literal(Token t, boolean negate) throws RLException {
        // The node is positioned at t, which for a folded negative is the number, not the minus;
        // patternAttribute moves it when needed.
        PrimaryExprType p = newPrimary(t);
        LiteralType literal = this.factory.createLiteralType();
        Primitive type = null;
        switch (t.kind) {
            case INT: {
                BigInteger v = (BigInteger) t.value;
                // Negation comes before the check: 2147483648 has bitLength 32 and fails, but
                // -2147483648 has bitLength 31 and fits. Hex and octal ints arrive already signed,
                // 0xFFFFFFFF as -1.
                if (negate) {
                    v = v.negate();
                }
                if (v.bitLength() > 31) {
                    throw error(t, "<int literal>");
                }
                LiteralType.Int i = this.factory.createLiteralTypeInt();
                i.setValue(v.intValue());
                literal.setInt(i);
                // intType chooses the narrowest type that holds the value, and its primitive is
                // recorded on the literal for the analyzer.
                type = this.types.intType(v.intValue()).getPrimitive();
                break;
            }
            case LONG: {
                BigInteger v = (BigInteger) t.value;
                if (negate) {
                    v = v.negate();
                }
                // The same check against 63 bits: 9223372036854775808L only fits when negated.
                if (v.bitLength() > 63) {
                    throw error(t, "<long literal>");
                }
                LiteralType.Long l = this.factory.createLiteralTypeLong();
                l.setValue(v.longValue());
                literal.setLong(l);
                type = Primitive.LONG;
                break;
            }
            case FLOAT:
            case DOUBLE: {
                LiteralType.Double d = this.factory.createLiteralTypeDouble();
                // A float literal was already rounded to float by the lexer and is stored widened
                // to double, keeping FLOAT as its type; the minus is applied to the double.
                double v = ((Double) t.value).doubleValue();
                d.setValue(negate ? -v : v);
                literal.setDouble(d);
                type = t.kind == FLOAT ? Primitive.FLOAT : Primitive.DOUBLE;
                break;
            }
            case CHAR: {
                // A char literal is stored as its code in an Int literal, and charType chooses its
                // char type from that code.
                int c = ((Integer) t.value).intValue();
                LiteralType.Int i = this.factory.createLiteralTypeInt();
                i.setValue(c);
                literal.setInt(i);
                type = this.types.charType(c).getPrimitive();
                break;
            }
            case STRING:
                // typed by the analyzer
                literal.setString((String) t.value);
                break;
            default:
                // null gets a NULL type and no value; true and false are the only other words that
                // reach this branch.
                if (isKw(t, "null")) {
                    type = Primitive.NULL;
                } else {
                    LiteralType.Boolean b = this.factory.createLiteralTypeBoolean();
                    b.setValue(isKw(t, "true"));
                    literal.setBoolean(b);
                    type = Primitive.BOOLEAN;
                }
                break;
        }
        p.setLiteral(literal);
        // Only a string literal is left without a type here.
        if (type != null) {
            TypeType tt = this.factory.createTypeType();
            tt.setPrimitive(type);
            p.setType(tt);
        }
        return p;
    }

    /**
     * A primitive type or a class name, optionally followed by [] for an array.
     */
    private TypeType type(boolean allowVoid) throws RLException {
        Token t = la(0);
        TypeType type = this.factory.createTypeType();
        // void counts as a type only with allowVoid, which is set only for a function's returns
        // clause.
        if (t.kind == ID && (PRIMITIVES.contains(t.text) || (allowVoid && isKw(t, "void")))) {
            next();
            type.setPrimitive(Primitive.fromValue(t.text));
        } else if (t.kind == ID && !RESERVED.contains(t.text)) {
            type.setClassName(qname());
        } else {
            throw error(t, "<type>");
        }
        // At most one dimension: a second [] is not consumed and fails where the caller expects a
        // name.
        if (isOp(la(0), "[") && isOp(la(1), "]")) {
            next();
            next();
            type.setArray(true);
        }
        return type;
    }

    //=== lookahead helpers =======================================================================

    /**
     * A declaration starts with a type followed by a name; no statement starts with a primitive
     * type.
     */
    private boolean isDeclaration() {
        Token t = la(0);
        // A primitive type word at the start always means a declaration, since primary rejects
        // these words as the start of an expression.
        if (t.kind == ID && PRIMITIVES.contains(t.text)) {
            return true;
        }
        // Otherwise a dotted name, an optional [] and then a name: a.B x = ... and T[] xs = ...
        // are declarations, while a.b = 1 and f(x); are not.
        int i = skipQname(0);
        if (i < 0) {
            return false;
        }
        if (isOp(la(i), "[") && isOp(la(i + 1), "]")) {
            i += 2;
        }
        return isVar(la(i));
    }

    private boolean isTypeStart(Token t) {
        // Primitive names are reserved, so they are let through before the reserved-word test.
        return t.kind == ID && (PRIMITIVES.contains(t.text) || !RESERVED.contains(t.text));
    }

    /**
     * The index after a dotted name starting at lookahead i, or -1 if there is none.
     */
    private int skipQname(int i) {
        // Example: for a . b . c followed by =, starting at 0 the result is 5, the index of the =.
        if (!isVar(la(i))) {
            return -1;
        }
        i++;
        // A dot not followed by a name stops the scan, so for a.* the result is the index of the
        // dot.
        while (isOp(la(i), ".") && isVar(la(i + 1))) {
            i += 2;
        }
        return i;
    }

    private static boolean isPrimary(ExprType expr) {
        // Only a primary can be assigned, incremented or used as a statement; grouping parentheses
        // return the inner expression, so (a) counts as a primary when a does.
        return expr.getPrimary() != null;
    }

    private static boolean isNumber(Token t) {
        // CHAR is left out, so a minus before a char literal in a pattern attribute is not folded.
        return t.kind == INT || t.kind == LONG || t.kind == FLOAT || t.kind == DOUBLE;
    }

    /**
     * A word usable as a name.
     */
    private static boolean isVar(Token t) {
        // Context words such as mutex, hide or var pass this test and can be names.
        return t.kind == ID && !RESERVED.contains(t.text);
    }

    /**
     * Whether t is the given word, a keyword or a word that is a keyword only in this place.
     */
    private static boolean isKw(Token t, String word) {
        return t.kind == ID && t.text.equals(word);
    }

    private static boolean isOp(Token t, String op) {
        return t.kind == OP && t.text.equals(op);
    }

    //=== token stream ============================================================================

    private Token la(int k) {
        // Lexes tokens only until index pos + k exists, so lookahead costs nothing once those
        // tokens are read.
        while (this.tokens.size() <= this.pos + k) {
            Token last = this.tokens.isEmpty() ? null : this.tokens.get(this.tokens.size() - 1);
            // Once EOF is lexed it is returned for any lookahead beyond it, so la never lexes past
            // the end of the text.
            if (last != null && last.kind == EOF) {
                return last;
            }
            this.tokens.add(lex());
        }
        return this.tokens.get(this.pos + k);
    }

    private Token next() {
        Token t = la(0);
        // pos never moves past EOF, so repeated next() at the end keeps returning EOF, and any
        // loop that wants more tokens ends in a syntax error instead of running off the list.
        if (t.kind != EOF) {
            this.pos++;
        }
        return t;
    }

    private boolean acceptOp(String op) {
        // Consumes the operator only if it is there; used for optional parts and list separators.
        if (isOp(la(0), op)) {
            next();
            return true;
        }
        return false;
    }

    private void expectOp(String op) throws RLException {
        // The token is consumed whether or not it matches; a mismatch throws, so parsing never
        // goes on past it.
        Token t = next();
        if (!isOp(t, op)) {
            throw error(t, "\"" + op + "\"");
        }
    }

    private String ident() throws RLException {
        Token t = next();
        // Reserved words and tokens of other kinds, ERROR tokens included, are rejected here with
        // an identifier expected.
        if (!isVar(t)) {
            throw error(t, "<identifier>");
        }
        return t.text;
    }

    /**
     * A dotted name, a.b.c.
     */
    private String qname() throws RLException {
        StringBuilder name = new StringBuilder(ident());
        // Two tokens are checked before the dot is consumed, so a dot not followed by a name, as
        // in a.* or a.(, is left for the caller.
        while (isOp(la(0), ".") && isVar(la(1))) {
            next();
            // This next() returns the name that isVar(la(1)) has already checked.
            name.append('.').append(next().text);
        }
        return name.toString();
    }

    /**
     * The syntax error at t: what was found and what was expected there.
     */
    private RLException error(Token t, String... expected) {
        // A new ExceptionFactory around xf carries this token's line and column, so the error is
        // placed at the token that did not fit.
        ExceptionFactory at = new ExceptionFactory(this.xf, t.line, t.column);
        // For an ERROR token the text is the malformed input read so far, such as an unterminated
        // string up to the end of its line.
        String found = t.kind == EOF ? "<EOF>" : t.text;
        if (expected.length == 1) {
            return at.createParseException(found, expected[0]);
        }
        return at.createParseException(found, Arrays.asList(expected));
    }

    //=== node helpers ============================================================================

    private ExprType newExpr(Token t) {
        ExprType expr = this.factory.createExprType();
        // Every expression node takes the position of its first token.
        expr.setLine(t.line);
        expr.setColumn(t.column);
        return expr;
    }

    private PrimaryExprType newPrimary(Token t) {
        PrimaryExprType p = this.factory.createPrimaryExprType();
        setPos(p, t);
        return p;
    }

    /**
     * The setPos overloads differ only by node type; each copies the token's line and column.
     */
    private static void setPos(PrimaryExprType p, Token t) {
        p.setLine(t.line);
        p.setColumn(t.column);
    }

    private static void setPos(DefinitionType def, Token t) {
        def.setLine(t.line);
        def.setColumn(t.column);
    }

    private static void setPos(ImportType i, Token t) {
        i.setLine(t.line);
        i.setColumn(t.column);
    }

    private static void setPos(IncludeType i, Token t) {
        i.setLine(t.line);
        i.setColumn(t.column);
    }

    //=== lexer ===================================================================================

    private char peek(int k) {
        // Past the end peek returns '\0'; loops that could accept that character, such as those
        // over identifier parts or string characters, also compare at with the length.
        return this.at + k < this.src.length() ? this.src.charAt(this.at + k) : '\0';
    }

    /**
     * advance is the only place at moves, so line and column always describe the next unread
     * character.
     */
    private char advance() {
        char c = this.src.charAt(this.at++);
        // A newline starts a new line at column 1; every other char, a tab included, counts as one
        // column, and in \r\n the \r counts on the old line.
        if (c == '\n') {
            this.line++;
            this.column = 1;
        } else {
            this.column++;
        }
        return c;
    }

    /**
     * Lexes one token starting at at; malformed input is caught here and returned as an ERROR
     * token rather than thrown, so it only becomes an error when the parser reaches that token.
     */
    private Token lex() {
        skipSpace();
        Token t = new Token();
        // The position is taken after space and comments are skipped, so it is that of the token's
        // first character.
        t.line = this.line;
        t.column = this.column;
        int start = this.at;
        if (this.at >= this.src.length()) {
            t.kind = EOF;
            // EOF has empty text; error shows it as <EOF>.
            t.text = "";
            return t;
        }
        char c = peek(0);
        try {
            // Words follow Java's identifier rules, so _, $ and letters beyond ASCII are allowed;
            // keywords come out as ID tokens too.
            if (Character.isJavaIdentifierStart(c)) {
                while (this.at < this.src.length() && Character.isJavaIdentifierPart(peek(0))) {
                    advance();
                }
                t.kind = ID;
            } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(peek(1)))) {
                number(t);
            } else if (c == '"') {
                advance();
                StringBuilder s = new StringBuilder();
                while (peek(0) != '"') {
                    // A string may not span lines or run to the end of the text; either gives an
                    // ERROR token starting at the opening quote.
                    if (this.at >= this.src.length() || peek(0) == '\n') {
                        throw new LexException();
                    }
                    s.append(character());
                }
                advance();
                t.kind = STRING;
                t.value = s.toString();
            } else if (c == '\'') {
                advance();
                // An empty '' or a quote at the end of a line is malformed; a char literal holds
                // exactly one character or escape.
                if (this.at >= this.src.length() || peek(0) == '\'' || peek(0) == '\n') {
                    throw new LexException();
                }
                t.value = Integer.valueOf(character());
                if (peek(0) != '\'') {
                    throw new LexException();
                }
                advance();
                t.kind = CHAR;
            } else {
                // The first operator the text starts with wins; with two-character operators
                // first, <= is one token and **= lexes as ** then =.
                for (String op : OPERATORS) {
                    if (this.src.startsWith(op, this.at)) {
                        for (int i = 0; i < op.length(); i++) {
                            advance();
                        }
                        t.kind = OP;
                        break;
                    }
                }
                // Nothing matched: the unknown character is consumed so it shows in the ERROR
                // token's text, as # gives text #.
                if (this.at == start) {
                    advance();
                    throw new LexException();
                }
            }
        } catch (LexException e) {
            // an unknown character or a malformed literal: report the text read so far
            t.kind = ERROR;
            // The text runs from the token's start to where the lexer stopped, e.g. 12a for 12ab.
            t.text = this.src.substring(start, Math.min(this.at, this.src.length()));
            return t;
        }
        // The text is the raw source of the token, quotes and escapes included; the decoded form
        // of a literal is in value.
        t.text = this.src.substring(start, this.at);
        return t;
    }

    /**
     * Thrown inside the lexer; the malformed token is kept and reported where the parser reads
     * it.
     */
    @SuppressWarnings("serial")
    private static final class LexException extends Exception {
    }

    /**
     * Skips white space and both kinds of comment, in any mix, until a token starts or the text
     * ends.
     */
    private void skipSpace() {
        while (this.at < this.src.length()) {
            char c = peek(0);
            if (Character.isWhitespace(c) || c == '\uFEFF') {
                advance();
            } else if (c == '/' && peek(1) == '/') {
                // The newline that ends a line comment is left for the next pass to consume as
                // white space, so line counting stays in advance.
                while (this.at < this.src.length() && peek(0) != '\n') {
                    advance();
                }
            } else if (c == '/' && peek(1) == '*') {
                advance();
                advance();
                while (this.at < this.src.length() && !(peek(0) == '*' && peek(1) == '/')) {
                    advance();
                }
                // An unclosed block comment runs to the end of the text and yields EOF, not an
                // error.
                if (this.at < this.src.length()) {
                    advance();
                    advance();
                }
            } else {
                return;
            }
        }
    }

    /**
     * Lexes a numeric literal into t, setting kind and value; lex sets the text afterwards.
     */
    private void number(Token t) throws LexException {
        int start = this.at;
        // Hex needs 0x or 0X and at least one hex digit; 0x alone is malformed.
        if (peek(0) == '0' && (peek(1) == 'x' || peek(1) == 'X')) {
            advance();
            advance();
            int digits = this.at;
            while (Character.digit(peek(0), 16) >= 0) {
                advance();
            }
            if (this.at == digits) {
                throw new LexException();
            }
            BigInteger v = new BigInteger(this.src.substring(digits, this.at), 16);
            // With L, up to 64 bits are read as a signed long: 0xFFFFFFFFFFFFFFFFL gives -1.
            if (peek(0) == 'l' || peek(0) == 'L') {
                advance();
                t.kind = LONG;
                // hex literals may use all 64 bits
                if (v.bitLength() > 64) {
                    throw new LexException();
                }
                t.value = BigInteger.valueOf(v.longValue());
            } else {
                // Without L, up to 32 bits are read as a signed int: 0xFFFFFFFF gives -1 and
                // 0x80000000 gives Integer.MIN_VALUE, while 0x100000000 is malformed.
                t.kind = INT;
                if (v.bitLength() > 32) {
                    throw new LexException();
                }
                t.value = BigInteger.valueOf(v.intValue());
            }
            identifierAfterNumber();
            return;
        }
        boolean real = false;
        while (Character.isDigit(peek(0))) {
            advance();
        }
        // A fraction needs a digit after the dot, so 1. is the int 1 followed by the . operator.
        if (peek(0) == '.' && Character.isDigit(peek(1))) {
            real = true;
            advance();
            while (Character.isDigit(peek(0))) {
                advance();
            }
        }
        if (peek(0) == 'e' || peek(0) == 'E') {
            real = true;
            advance();
            if (peek(0) == '+' || peek(0) == '-') {
                advance();
            }
            // An exponent needs digits after its optional sign: 1e and 1e+ are malformed.
            if (!Character.isDigit(peek(0))) {
                throw new LexException();
            }
            while (Character.isDigit(peek(0))) {
                advance();
            }
        }
        String digits = this.src.substring(start, this.at);
        char suffix = peek(0);
        if (suffix == 'f' || suffix == 'F') {
            advance();
            t.kind = FLOAT;
            // f parses the digits as a float, so the stored Double carries float rounding; an
            // integer with f, such as 1f, is a FLOAT too.
            t.value = Double.valueOf(Float.parseFloat(digits));
        } else if (suffix == 'd' || suffix == 'D') {
            advance();
            t.kind = DOUBLE;
            t.value = Double.valueOf(digits);
        } else if (real) {
            t.kind = DOUBLE;
            t.value = Double.valueOf(digits);
        } else {
            // A leading 0 with more digits means octal, as in Java: 017 is 15, and 08 is malformed
            // since 8 is no octal digit; 0 alone is decimal.
            boolean octal = digits.length() > 1 && digits.charAt(0) == '0';
            BigInteger v;
            try {
                v = new BigInteger(digits, octal ? 8 : 10);
            } catch (NumberFormatException e) {
                throw new LexException();
            }
            // An L is consumed only for an integer; 1e5L takes the double branch, leaves the L,
            // and identifierAfterNumber then rejects it.
            if (suffix == 'l' || suffix == 'L') {
                advance();
                t.kind = LONG;
            } else {
                t.kind = INT;
            }
            if (octal) {
                // Octal, like hex, may use the full 32 or 64 bits and is wrapped to a signed
                // value: 037777777777 gives -1.
                if (v.bitLength() > (t.kind == INT ? 32 : 64)) {
                    throw new LexException();
                }
                v = BigInteger.valueOf(t.kind == INT ? v.intValue() : v.longValue());
            }
            // decimal values are range checked by the parser, which knows a leading minus
            t.value = v;
        }
        identifierAfterNumber();
    }

    /**
     * Rejects a number run together with a word: 12ab gives an ERROR token whose text is 12a, the
     * one extra char included.
     */
    private void identifierAfterNumber() throws LexException {
        // The length check keeps the '\0' that peek returns at the end, which Java counts as an
        // identifier part, from being taken as one.
        if (Character.isJavaIdentifierPart(peek(0)) && this.at < this.src.length()) {
            advance();
            throw new LexException();
        }
    }

    /**
     * One character of a string or char literal, with Java's escapes.
     */
    private char character() throws LexException {
        // Any character but a backslash stands for itself, including a single quote in a string or
        // a double quote in a char literal.
        char c = advance();
        if (c != '\\') {
            return c;
        }
        // A backslash at the very end of the text is malformed.
        if (this.at >= this.src.length()) {
            throw new LexException();
        }
        char e = advance();
        switch (e) {
            case 'b':
                return '\b';
            case 't':
                return '\t';
            case 'n':
                return '\n';
            case 'f':
                return '\f';
            case 'r':
                return '\r';
            case '"':
            case '\'':
            case '\\':
                return e;
            case 'u': {
                while (peek(0) == 'u') {
                    advance();
                }
                int v = 0;
                for (int i = 0; i < 4; i++) {
                    int d = Character.digit(peek(0), 16);
                    if (d < 0) {
                        throw new LexException();
                    }
                    advance();
                    v = v * 16 + d;
                }
                return (char) v;
            }
            default:
                // A first octal digit 0 to 3 allows two more digits and 4 to 7 one more, so the
                // value stays within 0377, that is 255: \101 is 65, and \477 reads \47 followed by
                // a plain 7.
                if (e >= '0' && e <= '7') {
                    int v = e - '0';
                    int max = e <= '3' ? 2 : 1;
                    for (int i = 0; i < max && peek(0) >= '0' && peek(0) <= '7'; i++) {
                        v = v * 8 + (advance() - '0');
                    }
                    return (char) v;
                }
                // Any other escaped character, such as \q, is malformed.
                throw new LexException();
        }
    }
}
