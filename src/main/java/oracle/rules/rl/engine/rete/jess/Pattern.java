package oracle.rules.rl.engine.rete.jess;

import java.util.ArrayList;
import java.util.List;

import oracle.rules.rl.exceptions.RLException;

/**
 * A pattern matching facts of one deftemplate (or of a template derived from it) whose slots pass
 * the pattern's tests. A pattern on the test template is a test conditional element: its single
 * "__data" test is a predicate over the variables bound before it.
 */
public class Pattern implements ConditionalElementX
{
    private Deftemplate m_deft;
    private List<Test1> m_tests = new ArrayList<Test1>();

    public Pattern(Deftemplate deft) throws RLException
    {
        if (deft == null)
            throw new RuleCompilerException("Pattern: null deftemplate");
        m_deft = deft;
    }

    /**
     * The slot named by the test must exist in the template.
     */
    public void addTest(Test1 test) throws RLException
    {
        // A negative index means no such slot. Rejecting it here means the compiler's slot lookups
        // for these tests always find the slot.
        if (m_deft.getSlotIndex(test.getSlotName()) < 0)
            throw new RuleCompilerException("Pattern: no slot " + test.getSlotName()
                                            + " in deftemplate " + m_deft.getName());
        m_tests.add(test);
    }

    Deftemplate getDeftemplate()
    {
        return m_deft;
    }

    List<Test1> getTests()
    {
        // The live list, not a copy.
        return m_tests;
    }

    boolean isTestCE()
    {
        // Identity with the single shared test template decides whether this is a test conditional
        // element.
        return m_deft == Deftemplate.getTestTemplate();
    }

    public String toString()
    {
        return new PrettyPrinter(this).toString();
    }
}
