package oracle.rules.rl.xml;

import java.io.Serializable;

/**
 * Base of the parse-tree definitions that the schema lets carry a documentation element. The
 * parser reads no documentation, so no node holds one.
 */
public class DocumentableType
		implements Serializable
{

	/**
	 * The documentation element of the schema; ObjectFactory makes it, nothing fills it.
	 */
	public static class Documentation
			implements Serializable
	{
	}

}
