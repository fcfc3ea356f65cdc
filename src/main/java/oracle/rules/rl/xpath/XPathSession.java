package oracle.rules.rl.xpath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rules.rl.exceptions.ExceptionFactory;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.exceptions.TypeCheckException;

/**
 * Compiles XPaths into {@link Step}s for a rule session. The XPath subset is a path of child
 * steps, each after "/" or "//" and each a property name or "*", optionally with one test
 * <code>[property op constant]</code>, where op is =, !=, &lt;, &lt;=, &gt; or &gt;= and the
 * constant a quoted string or a number; a property may be written with a leading "@". For
 * example <code>//*</code>, <code>/root/items[price &gt; 10]</code>,
 * <code>//lines[@status = 'open']</code>. The root object is the one element without a parent;
 * the first step after a single "/" selects it whatever the step's name.
 * <p>
 * The names and tests are checked against the properties of the classes that support xpath:
 * {@link RulesetGenerator} registers each such class under its package, and an XPath compiled
 * for a name is checked against the classes registered under that name.
 */
public class XPathSession implements Serializable {

    /**
     * Kinds of property: one that holds elements, and the three kinds of value a test compares.
     */
    static final String NODE = "node";
    static final String NUMBER = "number";
    static final String STRING = "string";
    static final String BOOLEAN = "boolean";

    private ExceptionFactory m_xf;

    /**
     * name -&gt; property name -&gt; the {kind, type name} pairs the classes of that name give it.
     */
    private Map<String, Map<String, List<String[]>>> m_properties =
        new HashMap<String, Map<String, List<String[]>>>();

    public XPathSession(ExceptionFactory xf) {
        m_xf = xf;
    }

    /**
     * Registers a property of a class that supports xpath under the name of its group.
     */
    synchronized void addProperty(String group, String property, String kind, String type) {
        Map<String, List<String[]>> props = m_properties.get(group);
        if (props == null) {
            props = new HashMap<String, List<String[]>>();
            m_properties.put(group, props);
        }
        List<String[]> kinds = props.get(property);
        if (kinds == null) {
            kinds = new ArrayList<String[]>();
            props.put(property, kinds);
        }
        // A pair already present is skipped, so registering the same class again adds nothing.
        for (String[] k : kinds) {
            if (k[0].equals(kind) && k[1].equals(type)) {
                return;
            }
        }
        kinds.add(new String[] {kind, type});
    }

    /**
     * Compiles an XPath for the group of rules of the given name.
     *
     * @return the first step; the others follow through {@link Step#getNext()}
     * @throws RLException a TypeCheckException for XPath syntax outside the subset, for an
     *   undefined property or for a constant of the wrong type
     */
    public Step compileXPath(String xpath, String name) throws RLException {
        // A new Compiler is made per call, so concurrent compiles do not share a position.
        return new Compiler(xpath, name).compile();
    }

    /**
     * Returns the {kind, type name} pairs of a property in a group, or null if it has none.
     */
    private synchronized List<String[]> kinds(String group, String property) {
        Map<String, List<String[]>> props = m_properties.get(group);
        return props == null ? null : props.get(property);
    }

    /**
     * Parses one XPath, checking it as it goes.
     */
    private class Compiler {
        private String text;
        private String group;
        private int pos = 0;

        Compiler(String text, String group) {
            this.text = text;
            this.group = group;
        }

        Step compile() throws TypeCheckException {
            // A lone '/' gets its own error; the loop below would only report a missing name.
            if (text.trim().equals("/")) {
                throw m_xf.createXPathSlashException();
            }
            skipSpaces();
            // For empty or blank text the start is past the end, so the whole XPath is reported.
            if (pos == text.length()) {
                throw syntax(pos);
            }
            if (!text.startsWith("/", pos)) {
                // Reports the first token: for 'items[x = 1]/a' it is 'items'.
                throw m_xf.createXPathBeginException(text.substring(pos).split("[/\\[\\s]", 2)[0]);
            }
            Step first = null;
            Step last = null;
            while (pos < text.length()) {
                // each step starts with "/" or "//"
                if (!text.startsWith("/", pos)) {
                    throw syntax(pos);
                }
                pos++;
                // '//' sets descendant; a third '/' then fails in name().
                boolean descendant = text.startsWith("/", pos);
                if (descendant) {
                    pos++;
                }
                skipSpaces();
                String name;
                // '*' is not checked against the registered properties.
                if (text.startsWith("*", pos)) {
                    pos++;
                    name = "*";
                } else {
                    name = name();
                    // Only the first step after a single '/' escapes the check. A leading '//name'
                    // must name a node property, and the root link's property is "root".
                    if (first != null || descendant) {
                        checkProperty(name, false);
                    } else {
                        // the root has no property name to match
                        name = "*";
                    }
                }
                Step step = new Step(group, descendant, name);
                skipSpaces();
                if (text.startsWith("[", pos)) {
                    pos++;
                    test(step);
                }
                if (last == null) {
                    first = step;
                } else {
                    last.setNext(step);
                }
                last = step;
            }
            return first;
        }

