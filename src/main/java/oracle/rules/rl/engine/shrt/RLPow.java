/*
 * Implements exponentiation for every numeric type. call converts the operands at positions 1 and
 * 2 to double and computes Math.pow. It then narrows the double to the result type chosen by
 * which. The constants BYTE through DOUBLE also index suffixes to build the name, so the two must
 * stay in the same order.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

class RLPow
    implements Userfunction, Serializable
{
    static final int BYTE = 0;
    static final int SHORT = 1;
    static final int INT = 2;
    static final int LONG = 3;
    static final int CHAR = 4;
    static final int FLOAT = 5;
    static final int DOUBLE = 6;

    private static final String[] suffixes =
    {
        "Byte",
        "Short",
        "Int",
        "Long",
        "Char",
        "Float",
        "Double",
    };
    
    /**
     * One of the constants above; it chooses both the name suffix and the result type.
     */
    private int which;
    
    public RLPow(int which)
    {
        this.which = which;
    }
    
    public String getName()
    {
        return "rl-pow" + suffixes[which];
    }
    
    public Value call(ValueVector args, RTCtx ctx) throws RLException
    {
        // All types are computed in double, so pow(2, -1) is 0.5, and the INT case turns that into
        // 0.
        double ac = Math.pow(args.get(1).resolveValue(ctx).doubleValue(ctx),
                             args.get(2).resolveValue(ctx).doubleValue(ctx));
        Value result = null;
        
        switch (which)
        {
            case BYTE:
                // Double-to-byte and double-to-short casts go through int and keep the low bits,
                // so 2^8 = 256.0 becomes byte 0.
                result = new ByteValue((byte)ac);
                break;
            case SHORT:
                result = new ShortValue((short)ac);
                break;
            case INT:
                result = new IntValue((int)ac);
                break;
            case LONG:
                result = new LongValue((long)ac);
                break;
            case CHAR:
                result = new CharValue((char)ac);
                break;
            case FLOAT:
                result = new FloatValue((float)ac);
                break;
            case DOUBLE:
                result = new DoubleValue(ac);
                break;
        }
        
        // A which outside 0 to 6 matches no case and leaves result null.
        return result;
    }
}
