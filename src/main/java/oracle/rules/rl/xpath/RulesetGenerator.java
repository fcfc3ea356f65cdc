package oracle.rules.rl.xpath;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBElement;

import oracle.rules.rl.RLClass;
import oracle.rules.rl.analyze.ClassSymbolHelper;
import oracle.rules.rl.analyze.RulesetParser;
import oracle.rules.rl.analyze.TypeHelper;
import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.exceptions.TypeCheckException;
import oracle.rules.rl.xml.ClassDefType;
import oracle.rules.rl.xml.Primitive;
import oracle.rules.rl.xml.RLFactory;
import oracle.rules.rl.xml.RulesetType;
import oracle.rules.rl.xml.TypeType;

/**
 * Generates the rules that apply an XPath to the objects of a class that supports xpath.
 * <p>
 * The rules of a class go into two rulesets named after the class's package P (for a class
 * defined in the rule language, its ruleset): <code>P.__xpathStep</code> and
 * <code>P.__xpath</code>, so that <code>RuleSession.assertXPath(P, o, xpath)</code> applies the
 * XPath to o. Starting from the root {@link Link}, the rule of the class in
 * <code>P.__xpathStep</code> takes each link whose element is of the class: if the element
 * passes the link's step, it asserts the element when that step is the last one, and otherwise
 * links the element's children to the next step; if the step follows "//", it also links the
 * children to the same step. The rules in <code>P.__xpath</code>, which runs once
 * <code>P.__xpathStep</code> is done, push ruleset P, so that its rules fire on the selected
 * elements, and then retract the selected elements and the links and the step that are left.
 * <p>
 * The generator also registers the properties of the class with the {@link XPathSession}, which
 * checks the XPaths it compiles against them.
 */
public class RulesetGenerator {

    private XPathSession m_session;
    private ClassSymbol m_symbol;
    private RLFactory m_factory;
    private ExceptionFactory m_xf;

    /**
     * Prepares the rules of the class of the symbol, whose properties it reads. The types of the
     * properties are classified from the symbol's attributes, so typer is not needed.
     */
    public RulesetGenerator(XPathSession session, ClassSymbol symbol, RLFactory factory,
                            TypeHelper typer, ExceptionFactory xf) {
        m_session = session;
        m_symbol = symbol;
        m_factory = factory;
        m_xf = xf;
    }

    /**
     * Returns the fact classes that the XPath support and the links of object graphs need.
     */
    public static String getFactClasses() {
        // The generated rules match and assert these classes, so they must be declared as fact
        // classes.
        return "fact class oracle.rules.rl.XLink;\n"
            + "fact class oracle.rules.rl.session.Link;\n"
            + "fact class oracle.rules.rl.xpath.Link;\n"
            + "fact class oracle.rules.rl.xpath.Step;\n";
    }

