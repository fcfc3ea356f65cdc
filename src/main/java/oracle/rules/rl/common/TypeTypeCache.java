package oracle.rules.rl.common;

import java.io.Serializable;
import java.util.HashMap;

import oracle.rules.rl.xml.Primitive;
import oracle.rules.rl.xml.TypeType;

/**
 * Provides a comparison of TypeType instances and an opportunistic
 * interning of TypeType, to avoid lots of identical TypeType instances.
 *
 */
public class TypeTypeCache implements Serializable
{
    // Cached holders, keyed by the hash code of their TypeType.
    private HashMap<Integer,TypeTypeHolder> ttm = new HashMap<Integer,TypeTypeHolder>();
    
    /**
     * Private class for TypeTypeCache.
     */
    private static class TypeTypeHolder implements Serializable
    {
        private TypeTypeHolder(TypeType theTT)
        {
            tt = theTT;
        }
        
        /**
         * Compares the held TypeTypes with TypeTypeCache.equals.
         * @param obj
         *          an object
         * @return boolean
         */
        public boolean equals(Object obj)
        {
            if (obj == this) 
            {
               return true;
            }
            if( !( obj instanceof  TypeTypeHolder ) )
            {
                return false;
            }
            return TypeTypeCache.equals(tt, ((TypeTypeHolder)obj).tt);
        }

        public int hashCode()
        {
            // Must agree with TypeTypeCache.equals: equal types use the same fields, so they give
            // the same hash.
            return hashCode( tt);
        }

        private static int hashCode( TypeType tt)
        {
            int hashCode = 0;
            if (tt.getClassName() != null)
            {
                hashCode = tt.getClassName().hashCode() + hashCode;
            }
            if (tt.getPrimitive() != null)
            {
                hashCode = tt.getPrimitive().hashCode() + hashCode;
            }
            // The flag weights keep the four array and java-class combinations apart, e.g. a
            // non-array java class adds 32 + 128 = 160.
            hashCode = hashCode + ((tt.isJavaClass())?32:16) +
                                       ((tt.isArray())?256:128);
            return hashCode;
        }

        private TypeType tt;
    }

    /**
     * Returns a cached TypeType equal to the given one, or caches
     * and returns the given one.
     * @param tt
     *          a TypeType
     * @return TypeType
     */
    public TypeType intern(TypeType tt)
    {
        int hashCode = TypeTypeHolder.hashCode(tt);
        // Holders are found by hash only, one per hash code; on a collision with a different type,
        // the new one replaces the old entry.
        TypeTypeHolder holder = ttm.get(hashCode);

        if (holder != null && TypeTypeCache.equals(holder.tt, tt))
        {
            // cache hit!!
            return holder.tt;
        }
        else
        {
            // cache miss, insert
            holder = new TypeTypeHolder(tt);
            this.ttm.put(hashCode, holder);
            return tt;
        }
    }

    /**
     * Compares two TypeTypes.
     * @param tt1
     *          a TypeType
     * @param tt2
     *          a TypeType
     * @return boolean
     */
    public static boolean equals(TypeType tt1, TypeType tt2)
    {
        // Note: this method resolved array/non-array,
        // javaclass/non-javaclass
        if (tt1 == tt2)
        {
            return true;
        }
        else
        {
            String cn1 = tt1.getClassName();
            String cn2 = tt2.getClassName();
            Primitive p1 = tt1.getPrimitive();
            Primitive p2 = tt2.getPrimitive();

            // Types are equal when the array flag and primitive match and, if there is a class
            // name, the java-class flag and name match too. A null cn1 matches any cn2; a null cn2
            // with a non-null cn1 is not equal.
            return (tt1.isArray() == tt2.isArray()) && (p1 == p2) &&
                    ( (cn1 == null) ||
                            ((tt1.isJavaClass() == tt2.isJavaClass()) &&
                                cn1.equals(cn2)    ) );
        }
    }
}
