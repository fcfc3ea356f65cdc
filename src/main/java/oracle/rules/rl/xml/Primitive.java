package oracle.rules.rl.xml;

/**
 * <p>
 * Java class for Primitive.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;simpleType name="Primitive">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="int"/>
 *     &lt;enumeration value="long"/>
 *     &lt;enumeration value="unsigned short"/>
 *     &lt;enumeration value="short"/>
 *     &lt;enumeration value="non-negative short"/>
 *     &lt;enumeration value="byte"/>
 *     &lt;enumeration value="non-negative byte"/>
 *     &lt;enumeration value="char"/>
 *     &lt;enumeration value="char non-negative short"/>
 *     &lt;enumeration value="char non-negative byte"/>
 *     &lt;enumeration value="float"/>
 *     &lt;enumeration value="double"/>
 *     &lt;enumeration value="boolean"/>
 *     &lt;enumeration value="resultset"/>
 *     &lt;enumeration value="void"/>
 *     &lt;enumeration value="null"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
public enum Primitive
{

	INT("int"),
	LONG("long"),
	UNSIGNED_SHORT("unsigned short"),
	SHORT("short"),
	NON_NEGATIVE_SHORT("non-negative short"),
	BYTE("byte"),
	NON_NEGATIVE_BYTE("non-negative byte"),
	CHAR("char"),
	CHAR_NON_NEGATIVE_SHORT("char non-negative short"),
	CHAR_NON_NEGATIVE_BYTE("char non-negative byte"),
	FLOAT("float"),
	DOUBLE("double"),
	BOOLEAN("boolean"),
	RESULTSET("resultset"),
	VOID("void"),
	NULL("null");
	/**
	 * The exact schema token for this constant. It can contain spaces and hyphens, so it generally
	 * differs from name().
	 */
	private final String value;

	Primitive(String v)
	{
		value = v;
	}

	public String value()
	{
		return value;
	}

	/**
	 * Looks up the constant whose schema token matches exactly. The match is case-sensitive and
	 * ignores no whitespace, so "Int" or "int " fail.
	 */
	public static Primitive fromValue(String v)
	{
		for (Primitive c : Primitive.values())
		{
			// c.value is never null, so a null v simply matches nothing. It does not throw
			// NullPointerException here.
			if (c.value.equals(v))
			{
				return c;
			}
		}
		// The message is the rejected string itself, or "null" when v is null.
		throw new IllegalArgumentException(v);
	}

}