    /**
     * Returns ruleset P.__xpath with its rules, holding ruleset P.__xpathStep with its rules.
     *
     * @throws TypeCheckException a property of the class is not public
     */
    public RulesetType generate() throws TypeCheckException {
        String className = m_symbol.getFullName();
        String group = m_symbol.getRuleset();
        // Rule names are built from this, so every character other than a letter, digit or '_'
        // becomes '_': a.b.Order$Item gives a_b_Order_Item.
        String id = className.replaceAll("[^A-Za-z0-9_]", "_");

        // the tests of the class's value properties, and the links to its children
        StringBuilder tests = new StringBuilder();
        StringBuilder links = new StringBuilder();
        List<String> names = new ArrayList<String>();
        if (m_symbol.getProperties() != null) {
            names.addAll(m_symbol.getProperties().keySet());
        }
        names.removeAll(m_symbol.getHiddenProperties());
        // Sorted so that the generated text, and the index each node property gets in its variable
        // names, do not depend on the order of the property map.
        Collections.sort(names);
        for (String name : names) {
            // getProperties() is not null here, because names stays empty when it is.
            ClassDefType.Attribute attr =
                (ClassDefType.Attribute) m_symbol.getProperties().get(name);
            // Checked before use(), so even a property the XPath cannot see, such as an array of
            // primitives, fails the class if it is not public.
            if (!attr.isPublic()) {
                throw m_xf.createXPathPublicPropertyException(name);
            }
            TypeType type = attr.getType();
            String[] use = use(type);
            // Such a property is not registered, so an XPath that names it fails the property
            // check.
            if (use == null) {
                continue;
            }
            m_session.addProperty(group, name, use[0], TypeHelper.name(type));
            if (use[1] == null) {
                // The index keeps each property's link-loop variables apart, because all the loops
                // share one rule body.
                links.append(linkText(name, names.indexOf(name)));
            } else {
                // A step with a test passes only if one of these terms is true, so a test on a
                // property the class lacks fails every element of the class.
                tests.append(testText(name, use[1]));
            }
        }

        // the rule of a subclass fires first, as the rule of its superclass takes its objects too
        int depth = 0;
        // Priority is the depth of the class in its hierarchy. Because the rule retracts the link
        // first, only the deepest matching class's rule handles each link.
        for (RLClass c = m_symbol.getRLClass(); c != null; c = c.getSuperclass()) {
            depth++;
        }
        // Java superclasses are counted only for a class not defined in the rule language; a class
        // directly under Object gets depth 2.
        for (Class c = depth > 0 ? null : ClassSymbolHelper.getClassType(m_symbol).javaClass();
             c != null; c = c.getSuperclass()) {
            depth++;
        }
        RulesetType step = parse(stepText(className, group, id, depth, tests.toString(),
                                          links.toString()));
        RulesetType done = parse(doneText(group, id));
        // The names are set after parsing, so the rule text needs none.
        step.setQname(group + ".__xpathStep");
        done.setQname(group + ".__xpath");
        // errors in the rules are placed at the class, whose source the rules come from
        for (RulesetType rs : new RulesetType[] {step, done}) {
            rs.setSource(className + " generated xpath support");
            rs.setLine(m_xf.getLine());
            rs.setColumn(m_xf.getColumn());
        }
        // P.__xpathStep is nested in P.__xpath, and the caller gets only the outer ruleset.
        done.getRuleOrClassDefOrFunction().add(step);
        return done;
    }

    /**
     * Returns how a property of the type is used: NODE for one that holds elements, or the kind
     * of its value and the Step method that tests it; null for one the XPath does not see (an
     * array of primitives).
     */
    private static String[] use(TypeType type) {
        final String[] node = {XPathSession.NODE, null};
        Primitive p = type.getPrimitive();
        // An array of objects holds elements; an array of primitives is hidden.
        if (type.isArray()) {
            return p == null ? node : null;
        }
        if (p == Primitive.BOOLEAN) {
            return new String[] {XPathSession.BOOLEAN, "testBoolean"};
        } else if (p == Primitive.FLOAT || p == Primitive.DOUBLE) {
            return new String[] {XPathSession.NUMBER, "testDouble"};
        } else if (p == Primitive.CHAR || p == Primitive.UNSIGNED_SHORT
                   || p == Primitive.CHAR_NON_NEGATIVE_BYTE
                   || p == Primitive.CHAR_NON_NEGATIVE_SHORT) {
            return new String[] {XPathSession.STRING, "testChar"};
        } else if (p != null) {
            return new String[] {XPathSession.NUMBER, "testLong"};
        }
        // A class defined in the rule language always holds elements.
        if (!type.isJavaClass()) {
            return node;
        }
        String name = type.getClassName();
        if (name.equals("java.lang.String")) {
            return new String[] {XPathSession.STRING, "testString"};
        }
        Class c;
        try {
            // Loaded without initializing it; if it cannot be loaded at all, the property is
            // treated as holding elements.
            c = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
        } catch (Throwable t) {
            return node;
        }
        // This must come before the 'java' prefix test below, or java.util collections would be
        // tested as strings. Object may hold anything, so it is a node.
        if (c == Object.class || Collection.class.isAssignableFrom(c)
            || JAXBElement.class.isAssignableFrom(c)) {
            return node;
        } else if (Number.class.isAssignableFrom(c)) {
            return new String[] {XPathSession.NUMBER, "testObject"};
        } else if (c == Boolean.class) {
            return new String[] {XPathSession.BOOLEAN, "testObject"};
        } else if (c == Character.class || c.isEnum() || name.startsWith("java")) {
            return new String[] {XPathSession.STRING, "testObject"};
        }
        return node;
    }

