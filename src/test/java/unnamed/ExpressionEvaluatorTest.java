/*
 * Runs expressions through one evaluator against a fixed state, with a binding that holds the
 * translation table size and the agent label agent1. Checks each result, and checks that every
 * error gives null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class ExpressionEvaluatorTest {

    private final JSONObject state = new JSONObject("{\"n\": 7, \"d\": 2.5, \"big\": 12345678901,"
            + " \"list\": [10, 20, 30], \"name\": \"abc\", \"obj\": {\"a\": 4}, \"$k\": 3}");
    private final ExpressionEvaluator evaluator = new ExpressionEvaluator(
            new JSONObject("{\"size\": {\"small\": 1, \"twice\": \"n * 2\"}}"));

    private Object eval(String expr) {
        return evaluator.evaluateStringExpr(expr, state, "agent1");
    }

    @Test
    public void arithmeticBitwiseAndShift() {
        assertEquals(7, eval("1 + 2 * 3"));
        assertEquals(-4, eval("1 - 2 - 3"));
        assertEquals(9, eval("(1 + 2) * 3"));
        assertEquals(3, eval("7 / 2"));
        assertEquals(3.5, eval("7.0 / 2"));
        assertEquals(5.0, eval("d * 2"));
        // big has 34 bits, too many for an int, and the test expects a Double sum.
        assertEquals(12345678902.0, eval("big + 1"));
        assertEquals(1, eval("7.9 % 2"));
        // Precedence makes this 1 | (2 ^ (3 & 6)): 3 & 6 is 2, 2 ^ 2 is 0, and 1 | 0 is 1.
        assertEquals(1, eval("1 | 2 ^ 3 & 6"));
        // This matches Java's int shift, which uses only the low five bits of the count, so a
        // shift by 33 acts as a shift by 1.
        assertEquals(2, eval("1 << 33"));
        assertEquals(2, eval("8>>1+1"));
        assertEquals(-6, eval("~5"));
        assertEquals(-2, eval("-2.7"));
    }

    @Test
    public void comparisonLogicalAndConditional() {
        assertEquals(true, eval("2 == 2.0"));
        assertEquals(true, eval("n != 6 && n>=7 && n<=7"));
        assertEquals(false, eval("1 > 2 || !(n < 8)"));
        assertEquals("c", eval("n < 5 ? 'a' : n < 6 ? 'b' : 'c'"));
        // A condition that is not boolean gives null rather than picking a branch.
        assertNull(eval("n ? 1 : 2"));
    }

    @Test
    public void namesIndexAndDot() {
        assertEquals(20, eval("list[1]"));
        assertEquals('b', eval("name[1]"));
        assertEquals(4, eval("obj.a"));
        assertEquals(4, eval("self.obj.a"));
        assertEquals("agent1", eval("label"));
        assertNull(eval("list[3]"));
    }

    @Test
    public void assignmentAndCopiedVariables() {
        assertEquals(5, eval("$x = 2 + 3"));
        // The evaluator keeps the value assigned to $x on the line above, so 5 * 2 gives 10.
        assertEquals(10, eval("$x * 2"));
        // Before copyVariables is called with the state, $k is unknown and this gives null;
        // afterwards the same text gives 7.
        assertNull(eval("obj.(a + $k)"));
        evaluator.copyVariables(state);
        assertEquals(7, eval("obj.(a + $k)"));
    }

    @Test
    public void concatenation() {
        assertEquals("3x", eval("3 + \"x\""));
        assertEquals("3x", eval("1 + 2 + 'x'"));
        assertEquals("x12", eval("'x' + 1 + 2"));
        assertEquals("it's", eval("'it\\'s'"));
    }

    @Test
    public void functions() {
        assertEquals(3, eval("@length(list)"));
        assertEquals(3, eval("@length(name)"));
        assertEquals(3.5, eval("@max(2, 3.5, 1)"));
        assertEquals(2, eval("@min(4, 2, n)"));
    }

    @Test
    public void translationTable() {
        assertEquals(1, eval("size('small')"));
        // The table value "n * 2" is itself evaluated against the state, giving 7 * 2.
        assertEquals(14, eval("size('twice')"));
    }

    @Test
    public void errorsGiveNull() {
        assertNull(eval(""));
        assertNull(eval("1 2"));
        assertNull(eval("(1 + 2"));
        assertNull(eval("7 / 0"));
        // A table lookup takes exactly one argument.
        assertNull(eval("size('small', 'twice')"));
        assertNull(new ExpressionEvaluator(null).evaluateStringExpr("size('small')", state, "a"));
        assertNull(eval("@nothing(1)"));
        assertNull(eval("@length()"));
        assertNull(eval("@length(n)"));
        assertNull(eval("@max(1, 'a')"));
    }
}
