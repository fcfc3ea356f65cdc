package oracle.rules.rl;

import java.io.Serializable;

/**
 * A fact that joins an element to the object that holds it, such as an element of a Java
 * collection to the owner of that collection. Rules over an association whose attribute is a
 * Java collection match this fact class (properties <code>element</code> and
 * <code>parent</code>); the engine asserts instances of its subclass
 * {@link oracle.rules.rl.session.Link} while it asserts an object graph. The parent of a root
 * element is null.
 */
public class XLink implements Serializable {

    /**
     * Declared as Object, not RLObject, so an element can be a Java object or an RL object.
     */
    private Object element;
    private Object parent;

    /**
     * Joins element to parent.
     */
    public XLink(Object element, Object parent) {
        this.element = element;
        this.parent = parent;
    }

    /**
     * Returns the joined element.
     */
    public Object getElement() {
        // The getters make the bean properties element and parent that rules match on. Renaming
        // them changes what rules can test.
        return element;
    }

    /**
     * Returns the object that holds the element, or null for a root.
     */
    public Object getParent() {
        return parent;
    }
}
