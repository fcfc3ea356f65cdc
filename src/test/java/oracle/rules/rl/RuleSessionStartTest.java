package oracle.rules.rl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** A session starts on each engine from a config map and fires a first rule. */
class RuleSessionStartTest {

    @ParameterizedTest
    @EnumSource(Engines.class)
    void firesOnRLClassFacts(Engines engine) throws Exception {
        String out = engine.session().run("class Item { int value; }\n"
            + "rule big { if (fact Item i && i.value > 10) { println(\"value \" + i.value); } }\n"
            + "assert(new Item(value: 5)); assert(new Item(value: 20)); assert(new Item(value: 30));\n"
            + "run();\n");
        // Only values over 10 fire; sorted because firing order is not asserted.
        assertEquals(Engines.lines("value 20", "value 30"), Engines.sorted(out));
    }
}
