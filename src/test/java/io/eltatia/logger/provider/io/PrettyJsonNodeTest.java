/*
 * Checks that PrettyJsonNode writes each Hashtable value under its own key, including the Integer
 * key 1 written as "1", with ": " between key and value.
 */
package io.eltatia.logger.provider.io;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class PrettyJsonNodeTest {

    @Test
    void dictionaryValuesAreFoundByTheirKeyObject() {
        Hashtable<Object, String> table = new Hashtable<>();
        table.put(1, "one");
        table.put("k", "v");

        String pretty = PrettyJsonNode.writeAsString(table);

        assertTrue(pretty.contains("\"1\": \"one\""), pretty);
        assertTrue(pretty.contains("\"k\": \"v\""), pretty);
    }
}
