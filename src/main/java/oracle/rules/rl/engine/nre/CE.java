package oracle.rules.rl.engine.nre;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import oracle.rules.rl.engine.shrt.BooleanValue;
import oracle.rules.rl.engine.shrt.Funcall;
import oracle.rules.rl.engine.shrt.FuncallValue;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

/** 
 * Abstract parent of the conditional element class hierarchy
 */
abstract class CE implements Serializable, Cloneable
{
  /**
   * Owning rule; its signature is the list of patterns that sigStart..sigEnd index into.
   */
  protected NRRule    rule;
  protected int       sigStart;        // index of first pattern to test
  /**
   * Stays -1 until finish() sets it, so a range with sigStart > sigEnd tests no patterns.
   */
  protected int       sigEnd = -1;     // index of last pattern to test
  private   int       methodNo = -1;
  private   int       classNo = -1;
  private   Funcall   testFC;
  protected Value     tests;
  protected List<CE>  ces = new ArrayList<CE>();

  /**
   * Starts at the rule's current signature size, so this CE covers only patterns added to the rule
   * after it was created.
   */
  CE(NRRule rule)
  {
    this.rule = rule;
    sigStart  = rule.getSignatureSize();
  }

  int getStartIndex()
  {
    return sigStart;
  }

  int getEndIndex()
  {
    return sigEnd;
  }

  void setStartIndex(int sigStart)
  {
    this.sigStart = sigStart;
  }

  /**
   * Fixes the pattern range and builds the test value once the CE has been fully parsed.
   */
  void finish() throws RLException
  {
    // Only a leaf CE claims the patterns up to the end of the signature; a CE with nested CEs
    // leaves them to its children.
    if (ces.size() == 0)
      sigEnd = rule.getSignatureSize() - 1;

    // A funcall that holds only its name "and" has no arguments, so it is treated as no test at
    // all.
    if (testFC != null &&
        (!testFC.get(0).equals("and") || testFC.size() != 1))
      tests = new FuncallValue(testFC, boolean.class);
    else
      tests = null;       // no tests
  }

  void setTestFC(Funcall funcall)
  {
    testFC = funcall;
  }

  /**
   * Flattens nested "and" calls into testFC, so "and(a, and(b, c))" is stored as "and(a, b, c)";
   * testFC must already be set.
   */
  void addToTestFC(Value test) throws RLException
  {
    if (test instanceof FuncallValue &&
        testFC.getName().equals("and"))
    {
      Funcall newfunc = ((FuncallValue)test).funcallValue(null);
      if (newfunc.getName().equals("and"))
      {
        // Index 0 holds the function name, so the arguments start at 1.
        for (int i = 1; i < newfunc.size(); i++)
          testFC.add(newfunc.get(i));
      }
      else
        testFC.add(test);
    }
    else
      testFC.add(test);
  }

  Funcall getTestFC()
  {
    return testFC;
  }

  void setTests(Value tests)
  {
    this.tests = tests;
  }

  Value getTests()
  {
    return tests;
  }

  List<CE> getCEs()
  {
    return ces;
  }

  /**
   * Resets the start to the current signature size, so patterns added after this call belong to
   * the new child and not to this CE.
   */
  void addCE(CE ce)
  {
    sigStart = rule.getSignatureSize();
    ce.sigStart = sigStart;
    ces.add(ce);
  }

  /**
   * Removes, depth first, any nested CE that has no tests, no children and an empty pattern range;
   * the index only advances when an element is kept.
   */
  void removeNoopCEs()
  {
    for (int i = 0; i < ces.size(); )
    {
      CE ce = ces.get(i);
      if (ce.tests == null && ce.ces.size() == 0 && ce.sigStart > ce.sigEnd)
        ces.remove(i);
      else
      {
        ce.removeNoopCEs();
        i++;
      }
    }
  }

  int getMethodNumber()
  {
    return methodNo;
  }

  void setClassNumber(int classNo)
  {
    this.classNo = classNo;
  }

  void setMethodNumber(int methodNo)
  {
    this.methodNo = methodNo;
  }

