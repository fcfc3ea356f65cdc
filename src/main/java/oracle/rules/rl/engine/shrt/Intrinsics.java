package oracle.rules.rl.engine.shrt;

import java.util.HashMap;

/**
 * This class provides a registry of builtin functions that are available
 * to RL language programs.  The actual functions are written in Java and
 * classes that implement them are in this package, and named according
 * to the function that they implement.
 */

public class Intrinsics {
    private static HashMap<String, Userfunction> m_intrinsics;

    public static Userfunction getIntrinsic(String name) {
        // The table is filled by the static initializer before this method can run, so it is never
        // null here.
        return m_intrinsics.get(name);
    }

    public static void addPackage(IntrinsicPackage intrinsicPackage) {
        // Packages added after class loading share the same map, so both writers hold the class
        // lock.
        synchronized (Intrinsics.class) {
            if (m_intrinsics == null) {
                m_intrinsics = new HashMap<String, Userfunction>();
            }
            intrinsicPackage.add(m_intrinsics);
        }
    }

    private static void loadIntrinsics() {

        // Order matters: a later package silently replaces any same-named function from an earlier
        // one.
        addPackage(new CoreFunctions());
        addPackage(new IOFunctions());
        addPackage(new ControlFunctions());
        addPackage(new ArithmeticFunctions());
        addPackage(new ObjectComparisons());
        addPackage(new ReflectFunctions());
        addPackage(new StringFunctions());
        addPackage(new MiscFunctions());
        addPackage(new RulesetFunctions());
        addPackage(new MathFunctions());
        addPackage(new RLFunctions());
        addPackage(new ArrayFunctions());
    }

    static {
        synchronized (Intrinsics.class) {
            loadIntrinsics();
        }
    }

}
