package oracle.rules.rl.engine.rete.jess;

import java.util.Arrays;

import oracle.rules.rl.engine.shrt.Modular;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.engine.shrt.Value;
import oracle.rules.rl.exceptions.RLException;

/**
 * A fact of the Rete engine: a deftemplate and one value per slot of it, plus the id and time the
 * working memory gives it. Two facts are equal when they have the same template and equal slot
 * values; facts over objects compare their objects instead.
 */
public abstract class Fact implements oracle.rules.rl.engine.shrt.Fact, Modular
{
    protected Deftemplate m_deft;
    private Value[] m_slots;
    /**
     * The id is -1 until the working memory gives one.
     */
    private int m_id = -1;
    private int m_time;

    /**
     * A fact of the named template, which must be known to the engine.
     */
    public Fact(String name, Rete engine) throws RLException
    {
        this(lookup(name, engine));
    }

    private static Deftemplate lookup(String name, Rete engine) throws RLException
    {
        Deftemplate deft = engine.findDeftemplate(name);
        if (deft == null)
            throw engine.getExceptionFactory().createEngineException("No such deftemplate: " + name);
        return deft;
    }

    public Fact(Deftemplate deft) throws RLException
    {
        m_deft = deft;
        m_slots = new Value[deft.getNSlots()];
    }

    /**
     * A copy with the same template and slot values; id and time are not copied.
     */
    public Fact(Fact f) throws RLException
    {
        m_deft = f.m_deft;
        // The array is cloned, so setting a slot on the copy leaves the original alone; the Value
        // objects themselves are shared.
        m_slots = f.m_slots.clone();
    }

    public Value get(int index) throws RLException
    {
        return m_slots[index];
    }

    public void set(Value value, int index) throws RLException
    {
        // The array grows to the template's current slot count; an index beyond even that still
        // throws ArrayIndexOutOfBoundsException.
        if (index >= m_slots.length) {
            // the template got more slots after this fact was made
            m_slots = Arrays.copyOf(m_slots, m_deft.getNSlots());
        }
        m_slots[index] = value;
    }

    public void setSlotValue(String name, Value value) throws RLException
    {
        int i = m_deft.getSlotIndex(name);
        if (i < 0)
            throw new RuleCompilerException("No slot " + name + " in deftemplate " + m_deft.getName());
        set(value, i);
    }

    public int size()
    {
        return m_slots.length;
    }

    public Deftemplate getDeftemplate()
    {
        return m_deft;
    }

    public String getName()
    {
        return m_deft.getName();
    }

    public String getRuleset()
    {
        return m_deft.getRuleset();
    }

    public int getFactId()
    {
        return m_id;
    }

    public void setFactId(int id)
    {
        m_id = id;
    }

    public int getTime()
    {
        return m_time;
    }

    public void updateTime(int time)
    {
        m_time = time;
    }

    public boolean hasChangeNotifier()
    {
        return false;
    }

    /**
     * True for the initial, null and clear facts, which carry no data of their own.
     */
    boolean isSpecial()
    {
        // The accumulate template is special, but its facts carry results, so they are not treated
        // as special.
        return m_deft.isSpecial() && m_deft != Deftemplate.getAccumTemplate();
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof Fact))
            return false;
        Fact f = (Fact) o;
        // Templates are compared by identity, so a parent fact and a child fact with equal slots
        // are not equal; null slots equal only null.
        return m_deft == f.m_deft && Arrays.equals(m_slots, f.m_slots);
    }

    public int hashCode()
    {
        // Equal facts share their template and hence its name, so the hash agrees with equals.
        return m_deft.getName().hashCode() ^ Arrays.hashCode(m_slots);
    }

    /**
     * "(name (slot value) ...)"; slots without a value are left out.
     */
    public String toString(RTCtx ctx)
    {
        StringBuilder sb = new StringBuilder("(");
        sb.append(m_deft.getBaseName());
        for (int i = 0; i < m_slots.length; i++) {
            if (m_slots[i] == null)
                continue;
            sb.append(" (").append(m_deft.getSlotName(i)).append(" ");
            sb.append(m_slots[i].toStringWithParens()).append(")");
        }
        return sb.append(")").toString();
    }

    public String toString()
    {
        return toString(null);
    }
}
