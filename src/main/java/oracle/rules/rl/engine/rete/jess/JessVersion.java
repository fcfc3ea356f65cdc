package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;

/**
 * Holds constant identification strings only; nothing here is computed.
 */
class JessVersion implements Serializable
{
	/** The version string. */
    
    public static final String VERSION_STRING = "Jess Version 7.1p2 11/5/2008";
    
	/** The version number. */
    
    public static final double VERSION_NUMBER = 7.1;

	/**
	 * The copyright string
	 */
	 
	public static final String COPYRIGHT_STRING = "Copyright (C) 2008 Acme Labs";
}
