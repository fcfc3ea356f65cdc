/*
 * Registry of Cast strategies keyed by their getKey strings, filled once by a static initializer
 * when the class loads. getCastKey maps a non-array primitive to its primitive value and every
 * class or array type to Object. getCast then returns the matching Cast, or null when none is
 * registered.
 */
package oracle.rules.rl.engine;

import java.util.HashMap;

import oracle.rules.rl.xml.TypeType;

public class Casts {

    public static Cast getCast(String castKey) {
        return (Cast)casts.get(castKey);
    }
    
    public static String getCastKey(TypeType type) {
        return getTypeForCast(type);
    }
    
    private static String getTypeForCast(TypeType type) {       
        if (type.getClassName() == null && !type.isArray()) {
            return type.getPrimitive().value();
        }
        // lump all object and array types into one category
        return "Object";
    }

    /**
     * A later cast with the same key replaces an earlier one in the map.
     */
    private static void addCast(Cast cast) {
        casts.put(cast.getKey(), cast);
    }

    static HashMap casts = new HashMap();

    static {
        addCast(new CastObjectObject());
        addCast(new CastBooleanResultset());
        addCast(new CastNumeric(CastNumeric.TO_INT));
        addCast(new CastNumeric(CastNumeric.TO_LONG));
        addCast(new CastNumeric(CastNumeric.TO_SHORT));
        addCast(new CastNumeric(CastNumeric.TO_FLOAT));
        addCast(new CastNumeric(CastNumeric.TO_BYTE));
        addCast(new CastNumeric(CastNumeric.TO_CHAR));
        addCast(new CastNumeric(CastNumeric.TO_DOUBLE));
    }

}
