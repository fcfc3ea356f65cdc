/*
 * A three-valued boolean for the rule engine, built on TLV. Because the constructor is private,
 * the TRUE, FALSE and UNKNOWN instances are the only ones, and valueOf hands them back.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

public class BooleanValue extends Value {
    
    static public BooleanValue valueOf( boolean bool )
    {
        // Returns one of the shared instances, so equal booleans also give the same reference.
        return bool ? TRUE : FALSE;
    }

    /**
     * Any TLV other than TRUE or FALSE maps to UNKNOWN.
     */
    static public BooleanValue valueOf( TLV tlv )
    {
        if ( tlv == TLV.TRUE )
            return TRUE;
        else if ( tlv == TLV.FALSE )
            return FALSE;
        else
            return UNKNOWN;
    }
        
    /**
     * These three constants are the only BooleanValue objects that can exist, since no other code
     * can call the private constructor.
     */
    static public BooleanValue TRUE = new BooleanValue(TLV.TRUE); 
    static public BooleanValue FALSE = new BooleanValue(TLV.FALSE);
    static public BooleanValue UNKNOWN = new BooleanValue(TLV.UNKNOWN);
    
    TLV tlv;
    
    private BooleanValue( TLV tlv )
    {
        this.tlv = tlv;
    } 
    
    public TLV getTLV()
    {
        return tlv;
    }
    
    public boolean isLexeme( RTCtx ctx )
    {
        return false;
    }
    
    public boolean isLiteral() 
    {
        return true;
    }
    
    /**
     * Only TRUE gives true; UNKNOWN gives false, just as FALSE does.
     */
    public boolean booleanValue( RTCtx ctx )
    {
        return this.tlv == TLV.TRUE;
    }
    
    public String stringValue( RTCtx ctx )
    {
        return toString();
    }
    
    public String symbolValue( RTCtx ctx ) {
        return toString();
    }
    
    public String toString() {
        // The text form comes from the TLV, so this value has no separate text of its own.
        return tlv.value();
    }
    
    public int type() {
        return Types.BOOLEAN;
    }
    
    public Class javaType(RTCtx ctx) throws RLException 
    { 
        return Boolean.TYPE; 
    }
    
    /**
     * Compares by TLV, so two BooleanValues are equal exactly when their truth states match.
     */
    public boolean equals( Value v )
    {
        if (this == v ) return true;
        if ( !(v instanceof BooleanValue) ) return false;
        BooleanValue another = (BooleanValue)v;
        return this.tlv == another.tlv;
    }
    
    /**
     * Hashes the TLV, which keeps the hash consistent with equals.
     */
    public int hashCode()
    {
        return tlv.hashCode();
    }
}
