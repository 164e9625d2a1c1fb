/*
 * Checks JsonNode output for enumerations, Hashtables, getter-based beans, arrays, Optionals,
 * iterators, string escaping and throwables. It also checks that a writer registered through
 * LoggerProvider replaces the default for its class in both JsonNode and PrettyJsonNode.
 */
package io.eltatia.logger.provider.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eltatia.logger.provider.LoggerProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class JsonNodeTest {

  /**
   * Its only getter shows up as the key "items". Optional.of(3) is written as 3 and
   * Optional.empty() as null.
   */
  public static class Order {
    public List<Object> getItems() {
      return Arrays.asList(new int[] {1, 2}, new String[] {"a\"b"}, Optional.of(3), Optional.empty());
    }
  }

  /**
   * Money has no getter, only a field, so its JSON comes from the writer registered in
   * registeredWriterReplacesTheDefault.
   */
  public static class Money {
    final long cents;

    Money(long cents) {
      this.cents = cents;
    }
  }

  @Test
  void enumerationIsWrittenAsArray() {
    assertEquals(
        "[\"a\",2,null]",
        JsonNode.writeAsString(Collections.enumeration(Arrays.asList("a", 2, null))));
  }

  @Test
  void containersBeansAndThrowables() {
    Hashtable<Object, Object> table = new Hashtable<>();
    // The Integer key 1 is written as the string key "1".
    table.put(1, new Order());

    assertEquals(
        "{\"1\":{\"items\":[[1,2],[\"a\\\"b\"],3,null]}}", JsonNode.writeAsString(table));
    // A backslash in a value is doubled in the JSON.
    assertEquals("{\"path\":\"C:\\\\\"}", JsonNode.writeAsString(Collections.singletonMap("path", "C:\\")));
    assertEquals(
        "{\"k\":[true]}",
        JsonNode.writeAsString(Collections.singletonMap("k", Arrays.asList(true).iterator())));
    String throwable = JsonNode.writeAsString(new IllegalStateException("bad"));
    // A throwable is written as a quoted string that starts with a newline and includes its stack
    // trace.
    assertTrue(throwable.startsWith("\n\"java.lang.IllegalStateException: bad\n\tat "), throwable);
  }

  @Test
  void registeredWriterReplacesTheDefault() {
    // The writer turns cents into a string: 1250 / 100.0 is 12.5, giving "12.5 EUR".
    LoggerProvider.registerJsonWriter(
        Money.class,
        (node, deep, object, sanitizer) -> node.writeValue(((Money) object).cents / 100.0 + " EUR"));

    assertEquals("[\"12.5 EUR\"]", JsonNode.writeAsString(new Object[] {new Money(1250)}));
    assertEquals("[\"12.5 EUR\"]", PrettyJsonNode.writeAsString(new Object[] {new Money(1250)}));
  }
}