        /**
         * Parses "property op constant]" after "[".
         */
        private void test(Step step) throws TypeCheckException {
            skipSpaces();
            // '@' is accepted and dropped, so [@x = 1] is read as [x = 1].
            if (text.startsWith("@", pos)) {
                pos++;
            }
            String property = name();
            skipSpaces();
            int start = pos;
            // Letters are read as an operator too, so 'eq' or 'and' is reported as an unknown
            // operator rather than a syntax error.
            if (pos < text.length() && Character.isLetter(text.charAt(pos))) {
                while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
                    pos++;
                }
            } else {
                while (pos < text.length() && "=!<>".indexOf(text.charAt(pos)) != -1) {
                    pos++;
                }
            }
            String op = text.substring(start, pos);
            if (op.length() == 0) {
                throw syntax(start);
            }
            if (!(op.equals("=") || op.equals("!=") || op.equals("<") || op.equals("<=")
                  || op.equals(">") || op.equals(">="))) {
                throw m_xf.createXPathRelOpException(op);
            }
            skipSpaces();
            start = pos;
            String constant;
            boolean numeric;
            // At the end of the text this acts as ']', giving an empty constant that the number
            // check rejects.
            char c = pos < text.length() ? text.charAt(pos) : ']';
            if (c == '\'' || c == '"') {
                // There are no escapes: the constant ends at the next matching quote.
                int end = text.indexOf(c, pos + 1);
                if (end == -1) {
                    throw syntax(start);
                }
                constant = text.substring(pos + 1, end);
                numeric = false;
                pos = end + 1;
            } else {
                while (pos < text.length() && "]/ \t\r\n".indexOf(text.charAt(pos)) == -1) {
                    pos++;
                }
                constant = text.substring(start, pos);
                // Accepts 10, -2.5, 3. and .5; rejects +1, 1e3 and a bare '-'.
                if (!constant.matches("-?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)")) {
                    throw m_xf.createXPathConstantException(constant);
                }
                numeric = true;
            }
            skipSpaces();
            if (!text.startsWith("]", pos)) {
                start = pos;
                while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
                    pos++;
                }
                if (pos > start) {
                    // a second test, as in "[a = 1 and b = 2]"
                    throw m_xf.createXPathRelOpException(text.substring(start, pos));
                }
                throw syntax(start);
            }
            pos++;
            // Checked only after the whole test parses, so syntax errors are reported before
            // property errors.
            checkProperty(property, true);
            // Quoting alone decides the kind, so '10' is a string constant.
            checkType(property, numeric ? NUMBER : STRING, constant);
            step.setTest(property, op, constant, numeric);
        }

        /**
         * Parses a property name: a Java identifier.
         */
        private String name() throws TypeCheckException {
            int start = pos;
            // XML names containing '-' or '.' cannot be written, because those are not Java
            // identifier characters.
            if (pos < text.length() && Character.isJavaIdentifierStart(text.charAt(pos))) {
                pos++;
                while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos))) {
                    pos++;
                }
            }
            if (pos == start) {
                throw syntax(start);
            }
            return text.substring(start, pos);
        }

        /**
         * Reports the text from start on, or the whole XPath if it ends before start.
         */
        private TypeCheckException syntax(int start) {
            // For '/a/' the missing name lies past the end, so '/a/' itself is reported.
            return m_xf.createXPathSyntaxException(start < text.length() ? text.substring(start) : text);
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        /**
         * A step name must be a property that holds elements, a tested property one that holds
         * a value, in some class of the group.
         */
        private void checkProperty(String property, boolean value) throws TypeCheckException {
            List<String[]> kinds = kinds(group, property);
            if (kinds != null) {
                for (String[] k : kinds) {
                    // One pair of the right kind in any class of the group is enough: NODE for a
                    // step, any other kind for a test.
                    if (k[0].equals(NODE) != value) {
                        return;
                    }
                }
            }
            throw m_xf.createXPathPropertyException(property);
        }

        /**
         * The constant must suit every value type the property has: a number for a numeric
         * property, a string for any other, and 'true' or 'false' for a boolean one.
         */
        private void checkType(String property, String testType, String constant)
            throws TypeCheckException {
            // Not null here, because checkProperty has already thrown for a property without
            // pairs.
            for (String[] k : kinds(group, property)) {
                if (k[0].equals(NODE)) {
                    continue;
                }
                boolean ok;
                // A boolean property takes only a quoted 'true' or 'false'; an unquoted true fails
                // earlier as a malformed number.
                if (k[0].equals(BOOLEAN)) {
                    ok = testType.equals(STRING)
                        && (constant.equals("true") || constant.equals("false"));
                } else {
                    // Every value kind must accept the constant, so a property that is a number in
                    // one class and a string in another cannot be tested.
                    ok = k[0].equals(testType);
                }
                if (!ok) {
                    // Names the constant's kind and the first type that rejects it.
                    throw m_xf.createXPathTypeException(testType, k[1]);
                }
            }
        }
    }
}
