package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

/**
 * A string value. Unlike a SymbolValue, which names something (a function, a keyword or a
 * slot), it carries RL string data; its type code is <code>Types.STRING</code>.
 */
public class StringValue extends ObjectValue {

    /**
     * Construct a StringValue
     *
     * @param s  string to wrap in a StringValue
     */
    public StringValue(String s) {
        super(s);
    }

    @Override
    public int type() {
        return Types.STRING;
    }

    @Override
    public Class javaType(RTCtx ctx) throws RLException {
        return String.class;
    }

    @Override
    public String stringValue(RTCtx ctx) {
        // The cast depends on the wrapped object being the String given to the constructor.
        return (String)m_objectval;
    }

    @Override
    public String symbolValue(RTCtx ctx) {
        // As a symbol, a string gives the same text as stringValue, so callers that ask for either
        // one get identical text.
        return (String)m_objectval;
    }

    @Override
    public boolean isLexeme(RTCtx ctx) {
        return true;
    }

    @Override
    public boolean isLiteral() {
        return true;
    }
}