  /**
   * Returns true when there are no tests. Uses the generated method when one is assigned, unless
   * the runtime suppresses errors; then it falls back to interpreting the tests.
   */
  boolean evaluateTests(NRECtx ctx) throws RLException
  {
    boolean result = true;

    if (tests != null)
    {
      Value val;
      if (methodNo >= 0 && !ctx.getRT().suppressErrors())
      {
        GeneratedCode code = ((NRE)ctx.getRT()).getGeneratedCode(classNo);
        val = code.evaluateCETests(ctx, methodNo);
      }
      else
        val = tests.resolveValue(ctx);
      // Only the TRUE singleton passes; any other value, including a non-boolean one, counts as
      // false.
      result = val == BooleanValue.TRUE;
    }

    return result;
  }

  void reset(NRE engine)
  {
    resetNestedCEs(engine);
  }

  void resetNestedCEs(NRE engine)
  {
    int size = ces.size();
    for(int i = 0; i < size; i++)
      ces.get(i).reset(engine);
  }

  /**
   * Base case only recurses; subclasses that cache per-tuple state also drop the entries for the
   * removed tuples.
   */
  void cleanCachedResultsFor(List<FactTuple> results, NRE engine)
  {
    int csize = ces.size();
    for(int i = 0; i < csize; i++)
      ces.get(i).cleanCachedResultsFor(results, engine);
  }

  /**
   * Nested CEs are printed only when this CE has no tests of its own.
   */
  void toString(StringBuilder sb, int indent)
  {
    StringBuilder idb = new StringBuilder();
    for (int i = 0; i < indent; i++)
      idb.append(' ');
    String pad = idb.toString();

    String cn = getClass().getName();
    String cnn = cn.substring(cn.lastIndexOf(".") + 1);
    sb.append(pad);
    sb.append(cnn);
    sb.append(" [");
    sb.append(sigStart);
    sb.append(", ");
    sb.append(sigEnd);
    sb.append("]");
    sb.append(" [");
    if(sigStart <= sigEnd)
    {
      List sig = rule.getSignature();
      boolean first = true;
      for (int i = sigStart; i <= sigEnd; i++)
      {
        if (!first)
          sb.append(", ");
        RLPattern pat = (RLPattern)sig.get(i);
        sb.append(pat.getTypeName());
        first = false;
      }
    }
    sb.append("]");
    sb.append('\n');

    if (tests != null)
    {
      sb.append(pad);
      sb.append("  ");
      sb.append(tests);
      sb.append('\n');
    }
    else
    {
      for (CE ce : ces)
        ce.toString(sb, indent + 2);
    }
  }

  /**
   * Sub-CEs are deep-cloned, but the test objects are shared. Engine-specific state must then be
   * set up through completeClone.
   */
  public Object clone() throws CloneNotSupportedException
  {
    CE clone = (CE) super.clone();

    clone.rule        = rule;
    clone.sigStart    = sigStart;
    clone.sigEnd      = sigEnd;
    clone.testFC      = testFC;      // shared, not cloned
    clone.tests       = tests;       // shared, not cloned
    clone.ces         = new ArrayList<CE>();
    for (CE ce : ces)
    {
      CE subclone = (CE) ce.clone();
      clone.ces.add(subclone);
    }

    return clone;
  }

  String dump()
  {
    StringBuilder sb = new StringBuilder();
    toString(sb, 4);
    return sb.toString();
  }


  //----------------------------------------------------------------
  // Abstract
  //----------------------------------------------------------------
  /**
   * Complete the set-up of a newly cloned conditional element
   * for the given engine.
   * @param engine engine that will be managing this CE
   */
  abstract void completeClone(NRE engine);
  
  /**
   * Return the CE for this node in "canonical form".
   * @param engine engine that will be managing this CE
   */
  abstract CE canonicalize(NRE engine) throws CloneNotSupportedException, RLException;

  /**
   * Evaluate the patterns in the conditional element and
   * return the resulting tuples.
   * @param ctx Context holding the engine's global state
   * @param tuples tuples to evaluate the CE against
   */
  abstract List<FactTuple> evaluate(NRECtx ctx, List<FactTuple> tuples) throws RLException;

  /**
   * Reevaluate the conditional element for a changed fact.
   * @param fact the fact being reevaluated
   * @param factOp the bit set passed for the fact being reevaluated
   * @param ctx Context holding the engine's global state
   * @param trueTuples tuples to reevaluate the CE against
   * @param specialTuples list of tuples to process "specially"; can be null
   */
  abstract List<FactTuple> reevaluate(Fact fact, BitSet factOp,
                                      NRECtx ctx, List<FactTuple> trueTuples, SpecialCaseTuples specialTuples)
      throws RLException;

} // class CE
