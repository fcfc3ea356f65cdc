package oracle.rules.rl.xml;

/**
 * <p>
 * Java class for Shadow.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;simpleType name="Shadow">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="ref to mutable"/>
 *     &lt;enumeration value="ref to immutable"/>
 *     &lt;enumeration value="clone"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
public enum ShadowType
{

	REF_TO_MUTABLE("ref to mutable"),
	REF_TO_IMMUTABLE("ref to immutable"),
	CLONE("clone");
	private final String value;

	/**
	 * Each constant carries its schema token, which contains spaces, so it differs from name().
	 */
	ShadowType(String v)
	{
		value = v;
	}

	public String value()
	{
		return value;
	}

	/**
	 * The match is exact and case-sensitive. Unknown or null input throws
	 * IllegalArgumentException, with the input as the message.
	 */
	public static ShadowType fromValue(String v)
	{
		for (ShadowType c : ShadowType.values())
		{
			if (c.value.equals(v))
			{
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
