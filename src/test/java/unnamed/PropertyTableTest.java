/*
 * Checks the expression evaluator, then one level rule that depends on it. A PropertyTable is used
 * in a fixed order: select parses an expression and records its variable names, put binds each
 * name to a string, and getValue or isSet evaluates. value and holds wrap select and the read for
 * expressions with no variables. The spring test runs a game, so the emulator is stopped once
 * after all tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.GameplayTest.hero;
import static unnamed.GameplayTest.val;

import org.junit.AfterClass;
import org.junit.Test;

/** Issue 4: the evaluator of the logic files' conditions and values, and a level rule that uses it. */
public class PropertyTableTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own table and no
     * bindings carry over.
     */
    final PropertyTable t = new PropertyTable();

    int value(String expr) throws Exception {
        t.select(expr);
        return t.getValue();
    }

    boolean holds(String expr) throws Exception {
        t.select(expr);
        return t.isSet();
    }

    @AfterClass
    public static void stop() {
        Emu.stop();
    }

    @Test
    public void precedenceIsJavas() throws Exception {
        assertEquals(14, value("2 + 3 * 4"));
        assertEquals(20, value("(2 + 3) * 4"));
        // Minus groups from the left: (10 - 4) - 3 is 3, where 10 - (4 - 3) would be 9.
        assertEquals(3, value("10 - 4 - 3"));
        assertEquals(-6, value("-2 * 3"));
        assertTrue(holds("1 + 1 == 2 && 3 > 2 || 0"));
        assertTrue(holds("1 || 0 && 0"));
        assertTrue("! before ==", holds("!1 == 0"));
    }

    @Test
    public void eachKindOfOperator() throws Exception {
        assertEquals(3, value("17 / 5"));
        assertEquals(2, value("17 % 5"));
        assertEquals(7, value("9 - 2"));
        // Any nonzero number counts as true, so 1 && 2 holds and !5 does not.
        String[] yes = {"1 == 1", "1 != 2", "1 < 2", "2 <= 2", "3 > 2", "2 >= 2", "1 && 2", "0 || 1", "!0", "true"};
        String[] no = {"1 == 2", "1 != 1", "2 < 2", "3 <= 2", "2 > 2", "1 >= 2", "1 && 0", "0 || 0", "!5", "false"};
        for (int i = 0; i < yes.length; i++) {
            assertTrue(yes[i], holds(yes[i]));
            assertFalse(no[i], holds(no[i]));
        }
    }

    @Test
    public void variablesAreBoundThroughPut() throws Exception {
        t.select("P.story >= 101 && H.hp < H.MaxHP");
        assertEquals(3, t.entries.size());
        t.put("P.story", "101");
        t.put("H.hp", "40");
        t.put("H.MaxHP", "100");
        assertTrue(t.isSet());
        // Rebinding a name replaces its value: with hp at 100, 100 < 100 fails.
        t.put("H.hp", "100");
        assertFalse(t.isSet());
        t.select("MaxHP - hp");
        t.put("MaxHP", "100");
        t.put("hp", "40");
        assertEquals(60, t.getValue());
    }

    @Test
    public void aMalformedExpressionThrows() {
        String[] bad = {"1 +", "(1 + 2", "1 2", "2 * )", "a $ b", "", "H.hp > 1"};  // the last: never bound
        for (int i = 0; i < bad.length; i++) {
            // fail throws an AssertionError, an Error and not an Exception, so the catch takes
            // only the evaluator's own failures.
            try {
                holds(bad[i]);
                fail(bad[i]);
            } catch (Exception expected) {
            }
        }
    }

    /** s_3.bin: touching the forest spring refills HP and MP once P.story >= 101 (the grandpa's task). */
    @Test
    public void theSpringRuleRefillsOnceTheStoryIsReached() {
        GameplayTest.forest(130);
        // Story 100 is one short of 101, so the first walk must leave hp at 40; then 101 lets the
        // second walk refill both.
        Rules.gameEngine.manager.vars.setInt("story", 100);
        hero().setValue("hp", "40");
        hero().setValue("mp", "5");
        walkOverTheSpring();
        assertEquals("story 100: nothing", 40, val(hero(), "hp"));
        Rules.gameEngine.manager.vars.setInt("story", 101);
        walkOverTheSpring();
        assertEquals(val(hero(), "MaxHP"), val(hero(), "hp"));
        assertEquals(val(hero(), "MaxMP"), val(hero(), "mp"));
    }

    static void walkOverTheSpring() {
        hero().setPos(130, 271);
        Emu.press(Emu.RIGHT);
        Emu.waitFrames(12);  // the spring is at 154-186
        Emu.release(Emu.RIGHT);
        Emu.waitFrames(2);
    }
}
