/*
 * A trivial unit test whose printed line shows that the unit test task ran.
 */
package example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalculatorTest {
    @Test
    public void adds() {
        System.out.println("unit test run");
        assertEquals(4, 2 + 2);
    }
}
