package oracle.rules.rl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** A session starts on each engine and fires a first rule over an RL class and over a Java fact class. */
class RuleSessionStartTest {

    /** A Java bean for the fact class test. */
    public static class Item {
        private int value;

        public Item() {
        }

        public Item(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    private static final String RULE =
        "rule big { if (fact Item i && i.value > 10) { println(\"value \" + i.value); } }\n";

    @ParameterizedTest
    @EnumSource(Engines.class)
    void firesOnRLClassFacts(Engines engine) throws Exception {
        String out = engine.session().run("class Item { int value; }\n" + RULE
            + "assert(new Item(value: 5)); assert(new Item(value: 20)); assert(new Item(value: 30));\n"
            + "run();\n");
        assertEquals(lines("value 20", "value 30"), sorted(out));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void firesOnJavaFactClass(Engines engine) throws Exception {
        String out = engine.session().run("fact class oracle.rules.rl.RuleSessionStartTest$Item;\n"
            + RULE.replace("fact Item", "fact oracle.rules.rl.RuleSessionStartTest$Item")
            + "assert(new oracle.rules.rl.RuleSessionStartTest$Item(5)); assert(new oracle.rules.rl.RuleSessionStartTest$Item(20));\n"
            + "assert(new oracle.rules.rl.RuleSessionStartTest$Item(30));\n"
            + "run();\n");
        assertEquals(lines("value 20", "value 30"), sorted(out));
    }

    static String lines(String... lines) {
        return String.join("\n", lines) + "\n";
    }

    static String sorted(String out) {
        String[] lines = out.split("\n");
        java.util.Arrays.sort(lines);
        return lines(lines);
    }
}
