/*
 * Serializable subclass of ObjectFactory that adds no members, so it inherits every create method
 * unchanged.
 */
package oracle.rules.rl.xml;

import java.io.Serializable;

public class RLFactory
		extends ObjectFactory
		implements Serializable
{
}
