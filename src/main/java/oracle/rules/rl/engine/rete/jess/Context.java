/*
 * Holds per-firing execution state (token, fact, logical support node, slot-specific modified fact
 * and its modified slots, OG info) on top of the parent chain kept by RTCtx. push creates a child
 * context. The getters for the token, logical support node, modified fact and modified slots fall
 * back to the parent when the child has not set its own value, so a child sees its ancestors'
 * values until it overrides them. pop hands a non-null return value back to the parent and returns
 * that parent.
 */
package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;
import java.util.List;

import oracle.rules.rl.engine.shrt.PNV;
import oracle.rules.rl.engine.shrt.RT;
import oracle.rules.rl.engine.shrt.RTCtx;
import oracle.rules.rl.exceptions.ExceptionFactory;

public class Context extends RTCtx implements Serializable {
	private LogicalNode     m_logicalSupportNode;
	private Fact            m_slotSpecificModifiedFact;
	private List<PNV>               m_modifiedSlots;
	private Token           m_token;
	private Fact            m_fact;
	private WorkingMemory.OGInfo m_specOGInfo;
	

	public RTCtx newInstance(RTCtx ctx) {
		return new Context((Context) ctx);
	}

	public RTCtx newInstance(RT engine) {
		return new Context((Rete) engine);
	}

	public final Token getToken() {
		// Walks up the parent chain only while no token is set at this level; a token set here
		// hides the ancestors' tokens, and the result is null if no context up to the root set
		// one.
		if ((m_token == null) && (m_parent != null)) {
			return ((Context) m_parent).getToken();
		} else {
			return m_token;
		}
	}

	final void setToken(Token t) {
		m_token = t;
	}

	/**
	 * Unlike the token, the fact is not inherited: a child context returns only the fact set on
	 * itself.
	 */
	public final Fact getFact() {
		return m_fact;
	}

	final void setFact(Fact f) {
		m_fact = f;
	}

	public final LogicalNode getLogicalSupportNode() {
		if ((m_logicalSupportNode == null) && (m_parent != null)) {
			return ((Context) m_parent).getLogicalSupportNode();
		} else {
			return m_logicalSupportNode;
		}
	}

	final void setLogicalSupportNode(LogicalNode n) {
		m_logicalSupportNode = n;
	}

	public Context(Context parent) {
		super(parent);
	}

	Context(Rete rete) {
		super(rete);
	}

	public final Rete getEngine() {
		return(Rete) getRT();
	}

	public Context push() {
		return new Context(this);
	}

	/**
	 * Locks this context and then its parent while copying a non-null return value upward; a root
	 * context has no parent, so popping it returns the root itself.
	 */
	public synchronized Context pop() {
		if (m_parent != null) {
			synchronized (m_parent) {
				if (m_retval != null)
					m_parent.setReturnValue(m_retval);
				return(Context) m_parent;
			}
		} else {
			return this;
		}
	}

	public Context getParent() {
		return(Context) m_parent;
	}

	public synchronized String toString() {
		return super.toString();
	}

    synchronized Fact getSlotSpecificModifiedFact() {
		if ((m_slotSpecificModifiedFact == null) && (m_parent != null)) {
			return ((Context) m_parent).getSlotSpecificModifiedFact();
		} else {
			return m_slotSpecificModifiedFact;
		}
    }

	synchronized void setSlotSpecificModifiedFact(Fact f) {
		m_slotSpecificModifiedFact = f;
	}

    synchronized List<PNV> getModifiedSlots() {
		if ((m_modifiedSlots == null) && (m_parent != null)) {
			return ((Context) m_parent).getModifiedSlots();
		} else {
			return m_modifiedSlots;
		}
    }

	synchronized void setModifiedSlots(List<PNV> pnvs) {
		m_modifiedSlots = pnvs;
	}

	public ExceptionFactory getExceptionFactory() {
		return getEngine().getExceptionFactory();
	}

    /**
     * An undefined name is ignored; otherwise removal goes through the object findVariable returns
     * for the name, which lets the binding be dropped from whichever scope holds it.
     */
    public synchronized void removeVariable (String name) {
        if (isVariableDefined(name))
          findVariable(name).remove(name);
    }
	
	/**
	 * Get the specific OG info
	 *
	 * @return Returns the specOGInfo.
	 */
	public WorkingMemory.OGInfo getOGInfo() {
		// Not inherited: a child context that never had setOGInfo called returns null here even
		// when its parent has a value.
		return m_specOGInfo;
	}

	/**
	 * Sets the specific OG info
	 *
	 * @param info The specOGInfo to set.
	 */
	public void setOGInfo(WorkingMemory.OGInfo info) {
		m_specOGInfo = info;
	}

}
