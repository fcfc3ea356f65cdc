/*
 * Template-based fact whose slots start from the template's defaults, plus three special facts
 * created once when the class loads. The null and clear facts are handed out as shared instances,
 * while getInitialFact returns a new copy on each call. The copy constructor skips default
 * filling, which clone relies on, and expandInPlace flattens list slots one level before marking
 * the fact expanded.
 */
package oracle.rules.rl.engine.rete.jess;

import oracle.rules.rl.engine.shrt.Types;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.engine.shrt.ValueVector;
import oracle.rules.rl.exceptions.RLException;

public class JessFact extends Fact
{
    private static JessFact s_nullFact;
    private static JessFact s_initialFact;
    private static JessFact s_clearFact;
    /**
     * Set to true by expandInPlace and never cleared in this class.
     */
    private boolean m_expanded = false;
    
    static
    {
      try
      {
        s_nullFact = new JessFact(Deftemplate.getNullTemplate());
        s_clearFact = new JessFact(Deftemplate.getClearTemplate());
        s_initialFact = new JessFact(Deftemplate.getInitialTemplate());
      } catch (RLException e)
      {
      }
    }
    
    static Fact getNullFact()
    {
        return s_nullFact;
    }
    static Fact getInitialFact()
    {
        // Cloned so each caller gets its own fact object instead of the shared one.
        return (Fact) s_initialFact.clone();
    }
    static Fact getClearFact()
    {
        return s_clearFact;
    }
    public JessFact(Deftemplate t)
        throws RLException
    {
        super(t);
        setDefaultValues();
    }
    
    public JessFact(String deftName, Rete engine)
        throws RLException
    {
        super(deftName, engine);
        setDefaultValues();
    }
    
    private void setDefaultValues()
        throws RLException
    {
        int nSlots = m_deft.getNSlots();
        for (int i = 0; i < nSlots; i++)
            set(m_deft.getSlotDefault(i), i);
    }
    
    /*
     * Copies the given fact without calling setDefaultValues().
     */
    public JessFact(JessFact f)
        throws RLException
    {
        super(f);
    }
    
    public Object clone()
    {
        try {
            return new JessFact(this);
        } catch (RLException e) {
            // Returns null if the copy constructor throws.
            return null;
        }
    }


    /**
     * Expand any multislots within this fact.
     */

    void expandInPlace(Context context)
        throws RLException
    {
        // 512 is the list value type; nested lists are flattened one level.
        for (int i = 0; i < size(); i++) {
            // Each slot is resolved and written back; a slot that is not a list keeps its resolved
            // value unchanged.
            Value v = get(i).resolveValue(context);
            if (v.type() == Types.LIST) {
                ValueVector outVector = v.listValue(context);
                ValueVector out_vv = new ValueVector();

                // An element that is itself a list is replaced by its resolved elements, so (a (b
                // c) d) becomes (a b c d); lists nested deeper than that are left as they are.
                for (int j=0; j<outVector.size(); j++) {
                    Value d = outVector.get(j).resolveValue(context);
                    if (d.type() == Types.LIST) {
                        ValueVector in_vv = d.listValue(context);
                        for (int x = 0; x < in_vv.size(); x++)
                            out_vv.add(in_vv.get(x).resolveValue(context));
				    } else {
                        out_vv.add(d);
				    }
                }
                // Now check to see if it really is an n-slot
                if (getDeftemplate().getSlotType(i) == 16384) {
                    // For slot type 16384 only the first flattened element is kept as a single
                    // value; other slots receive a new ListValue of all of them.
                    v = out_vv.get(0);
                } else {
                    v = new ListValue(out_vv);
                }
            }
            set(v, i);
        }
        this.setExpanded();
    }
    
    /**
     * A JessFact is equal to itself, or to another JessFact that the
     * superclass considers equal.
     */
    public boolean equals(final Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof JessFact)) {
            return false;
        }
        return super.equals(obj);
    }
    
    /**
     * Uses the superclass hash code, consistent with equals.
     */
    public int hashCode()
    {
        return super.hashCode();
    }
    
    boolean isExpanded()
    {
        return m_expanded;
    }

    void setExpanded()
    {
        m_expanded = true;
    }
}
