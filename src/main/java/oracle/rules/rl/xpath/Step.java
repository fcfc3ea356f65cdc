package oracle.rules.rl.xpath;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import oracle.rules.rl.RLArray;
import oracle.rules.rl.RLObject;
import oracle.rules.rl.exceptions.RLException;

/**
 * One location step of a compiled XPath, a fact while the XPath is applied. A step selects the
 * elements reached through a property of its name ("*" for any property) that pass its test,
 * if it has one: a property of the element compared with a constant. A step after "//" is also
 * applied to every descendant. The steps of an XPath form a list through {@link #getNext()}; an
 * element that passes the last step is selected.
 */
public class Step implements Serializable {

    private String group;
    private boolean descendant;
    private String name;
    private String testProperty;
    private String op;
    private String constant;
    private boolean numeric;
    private Step next;

    /**
     * The elements already linked to this step; not kept across serialization.
     */
    private transient Map<Object, Object> visited;

    /**
     * The elements selected by this step as the last one; not kept across serialization.
     */
    private transient List<Object> selected;

    /**
     * Only the compiler in this package creates steps.
     */
    Step(String group, boolean descendant, String name) {
        this.group = group;
        this.descendant = descendant;
        this.name = name;
    }

    /**
     * Sets the test: property op constant, the constant either numeric or a string.
     */
    void setTest(String property, String op, String constant, boolean numeric) {
        this.testProperty = property;
        this.op = op;
        this.constant = constant;
        this.numeric = numeric;
    }

    void setNext(Step next) {
        this.next = next;
    }

    /**
     * Returns the name the XPath was compiled for.
     */
    public String getGroup() {
        return group;
    }

    /**
     * Returns true if the step follows "//".
     */
    public boolean isDescendant() {
        return descendant;
    }

    /**
     * Returns the property the test reads, or null if the step has no test.
     */
    public String getTestProperty() {
        return testProperty;
    }

    /**
     * Returns the next step, or null for the last one.
     */
    public Step getNext() {
        return next;
    }

    /**
     * Tells whether an element reached through the named property has the step's name.
     */
    public boolean matches(String property) {
        // '*' also matches the property "root" of the root link.
        return name.equals("*") || name.equals(property);
    }

    /**
     * Tells whether the step has a test that reads the named property.
     */
    public boolean isTest(String property) {
        // False for a step without a test, because testProperty is then null.
        return property.equals(testProperty);
    }

    /**
     * Makes the links from parent to the elements that value holds through the property: value
     * itself, or each element of a collection, an object array or an array of a class defined in
     * the rule language, or the value of a JAXBElement. Null elements and elements this step has
     * already reached get no link.
     */
    public Link[] links(Object value, String property, Object parent) throws RLException {
        List<Link> result = new ArrayList<Link>();
        addLinks(result, value, property, parent);
        return result.toArray(new Link[result.size()]);
    }

