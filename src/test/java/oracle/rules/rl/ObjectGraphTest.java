/*
 * Builds small graphs of Java beans and of RL classes declared with supports xpath. Each test
 * checks which objects a call turns into facts, which rules fire on them, and that facts and the
 * ruleset stack end as the test expects. assertTree follows the associations that GRAPH_RULES
 * declares. assertXPath runs against the shop and other rulesets of XPATH_RULES, on the Cart of
 * two items that the RL function cart builds. Output is compared sorted where firing order does
 * not matter.
 */
package oracle.rules.rl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.rules.rl.exceptions.RLException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * assertTree asserts a Java object graph as facts, and assertXPath asserts the
 * objects an XPath selects and fires the rules of its ruleset on them. Sessions are frozen, so
 * NRE runs its rules as byte code where it is on.
 */
class ObjectGraphTest {

    /** An element of a customer's orders. */
    public static class Order {
        private final String id;
        private final double total;

        public Order(String id, double total) {
            this.id = id;
            this.total = total;
        }

        public String getId() {
            return id;
        }

        public double getTotal() {
            return total;
        }
    }

    /** Held by a customer, but not through an association. */
    public static class Address {
        private final String city;

        public Address(String city) {
            this.city = city;
        }

        public String getCity() {
            return city;
        }
    }

    /** The owner of the graph. */
    public static class Customer {
        private final String name;
        /**
         * Walked by assertTree through the association orders that GRAPH_RULES declares.
         */
        private final List<Order> orders = new ArrayList<Order>();
        /**
         * GRAPH_RULES declares no association for the Customer address, so a plain assertTree
         * leaves it out.
         */
        private Address address;

        public Customer(String name, Address address, Order... orders) {
            this.name = name;
            this.address = address;
            this.orders.addAll(Arrays.asList(orders));
        }

        public String getName() {
            return name;
        }

        public List<Order> getOrders() {
            return orders;
        }

        public Address getAddress() {
            return address;
        }
    }

    /** A graph whose walk fails after its orders were asserted. */
    public static class Broken {
        private final List<Order> orders = new ArrayList<Order>();

        public List<Order> getOrders() {
            return orders;
        }

        public Address getAddress() {
            // Broken declares an address association, so the walk reaches this call after
            // asserting the orders and fails there.
            throw new IllegalStateException("no address");
        }
    }

    /**
     * Prefix of the binary names of the nested classes, with $ before the simple name.
     */
    private static final String T = "oracle.rules.rl.ObjectGraphTest$";

    /**
     * Rule big matches a Customer together with each of its orders whose total exceeds 50, through
     * the association path.
     */
    private static final String GRAPH_RULES =
        "fact class " + T + "Order;\nfact class " + T + "Address;\n"
        + "fact class " + T + "Customer { association orders references " + T + "Order using orders; }\n"
        + "fact class " + T + "Broken { association orders references " + T + "Order using orders;"
        + " association address references " + T + "Address using address; }\n"
        + "rule order { if (fact " + T + "Order o) { println(\"order \" + o.id); } }\n"
        + "rule address { if (fact " + T + "Address a) { println(\"address \" + a.city); } }\n"
        + "rule big { if (fact " + T + "Customer c / orders[total > 50] o) { println(\"big \" + c.name + \" \" + o.id); } }\n";

    /**
     * cart builds owner ann with item a of qty 1 and item b of qty 5.
     */
    private static final String XPATH_RULES =
        "ruleset shop {\n"
        + "  public class Item supports xpath { public String id; public int qty; }\n"
        + "  public class Cart supports xpath { public String owner; public Item[] items; }\n"
        + "  rule item { if (fact Item i) { println(\"item \" + i.id); } }\n"
        + "  rule cart { if (fact Cart c) { println(\"cart \" + c.owner); } }\n"
        + "}\n"
        + "ruleset other { rule any { if (fact shop.Item i) { println(\"other \" + i.id); } } }\n"
        + "function cart() returns shop.Cart {\n"
        + "  return new shop.Cart(owner: \"ann\", items: new shop.Item[] {"
        + " new shop.Item(id: \"a\", qty: 1), new shop.Item(id: \"b\", qty: 5)});\n"
        + "}\n";

