package oracle.rules.rl.xpath;

/**
 * A node of an object graph that an XPath is being applied to: the element, the property of the
 * parent that holds it and the {@link Step} to test it against. The root link has the property
 * "root" and no parent. The generated XPath rules match these facts, so it is a
 * {@link oracle.rules.rl.session.Link}, and with that an {@link oracle.rules.rl.XLink}.
 */
public class Link extends oracle.rules.rl.session.Link {

    private Step step;

    /**
     * Makes the link and marks the element as visited for the step, so the step reaches each
     * element only once.
     */
    public Link(Object element, String property, Object parent, Step step) {
        super(element, property, parent);
        this.step = step;
        // Because the constructor marks the element, every Link made for this step keeps
        // Step.links from linking the same element to it again, whoever made the link; the check
        // is by identity.
        step.visit(element);
    }

    /**
     * Returns the step to test the element against.
     */
    public Step getStep() {
        return step;
    }

    /**
     * Returns the name the XPath was compiled for, which the generated rules test.
     */
    public String getGroup() {
        return step.getGroup();
    }
}