    private void addLinks(List<Link> result, Object value, String property, Object parent)
        throws RLException {
        // Unwrapped before the null test, so a JAXBElement holding null gets no link; the link
        // keeps the wrapper's property name.
        if (value instanceof JAXBElement) {
            value = ((JAXBElement) value).getValue();
        }
        // Skipping elements already linked to this step keeps a cyclic graph, such as a child that
        // refers back to its parent, from being walked again under '//'.
        if (value == null || isVisited(value)) {
            return;
        }
        // Containers nest to any depth, and every element found gets the same property and parent.
        if (value instanceof Collection) {
            for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
                addLinks(result, it.next(), property, parent);
            }
        } else if (value instanceof Object[]) {
            for (int i = 0; i < Array.getLength(value); i++) {
                addLinks(result, Array.get(value, i), property, parent);
            }
        } else if (value instanceof RLObject && ((RLObject) value).getRLClass().isArray()) {
            for (int i = 0; i < RLArray.getLength((RLObject) value); i++) {
                addLinks(result, RLArray.get((RLObject) value, i), property, parent);
            }
        } else {
            // The Link constructor marks the value visited, so a duplicate later in the same
            // collection is skipped.
            result.add(new Link(value, property, parent, this));
        }
    }

    /**
     * Locks this step, as visit and select do.
     */
    private synchronized boolean isVisited(Object element) {
        return visited != null && visited.containsKey(element);
    }

    synchronized void visit(Object element) {
        if (visited == null) {
            visited = new IdentityHashMap<Object, Object>();
        }
        visited.put(element, element);
    }

    /**
     * Records an element that passed this step as the last one, so that it can be retracted once
     * the rules have run on it.
     */
    public synchronized void select(Object element) {
        if (selected == null) {
            selected = new ArrayList<Object>();
        }
        selected.add(element);
    }

    /**
     * Returns the elements selected by the XPath that starts with this step.
     */
    public Object[] selected() {
        // Selections are recorded on the last step only, so walk there from any step.
        Step last = this;
        while (last.next != null) {
            last = last.next;
        }
        synchronized (last) {
            // A copy taken under the same lock that select uses; it is empty, never null, when
            // nothing was selected.
            return last.selected == null ? new Object[0] : last.selected.toArray();
        }
    }

    /**
     * Tests an integral property value.
     */
    public boolean testLong(long value) {
        // BigDecimal keeps longs past 2^53 exact: 9007199254740993 does not equal the constant
        // 9007199254740992, though a double comparison would say it does. A string constant fails
        // before it is parsed.
        return numeric && holds(BigDecimal.valueOf(value).compareTo(new BigDecimal(constant)));
    }

    /**
     * Tests a floating point property value.
     */
    public boolean testDouble(double value) {
        // Double.compare orders -0.0 below 0.0 and NaN above everything, so -0.0 fails '= 0' and
        // NaN passes '> 5'.
        return numeric && holds(Double.compare(value, Double.parseDouble(constant)));
    }

    /**
     * Tests a string property value; a null value passes no test.
     */
    public boolean testString(String value) {
        // The comparison is lexicographic and case-sensitive, so '10' < '9' holds.
        return !numeric && value != null && holds(value.compareTo(constant));
    }

    /**
     * Tests a char property value as a string of one char.
     */
    public boolean testChar(char value) {
        return testString(String.valueOf(value));
    }

    /**
     * Tests a boolean property value against the constant 'true' or 'false'.
     */
    public boolean testBoolean(boolean value) {
        // Only the exact lower-case strings count. false orders below true, so true passes '>
        // 'false''.
        return !numeric && (constant.equals("true") || constant.equals("false"))
            && holds(Boolean.valueOf(value).compareTo(Boolean.valueOf(constant)));
    }

    /**
     * Tests a property value of an object type: numbers, booleans and chars as above, any other
     * object through its string form; a null value passes no test.
     */
    public boolean testObject(Object value) {
        // A Float goes through double, so 0.1f becomes 0.10000000149011612 and fails '= 0.1'.
        if (value instanceof Double || value instanceof Float) {
            return testDouble(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            // Compared exactly through the decimal string. compareTo ignores scale, so a
            // BigDecimal 2.50 passes '= 2.5'.
            return numeric && holds(new BigDecimal(value.toString()).compareTo(new BigDecimal(constant)));
        } else if (value instanceof Boolean) {
            return testBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Character) {
            return testChar(((Character) value).charValue());
        }
        return value != null && testString(value.toString());
    }

    /**
     * Applies the operator to the result of a comparison.
     */
    private boolean holds(int cmp) {
        // The compiler allows only the six operators, and anything else falls through to >=.
        if (op.equals("=")) {
            return cmp == 0;
        } else if (op.equals("!=")) {
            return cmp != 0;
        } else if (op.equals("<")) {
            return cmp < 0;
        } else if (op.equals("<=")) {
            return cmp <= 0;
        } else if (op.equals(">")) {
            return cmp > 0;
        }
        return cmp >= 0;
    }
}