    private RulesetType parse(String text) throws TypeCheckException {
        try {
            return RulesetParser.parse(new StringReader(text), m_factory, m_xf);
        } catch (TypeCheckException e) {
            throw e;
        } catch (RLException e) {
            throw m_xf.createInternalTypeCheckException(e.getMessage());
        }
    }

    // The RL text of the rules. "s" is the link's step, "e" the element, and "n" the step that
    // the element's children are linked to.

    private static String stepText(String className, String group, String id, int depth,
                                   String tests, String links) {
        // The link is retracted before any test, so each link is handled once whether or not its
        // element passes.
        return "rule xpathStep_" + id + " {\n"
            + "  priority = " + depth + ";\n"
            + "  if (fact oracle.rules.rl.xpath.Link(group: \"" + group + "\") l"
            + " && l.element instanceof " + className + ") {\n"
            + "    retract(l);\n"
            + "    " + className + " e = (" + className + ") l.element;\n"
            + "    oracle.rules.rl.xpath.Step s = l.step;\n"
            + "    oracle.rules.rl.xpath.Step n = s.next;\n"
            + "    if (s.matches(l.property) && (s.testProperty == null" + tests + ")) {\n"
            + "      if (n == null) {\n"
            + "        s.select(e);\n"
            + "        assert(e);\n"
            + "      } else {\n"
            + links
            + "      }\n"
            + "    }\n"
            + "    if (s.descendant) {\n"
            + "      n = s;\n"
            + links
            + "    }\n"
            + "  }\n"
            + "}\n";
    }

    private static String testText(String property, String test) {
        // && binds tighter than ||, so each term reads (isTest(p) && test(e.p)), e.g. ' ||
        // s.isTest("price") && s.testLong(e.price)'.
        return " || s.isTest(\"" + property + "\") && s." + test + "(e." + property + ")";
    }

    private static String linkText(String property, int i) {
        // For property items at index 3 this gives Link[] ls3 = n.links(e.items, "items", e) and a
        // loop on i3 that asserts each link.
        return "        oracle.rules.rl.xpath.Link[] ls" + i + " = n.links(e." + property
            + ", \"" + property + "\", e);\n"
            + "        for (int i" + i + " = 0; i" + i + " < ls" + i + ".length; i" + i + "++) {\n"
            + "          assert(ls" + i + "[i" + i + "]);\n"
            + "        }\n";
    }

    private static String doneText(String group, String id) {
        // xpathRun has priority 1, above the two cleanup rules, which set none. So ruleset P is
        // pushed and runs on the selected elements before they, the links and the steps are
        // retracted.
        return "rule xpathRun_" + id + " {\n"
            + "  priority = 1;\n"
            + "  if (fact oracle.rules.rl.xpath.Step(group: \"" + group + "\") s) {\n"
            + "    pushRuleset(\"" + group + "\");\n"
            + "  }\n"
            + "}\n"
            + "rule xpathLinks_" + id + " {\n"
            + "  if (fact oracle.rules.rl.xpath.Link(group: \"" + group + "\") l) {\n"
            + "    retract(l);\n"
            + "  }\n"
            + "}\n"
            + "rule xpathSteps_" + id + " {\n"
            + "  if (fact oracle.rules.rl.xpath.Step(group: \"" + group + "\") s) {\n"
            + "    Object[] es = s.selected();\n"
            + "    for (int i = 0; i < es.length; i++) {\n"
            + "      retract(es[i]);\n"
            + "    }\n"
            + "    retract(s);\n"
            + "  }\n"
            + "}\n";
    }
}
