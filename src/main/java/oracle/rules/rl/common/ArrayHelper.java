/*
 * Converts any array into a brace-wrapped text form such as {1, 2, 3}. arrayToString handles null
 * and non-array input first. It then picks a type-specific append overload from the array's
 * runtime component type. Each overload writes its elements into one shared StringBuilder,
 * separated by ", ", and arrayToString adds the closing brace. Chars are wrapped in single quotes,
 * Strings are escaped and wrapped in double quotes, and other element types use their plain string
 * form.
 */
package oracle.rules.rl.common;

import java.io.Serializable;

/**
 * Array to string conversion routines.
 * The output format uses:
 * 1. space after commas
 * 2. Tick marks around chars,
 * 3. Quotes around strings.
 */

public class ArrayHelper implements Serializable
{
    
    /**
     * Generic type-independent array to string conversion
     * @param obj The array to convert
     * @return the string representation of the array
     */
    public static String arrayToString(Object obj)
    {
        /////////////////////////
        // Verify not null
        /////////////////////////
        if( obj == null)
            return "null";
        
        /////////////////////////
        // Check for array
        /////////////////////////
        Class objClass = obj.getClass();
        if( !objClass.isArray() )
        {
            // A non-array does not throw; the result is a message string, which callers can tell
            // apart from real output only by its text.
            return  "Error: " + objClass + " is not an array";
        }
    
        /////////////////////////
        // Delegate to type-specific
        // method based on runtime-type of
        // array's elements.
        /////////////////////////
        Class compType = objClass.getComponentType();
        // The capacity of 40 is only a starting size; the builder grows as needed for longer
        // arrays.
        StringBuilder sb = new StringBuilder(40);
        sb.append('{');
        if( compType == int.class )  
        {
            append( (int[]) obj, sb);
        }
        else if( compType == String.class )
        {
            append((String[]) obj, sb );
        }
        else if( compType == double.class )
        {
            append((double[]) obj, sb );
        }                
        else if( compType == long.class )
        {
            append( (long[]) obj, sb);
        } 
        else if( compType == char.class )
        {
            append( (char[]) obj, sb);
        }
        else if( compType == byte.class )
        {
            append( (byte[]) obj, sb);
        }                 
        else if( compType == boolean.class )
        {
            append( (boolean[]) obj, sb);
        } 
        else if( compType == short.class )
        {
            append( (short[]) obj, sb);
        }       
        else if( compType == float.class )
        {
            append( (float[]) obj, sb);
        }                                                  
        else 
        {        
            // Every remaining component type is a reference type, so the cast to Object[] always
            // succeeds. Nested arrays are not formatted recursively; they print through their own
            // default toString.
            append( (Object[]) obj, sb);
        }    
        sb.append('}');
        return sb.toString();
    }

    private static void  append(boolean[] a, StringBuilder sb)
    {
        for( int i = 0; i<a.length; i++)
        {
            sb.append(a[i]);
            // The separator goes only between elements, so an empty array gives {} and a
            // one-element array gives {5}.
            if( i < a.length -1)
                sb.append(", ");
        }
    }
    
    private static void append( byte[] a, StringBuilder sb)
    {
        for( int i = 0; i<a.length; i++)
        {
            sb.append(a[i]);
            if( i < a.length -1)
                sb.append(", ");
        }
    }
    
    private static void append( short[] a, StringBuilder sb)
    {
        for( int i = 0; i<a.length; i++)
        {
            sb.append(a[i]);
            if( i < a.length -1)
                sb.append(", ");
        }
    }
    
    private static void append( char[] a, StringBuilder sb)
    {
        for( int i = 0; i<a.length; i++)
        {
            // Each char is quoted on its own, so a char array of a and b prints as {'a', 'b'}.
            sb.append('\'');
            sb.append(a[i]);
            sb.append('\'');
            if( i < a.length -1)
                sb.append(", ");
        }
    }   
    
    private static void append( int[] a, StringBuilder sb)
    {
        for( int i = 0; i<a.length; i++)
        {
            sb.append(a[i]);
            if( i < a.length -1)
                sb.append(", ");
        }
    }
    
    private static void append( long[] a, StringBuilder sb)
    {
        for( int i = 0; i<a.length; i++)
        {
            sb.append(a[i]);
            if( i < a.length -1)
                sb.append(", ");
        }
    }        
    
    private static void append( float[] a, StringBuilder sb)
    {
        for( int i = 0; i<a.length; i++)
        {
            sb.append(a[i]);
            if( i < a.length -1)
                sb.append(", ");
        }
    }    
    
    private static void append( double[] a, StringBuilder sb)
    {
        for( int i = 0; i<a.length; i++)
        {
            sb.append(a[i]);
            if( i < a.length -1)
                sb.append(", ");
        }
    }
        
    
    private static void  append( String[] a, StringBuilder sb)
    {
        for( int i = 0; i<a.length; i++)
        {
            String s = a[i];
            if( s == null)
            {
                // A null element is appended as the bare text null, without quotes, so it stays
                // distinct from the quoted string "null".
                sb.append(s);
            }
            else 
            {
                // This regex doubles each backslash, and only after that are quotes escaped. If
                // the order were reversed, the backslashes added before quotes would be doubled
                // again. For example, a"b\c prints as "a\"b\\c".
                String modString = a[i].replaceAll("\\\\", "\\\\\\\\");
                modString = modString.replaceAll("\"", "\\\\\"");
                sb.append('\"');
                sb.append(modString);
                sb.append('\"');
            }
            if( i < a.length -1)
                sb.append(", ");
        }
    }  
    
    private static void  append( Object[] a, StringBuilder sb)
    {
        for( int i = 0; i<a.length; i++)
        {
            // Each element goes through StringBuilder.append(Object), so a null element prints as
            // null.
            sb.append(a[i]);
            if( i < a.length -1)
                sb.append(", ");
        }
    }    

}