    @ParameterizedTest
    @EnumSource(Engines.class)
    void assertTreeMatchesOwnerElementsAndLinks(Engines engine) throws Exception {
        Engines.Session s = engine.frozenSession(GRAPH_RULES);
        // Only o2, at 100, passes total > 50, so big fires once.
        Customer ann = new Customer("ann", new Address("paris"), new Order("o1", 10), new Order("o2", 100));
        s.rs.assertTree(ann);
        s.rs.callFunction("run");
        // the address is held by no association, so it is no fact
        assertEquals(Engines.lines("big ann o2", "order o1", "order o2"),
                     Engines.sorted(s.output()));
        // Retracting the owner leaves no facts, so the orders go with it.
        s.rs.callFunctionWithArgument("retract", ann);
        assertEquals(0, Engines.count(s.rs));

        // a package name takes every object of the package, for this call only
        s.rs.assertTree("oracle.rules.rl", ann);
        s.rs.callFunction("run");
        assertEquals(Engines.lines("address paris", "big ann o2", "order o1", "order o2"),
                     Engines.sorted(s.output()));
        s.rs.callFunctionWithArgument("retract", ann);
        assertEquals(0, Engines.count(s.rs));
        // With a class name instead of a package, bob's address is not asserted.
        s.rs.assertTree(T + "Customer", new Customer("bob", new Address("rome"), new Order("o3", 99)));
        s.rs.callFunction("run");
        assertEquals(Engines.lines("big bob o3", "order o3"), Engines.sorted(s.output()));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void assertXPathFiresItsRulesetOnTheSelectedObjects(Engines engine) throws Exception {
        Engines.Session s = engine.frozenSession(XPATH_RULES);
        Object cart = s.rs.callFunction("cart");
        // other goes on the stack so the test can check that it is restored and that its rule
        // never fires.
        s.rs.callFunctionWithArgument("pushRuleset", "other");
        // qty >= 2 selects only item b, so only shop's item rule prints, once.
        s.rs.assertXPath("shop", cart, "//items[qty >= 2]");
        assertEquals("item b\n", s.output());
        // The objects assertXPath asserted are gone afterwards.
        assertEquals(0, Engines.count(s.rs));
        s.rs.assertXPath("shop", cart, "//*");
        assertEquals(Engines.lines("cart ann", "item a", "item b"),
                     Engines.sorted(s.output()));
        assertEquals(0, Engines.count(s.rs));
        assertEquals(Arrays.asList("other"),
                     Arrays.asList((String[]) s.rs.callFunction("getRulesetStack")));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void assertXPathTestsTheSubclassProperties(Engines engine) throws Exception {
        Engines.Session s = engine.frozenSession("ruleset med {\n"
            + "  public class Media supports xpath { public String title; }\n"
            + "  public class Dvd extends Media supports xpath { public int minutes; }\n"
            + "  public class Rack supports xpath { public Media[] items; }\n"
            + "  rule media { if (fact Media m) { println(m.title); } }\n"
            + "}\n"
            + "function rack() returns med.Rack { return new med.Rack(items: new med.Media[] {"
            + " new med.Media(title: \"book\"), new med.Dvd(title: \"film\", minutes: 120)}); }\n");
        Object rack = s.rs.callFunction("rack");
        // minutes exists only on Dvd; the Media book lacks it, yet only film is selected here and
        // by the title test.
        s.rs.assertXPath("med", rack, "//items[minutes > 100]");
        s.rs.assertXPath("med", rack, "//items[title = 'film']");
        assertEquals("film\nfilm\n", s.output());
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void errorsLeaveNoFacts(Engines engine) throws Exception {
        Engines.Session s = engine.frozenSession(GRAPH_RULES);
        Broken broken = new Broken();
        broken.getOrders().add(new Order("o1", 10));
        // The walk fails after order o1 was asserted, and the count of 0 shows that it was undone.
        assertThrows(RLException.class, () -> s.rs.assertTree(broken));
        assertEquals(0, Engines.count(s.rs));

        Engines.Session x = engine.frozenSession(XPATH_RULES);
        Object cart = x.rs.callFunction("cart");
        x.rs.callFunctionWithArgument("pushRuleset", "other");
        // Each pair is a refused path and its expected message id.
        String[][] refused = {
            {"/", "RUL-00061"}, {"items", "RUL-00062"}, {"//items[qty > 1 and qty < 3]", "RUL-00059"},
            {"//items/@id", "RUL-00063"}, {"//nosuch", "RUL-00064"}, {"//items[qty = 'x']", "RUL-00058"}};
        for (String[] r : refused) {
            RLException e = assertThrows(RLException.class, () -> x.rs.assertXPath("shop", cart, r[0]));
            assertEquals(r[1], e.getMsgID(), r[0]);
        }
        assertEquals(0, Engines.count(x.rs));
        assertEquals(Arrays.asList("other"),
                     Arrays.asList((String[]) x.rs.callFunction("getRulesetStack")));

        // with XPath off, only //* is taken: it asserts the whole graph and runs no rules
        x.rs.setSupportsXPathEnabled(false);
        assertThrows(RLException.class, () -> x.rs.assertXPath("shop", cart, "//items"));
        assertEquals(0, Engines.count(x.rs));
        // Three facts, the cart and its two items, with nothing printed.
        x.rs.assertXPath("shop", cart, "//*");
        assertEquals("", x.output());
        assertEquals(3, Engines.count(x.rs));
    }
}
