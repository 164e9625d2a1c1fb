/*
 * Adds two ints; @Logging marks the class for the weaving agent.
 */
package demo;

import io.eltatia.logger.annotation.Logging;

@Logging
public class Calculator {

    public int add(int a, int b) {
        return a + b;
    }
}
