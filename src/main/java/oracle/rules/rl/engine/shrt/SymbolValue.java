package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

/**
 * A symbol which is a pseudo primitive type, used in compiled rules.
 *
 */
public class SymbolValue extends ObjectValue {

    /**
     * Construct a SymbolValue
     *
     * @param s  string to wrap in a SymbolValue
     */
    public SymbolValue(String s) {
        // stringValue, symbolValue and toString all return this wrapped string unchanged.
        super(s);
    }

    @Override
    public int type() {
        return Types.SYMBOL;
    }

    @Override
    public Class javaType(RTCtx ctx) throws RLException {
        return String.class;
    }

    @Override
    public String stringValue(RTCtx ctx) {
        return (String)m_objectval;
    }

    @Override
    public String symbolValue(RTCtx ctx) {
        return (String)m_objectval;
    }

    @Override
    public String toString() {
        return (String)m_objectval;
    }

    @Override
    public boolean isLexeme(RTCtx ctx) {
        // It reports itself as a lexeme and as a literal, and its Java type is String.
        return true;
    }

    @Override
    public boolean isLiteral() {
        return true;
    }
}
