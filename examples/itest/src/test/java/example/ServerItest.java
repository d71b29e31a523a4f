/*
 * Passes only when the JVM runs with system property testconfig set to "local", and prints the
 * value it received.
 */
package example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerItest {
    @Test
    public void seesTheProjectProperties() {
        System.out.println("integration test run with testconfig " + System.getProperty("testconfig"));
        assertEquals("local", System.getProperty("testconfig"));
    }
}
