package oracle.rules.rl.session;

import oracle.rules.rl.XLink;

/**
 * An {@link XLink} that also names the property of the parent through which the element is
 * reached. The engine asserts one for each element of a collection or array while it asserts an
 * object graph, and retracts it with the parent.
 */
public class Link extends XLink {

    private String property;

    /**
     * Joins element to parent, reached through the parent's property of that name.
     */
    public Link(Object element, String property, Object parent) {
        // XLink holds element and parent. The property name is kept as given, with no check for
        // null or for whether the property exists.
        super(element, parent);
        this.property = property;
    }

    /**
     * Returns the name of the parent's property that holds the element.
     */
    public String getProperty() {
        return property;
    }
}
